/*
 * Loads one contact's status for the card view and chooses between showing that status and showing
 * a placeholder. attachView opens the repository's Realm, and detachView closes it and cancels
 * pending subscriptions, so loadStatus belongs between those two calls. The status request runs on
 * the computation scheduler and reports back on the main thread.
 */
package com.melvovio.app.modules.telratix.statuscard

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.api.session.model.CachedEvent
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StatusCardPresenter(private val contactId: Long,
                          private val userService: ConnectionsRepository) :
    MvpBasePresenter<StatusCardView>() {

    private var loadSubscription: Subscription? = null
    private var statusSubscription: Subscription? = null

    override fun attachView(view: StatusCardView) {
        super.attachView(view)
        userService.openRealm()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        // Cancelling here stops results from reaching the presenter after the view is gone.
        loadSubscription?.unsubscribe()
        statusSubscription?.unsubscribe()
    }

    fun loadStatus() {
        fetchStatus()
    }

    private fun fetchStatus() {
        view?.showLoading()
        // Each outcome, result or error, ends with hideLoading, which matches the showLoading
        // above.
        statusSubscription = userService.getStatus(contactId)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Subscriber<CachedEvent>() {

                override fun onNext(statusData: CachedEvent) {
                    val status = statusData.title
                    // An empty title counts as no status; for example, a title of "" takes the
                    // placeholder branch.
                    if(status.isNotEmpty()) {
                        view?.showStatus(status)
                        view?.hideNoStatus()
                    } else
                        showContactPlaceholder()
                    view?.hideLoading()
                }

                override fun onError(e: Throwable) {
                    // Errors are not shown to the user; the view falls back to the placeholder
                    // instead.
                    showContactPlaceholder()
                    view?.hideLoading()
                }

                override fun onCompleted() {}

                private fun showContactPlaceholder() {
                    // Reads the contact's region and passes an empty string when it is null.
                    val firstName = userService.getContactByExternalId(contactId).region
                    view?.showNoStatus(firstName ?: "")
                }
            })
    }

}
