/*
 * Presents one node's detail by observing the repository's note records for the node id and
 * turning the first record's summary into a title with content, or into an empty state. The Realm
 * is opened when a view attaches and closed when it detaches, when any live subscriptions are also
 * cancelled. Records are delivered on the main thread, so the view callbacks run there.
 */
package com.melvovio.app.modules.telratix.nodetext

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.messages.ContentRecord
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import io.realm.RealmResults
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class NodeDetailPresenter(private val nodeId: Long,
                          private val userService: ConnectionsRepository) : MvpBasePresenter<NodeDetailView>() {
    private var loadSubscription: Subscription? = null
    private var textSubscription: Subscription? = null

    override fun attachView(view: NodeDetailView) {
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
        fetchNodes()
    }

    private fun fetchNodes() {
        // Cancels any earlier observation so that repeated loadNodes calls leave only one live
        // subscription.
        loadSubscription?.unsubscribe()
        // only the summary of the first record is shown as title
        loadSubscription = userService.observeNotesForContact(nodeId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<RealmResults<ContentRecord>> {
                    override fun call(records: RealmResults<ContentRecord>) {
                        // No records, or a null or empty first summary, both give the empty state,
                        // and that check is what makes the !! below hold.
                        if (records.isNotEmpty() && !records.get(0).summary.isNullOrEmpty()) {
                            view?.showTitle(records.get(0).summary!!)
                            view?.showContent()
                        } else {
                            view?.showEmpty()
                        }
                    }
                }, object : Action1<Throwable> {
                    override fun call(error: Throwable) {
                        view?.showEmpty()
                    }
                })
    }

    fun openNode() {
        view?.showNode(nodeId)
    }
}
