/*
 * MVP view contract that the contact requests presenter drives. It receives the items to display
 * and switches between loading, empty, message and toast states.
 */
package com.melvovio.app.modules.telratix.contactrequests

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.booking.mapper.Booking as ContactRequestItem

interface ContactRequestsView : MvpView {

    fun showToast(message: String? = null, icon: Int? = null, duration: Int = 0, vararg args: Any?)

    fun showContactRequests(betterConnectionsInInterests: List<ContactRequestItem>)

    fun getPositionForItem(position: Int): Int

    fun showLoading()

    fun showEmptyState()

    fun isLoading(): Boolean

    fun hideLoading()
    fun showMessage(messageResId: Int)

}
