package com.melvovio.app.modules.telratix.statuscard

import com.hannesdorfmann.mosby3.mvp.MvpView

/**
 * View for displaying a contact's status in the contact card
 */
interface StatusCardView : MvpView {

    /**
     * showStatus/hideNoStatus and showNoStatus cover the two outcomes.
     */
    fun showStatus(status: String)
    fun showNoStatus(firstName: String)
    fun showLoading()
    fun hideNoStatus()
    fun hideLoading()

}
