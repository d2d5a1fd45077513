/*
 * Declares the display operations ProfilePresenter calls: avatar, title, location, company,
 * subtitle, email, phone, sharing and messaging, plus getString for looking up text by key.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.hannesdorfmann.mosby3.mvp.MvpView

interface ProfileView : MvpView {

    fun showDefaultAvatar(res: Int)

    fun showAvatar(url: String)

    fun sendMessage(externalId: String, action: String)

    fun showTitle(title: String)

    fun enableMessaging()

    fun getString(key: String): String

    fun share(text: String)

    fun hideCompany()

    fun showPhone(phone: String)

    fun showCompany()

    fun hideSubtitle()

    fun showEmail(email: String)

    fun showLocation(location: String)

    fun showSubtitle()

}
