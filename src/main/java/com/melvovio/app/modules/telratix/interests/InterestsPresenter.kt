/*
 * Loads the interest labels for a single id and pushes them to an InterestsView. The repository's
 * realm is opened when a view attaches and closed when it detaches. At detach, the live
 * subscription is also cancelled. The last loaded list is cached in interests so that
 * restoreInterests can show it again without querying.
 */
package com.melvovio.app.modules.telratix.interests

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.messages.TaggedId
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class InterestsPresenter(private val interestsId: Long, private val userService: ConnectionsRepository) : MvpBasePresenter<InterestsView>() {

    private var interests: List<String>? = null
    private var subscription: Subscription? = null

    override fun attachView(view: InterestsView) {
        super.attachView(view)
        userService.openRealm()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        subscription?.unsubscribe()
    }

    /**
     * Any earlier subscription is cancelled first, so only one stream updates the view at a time.
     * Results are delivered on the main thread and each TaggedId is mapped to its displayKey.
     */
    fun loadInterests() {
        subscription?.unsubscribe()
        subscription = userService.observeEtouchesInterests(interestsId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list: List<TaggedId> ->
                    interests = list.map { it.displayKey }
                    // An empty list goes to the else branch. There, the contact with the same id
                    // supplies the text passed to showError, or an empty string if
                    // connectionStatus is null.
                    if (interests?.isNotEmpty() == true) {
                        // Here interests is typed as List, so the List overload of showInterests
                        // is chosen.
                        view?.showInterests(interests!!)
                        view?.onInterestsLoaded()
                    } else {
                        // No interests available, show the contact's message instead
                        val contact = userService.getContactByExternalId(interestsId)
                        view?.showError(contact.connectionStatus ?: "")
                    }
                }, { error: Throwable ->
                    view?.showError(error.message ?: "")
                })
    }

    /**
     * Does nothing until a load has emitted at least once. The copy into an ArrayList selects the
     * ArrayList overload of showInterests.
     */
    fun restoreInterests() {
        interests?.let { view?.showInterests(ArrayList(it)) }
    }
}
