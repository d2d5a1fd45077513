/*
 * Defines the screen operations the presenter drives. The dialog and toast methods take either a
 * literal message or a string resource id, and both default to null.
 */
package com.melvovio.app.modules.telratix.contactexchange.presenter

import com.hannesdorfmann.mosby3.mvp.MvpView

interface ContactExchangeView : MvpView {

    fun showProgress()

    fun hideProgress()

    fun showPositiveRetryAlertDialog(message: String? = null, resId: Int? = null)

    fun showToast(message: String? = null, resId: Int? = null, duration: Int = 0, vararg args: Any?)

    fun showPermissionRationale(onRetry: () -> Unit)

    fun closeScreen()

    fun isNetworkAvailable(): Boolean
}
