/*
 * Holds the status screen's logic around a ConnectionsRepository, opening its realm when a view
 * attaches and closing it, along with any load or status subscription, when the view detaches.
 */
package com.melvovio.app.modules.telratix.status.di

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import rx.Subscription

/**
 * This class is used to provide business logic to the status screen
 */
class StatusPresenter(
        private val userService: ConnectionsRepository) : MvpBasePresenter<StatusView>() {

    private var statusSubscription: Subscription? = null
    private var loadSubscription: Subscription? = null

    override fun attachView(view: StatusView) {
        super.attachView(view)
        userService.openRealm()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()

        if (statusSubscription != null) {
            statusSubscription!!.unsubscribe()
        }

        if (loadSubscription != null) {
            loadSubscription!!.unsubscribe()
        }
    }


    fun updateStatus(status: String) {
        // view is null while detached, so the call is skipped then.
        view?.showLoading()

    }

    fun loadStatus() {

    }
}
