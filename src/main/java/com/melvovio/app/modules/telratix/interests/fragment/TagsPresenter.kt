/*
 * Drives a tags view: attachView opens the repository's realm, and detachView closes it and
 * unsubscribes any held subscriptions. addTags copies the stored tag list, appends the comma-split
 * input and passes the combined list to updateView, which clears the view's tags.
 */
package com.melvovio.app.modules.telratix.interests.fragment

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import rx.Subscription

class TagsPresenter(
        private val userService: ConnectionsRepository) : MvpBasePresenter<TagsView>() {
    private var tags: List<String>? = null
    private var firstSubscription: Subscription? = null
    private var secondSubscription: Subscription? = null

    override fun attachView(view: TagsView) {
        super.attachView(view)
        userService.openRealm()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        if (firstSubscription != null) {
            firstSubscription!!.unsubscribe()
        }
        if (secondSubscription != null) {
            secondSubscription!!.unsubscribe()
        }
    }

    fun reset() {

    }

    fun showIdleState() {
        view?.showLoading()
        view?.showError()
        view?.showEmpty()
    }

    fun addTags(inputText: String) {
        view?.clearTags()
        // Copying into a new ArrayList means the stored list is never modified in place.
        val tags = if (this.tags != null) ArrayList<String>(this.tags!!) else ArrayList<String>()
        val newTags = splitTags(inputText)
        tags.addAll(newTags)
        updateView(tags)
    }

    private fun splitTags(inputText: String): List<String> {
        // Drops trailing empty pieces before trimming, then trims each piece; "a,b,," gives [a,
        // b], but "a, " keeps the blank piece and gives [a, ""].
        return listOf(*inputText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.map { it.trim() }.toTypedArray())
    }

    private fun updateView(tags: ArrayList<String>) {
        view?.clearTags()

    }

}
