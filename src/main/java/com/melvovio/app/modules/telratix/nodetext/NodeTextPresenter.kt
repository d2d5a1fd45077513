/*
 * Shows and saves the text of one node. loadNodes observes the node's note records and pushes the
 * first summary into the view, or an empty string if there is none. loadNodeText saves new text
 * through the repository. The Realm opens on attach and closes on detach, which also cancels both
 * subscriptions. Saves are gated by the view's own loading flag, so a save requested while another
 * is pending is dropped.
 */
package com.melvovio.app.modules.telratix.nodetext

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.ContentRecord
import com.melvovio.app.modules.telratix.api.session.SessionToken
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import io.realm.RealmResults
import timber.log.Timber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.SingleSubscriber
import rx.functions.Action1
import rx.schedulers.Schedulers

class NodeTextPresenter(private val nodeId: Long,
                        private val userService: ConnectionsRepository) : MvpBasePresenter<NodeTextView>() {
    private var loadSubscription: Subscription? = null
    private var textSubscription: Subscription? = null

    override fun attachView(view: NodeTextView) {
        super.attachView(view)
        userService.openRealm()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()

        loadSubscription?.unsubscribe()
        textSubscription?.unsubscribe()
    }

    fun loadNodes() {
        // only the summary of the first record is shown
        loadSubscription = userService.observeNotesForContact(nodeId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<RealmResults<ContentRecord>> {
                    override fun call(records: RealmResults<ContentRecord>) {
                        if (records.isNotEmpty() && !records.get(0).summary.isNullOrEmpty()) {
                            view?.showText(records.get(0).summary!!)
                        } else {
                            // An empty string clears the shown text when there are no records or
                            // no summary, instead of a separate empty state.
                            view?.showText("")
                        }
                    }
                })
    }

    fun loadNodeText(nodeText: String) {
        runIfNotLoading {
            // Loading is shown before subscribing so that the view's isLoading flag blocks further
            // saves until success or error hides it.
            view?.showLoading()

            textSubscription = userService.addNoteSaveRx(nodeId, nodeText)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleSubscriber<SessionToken>() {
                        override fun onSuccess(response: SessionToken) {
                            view?.hideLoading()
                            view?.showContent()
                        }

                        // The error is logged and mapped to a toast, then the view is restored
                        // exactly as on success.
                        override fun onError(e: Throwable) {
                            Timber.e(e)
                            view?.showToast(ErrorMessageMapper.getErrorMessage(e))
                            view?.hideLoading()
                            view?.showContent()
                        }
                    })
        }
    }

    private fun runIfNotLoading(action: () -> Unit) {
        // A null view gives null, which is not true, so the action still runs when detached. Only
        // an explicit true from isLoading skips it.
        if (view?.isLoading() != true) {
            action()
        } else {
            Timber.d("Is loading... ignore action")
        }
    }

}
