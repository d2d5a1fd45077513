/*
 * Presenter for a contact list screen. Attaching it opens the repository's store, joins a
 * networking channel, and quietly reloads contacts whenever a channel message arrives.
 * checkAccessAndLoad first checks that the user is logged in. It then merges live contacts,
 * interests, debounced search text and the sort key into a filtered, sorted list for the view, and
 * also shows a requester count. loadContacts runs four remote calls in parallel but ignores their
 * result, using it only to end the loading or refresh indicator; the list itself changes only
 * through the observed streams. detachView undoes everything attachView and the loads started.
 */
package com.melvovio.app.modules.telratix.contacts

import android.Manifest
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.ArticleRecord
import com.telratix.loopdmodules.messages.TaggedId
import com.telratix.loopdmodules.util.PubNubManager
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.api.session.Placeholder
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.melvovio.app.modules.telratix.contact.mapper.ContactItem
import rx.Observable
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit

class ContactSearchPresenter(
    private val userService: ConnectionsRepository,
    private val rxPermissions: RxPermissions
) : MvpBasePresenter<AttendeeListView>() {

    private var combinedSubscription: Subscription? = null
    private var realmSubscription: Subscription? = null
    private var locationSubscription: Subscription? = null
    private var loadSubscription: Subscription? = null
    /**
     * A PublishSubject passes values only to current subscribers. Text or sort keys sent before
     * subscribeToContacts runs are lost, which is why each stream starts with a default.
     */
    private val searchTextSubject: rx.subjects.PublishSubject<String> = rx.subjects.PublishSubject.create()
    private val sortKeySubject: rx.subjects.PublishSubject<ContactsFragment.SortKey> = rx.subjects.PublishSubject.create()

    override fun attachView(view: AttendeeListView) {
        super.attachView(view)
        userService.openRealm()
        // The channel is joined only when an external user id exists. detachView leaves the
        // channel unconditionally.
        userService.getExternalUserId()?.let { PubNubManager.subscribeNetworkingChannel(it) }
        // This listens to channel messages, not to device location. Each message triggers
        // loadContacts(false).
        observeLocation()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        // Safe calls skip subscriptions that were never started, such as when the user was not
        // logged in.
        combinedSubscription?.unsubscribe()
        realmSubscription?.unsubscribe()
        loadSubscription?.unsubscribe()
        locationSubscription?.unsubscribe()
        PubNubManager.unsubscribeNetworkingChannel()
    }

    fun checkAccessAndLoad() {
        if (!userService.isLoggedIn()) {
            view?.showLoginRequired()
        } else {
            // The streams are set up before any load, so loaded data shows up through them.
            subscribeToContacts()
            if (view?.isScanning() == true) {
                // The full loading indicator appears only when nothing is stored locally. For
                // example, a count of 0 gives show = true, while 12 gives the pull-to-refresh
                // variant.
                loadContacts(userService.getContactsCount() == 0L)
            }
        }
    }

    private fun subscribeToContacts() {
        // Cancelling the old streams stops repeated calls from stacking duplicate subscribers on
        // the view.
        combinedSubscription?.unsubscribe()
        realmSubscription?.unsubscribe()
        // combineLatest emits only after every source has emitted once. Thanks to startWith, the
        // first list appears as soon as contacts and interests arrive, sorted by DATE with no
        // filter. The 100 ms debounce collapses fast typing, so "a","ab","abc" within 100 ms gives
        // one pass with "abc".
        combinedSubscription = Observable.combineLatest(
            userService.observeContacts(),
            userService.observeInterests(),
            searchTextSubject
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith(""),
            sortKeySubject
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith(ContactsFragment.SortKey.DATE)
        ) { contacts, interests, searchText, sortKey ->
            CombineData(contacts, interests, searchText, sortKey)
        }
            .observeOn(AndroidSchedulers.mainThread())
            .map { data ->
                val sorted = filterContacts(ContactItem.fromContacts(data.contacts), data.searchText)
                    .let { sortContacts(it, data.sortKey) }
                // Items are changed after sorting, so score and email never affect the order.
                // Score counts active interests whose userId equals contactId, and email takes the
                // first such interest's name, or null when none match.
                sorted.forEach { contactItem ->
                    val matchingInterests = data.interests
                        .filter { it.isActive }
                        .filter { interest -> interest.userId == contactItem.contactId }
                    contactItem.score = matchingInterests.size
                    contactItem.email = matchingInterests.firstOrNull()?.name
                }
                sorted
            }
            .subscribe({ sorted ->
                updateEmptyState(sorted.size)
                // Errors are only logged. After an error combineLatest ends, and the list stays
                // frozen until subscribeToContacts runs again.
                view?.showContacts(sorted)
            }, { e -> timber.log.Timber.e(e) })

        realmSubscription = userService.observeRequesters()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { messages ->
                view?.showMessageCount(messages.size)
            }
    }

    private fun updateEmptyState(count: Int) {
        // An empty view is also shown when a search filters out every contact.
        if (count > 0) view?.hideEmptyView()
        else view?.showEmptyView()
    }

    private fun filterContacts(list: List<ContactItem>, searchText: String): List<ContactItem> =
        list.filter { contact ->
            // A search made of a single space matches no contact.
            if (searchText == " ") return@filter false
            // An empty search matches everyone, since every string contains "". Matching is a
            // case-insensitive substring test on three fields, so "ann" matches "Joanna".
            val text = searchText.lowercase(Locale.getDefault())
            contact.fullName.lowercase(Locale.getDefault()).contains(text) ||
                contact.phone?.lowercase(Locale.getDefault())?.contains(text) == true ||
                contact.lastName2?.lowercase(Locale.getDefault())?.contains(text) == true
        }

    private fun sortContacts(list: List<ContactItem>, sortKey: ContactsFragment.SortKey): List<ContactItem> =
        when (sortKey) {
            ContactsFragment.SortKey.NAME -> list.sortedBy { it.fullName.lowercase(Locale.getDefault()) }
            // Through compareStrings, contacts with a missing or empty value go last.
            ContactsFragment.SortKey.COMPANY -> list.sortedWith { c1, c2 -> compareStrings(c1.phone?.lowercase(Locale.getDefault()), c2.phone?.lowercase(Locale.getDefault())) }
            ContactsFragment.SortKey.TITLE -> list.sortedWith { c1, c2 -> compareStrings(c1.lastName2?.lowercase(Locale.getDefault()), c2.lastName2?.lowercase(Locale.getDefault())) }
            // Newest first. Equal values keep their filtered order because the sort is stable.
            ContactsFragment.SortKey.DATE -> list.sortedByDescending { it.birthday }
        }

    // Missing or empty values sort after all others.
    private fun compareStrings(str1: String?, str2: String?): Int {
        val s1 = str1 ?: ""
        val s2 = str2 ?: ""
        return when {
            s1 == s2 -> 0
            // For example, compareStrings(null, "b") turns into "" vs "b" and returns 1, so null
            // sorts later. Two nulls return 0 from the equality check.
            s1.isEmpty() -> 1
            s2.isEmpty() -> -1
            else -> s1.compareTo(s2)
        }
    }

    fun setSearchText(searchText: String) {
        searchTextSubject.onNext(searchText)
    }

    fun setSortKey(sortKey: ContactsFragment.SortKey) {
        sortKeySubject.onNext(sortKey)
    }

    fun loadContacts(show: Boolean) {
        if (show) view?.showLoading()
        // zip waits for all four calls to finish, and the first failure goes straight to onError.
        // The two mapped lists are paired, but nothing reads them.
        loadSubscription = Single.zip(
            userService.getContactsRx().map { it.result.items },
            userService.getRelationshipRequestsRx().map { it.result.items },
            userService.getInterestsRx(),
            userService.getCurrentAttendeeConfig()
        ) { contacts, attendees, _, _ -> Pair(contacts, attendees) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :
                SingleSubscriber<Any>() {
                override fun onSuccess(value: Any) {
                    // show decides which indicator gets cleared, matching the one that was
                    // started.
                    if (show) view?.hideLoading()
                    else view?.stopRefreshing()
                }

                override fun onError(e: Throwable) {
                    timber.log.Timber.e(e)
                    view?.showToast(ErrorMessageMapper.getErrorMessage(e))
                    if (show) view?.hideLoading()
                    else view?.stopRefreshing()
                }
            })
    }

    fun toggleInterest(userId: Long) {
        view?.showLoading()
        userService.deleteRelationship(userId)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :
                SingleSubscriber<Placeholder>() {
                override fun onSuccess(response: Placeholder) {
                    // The local relationship is removed only after the server call succeeds, so a
                    // failure leaves local data as it was.
                    userService.deleteLocalRelationship(userId)
                    view?.hideLoading()
                }

                override fun onError(e: Throwable) {
                    timber.log.Timber.e(e)
                    view?.showToast(ErrorMessageMapper.getErrorMessage(e))
                    view?.hideLoading()
                }
            })
    }

    fun requestLocationPermission() {
        // If permission is denied, a message is shown. If it is granted but location is off, the
        // enable dialog is shown. Otherwise the nearby search starts.
        requestPermission { granted ->
            if (!granted) view?.showPermissionDenied()
            else view?.let { v ->
                if (v.isLocationEnabled()) v.startNearbySearch()
                else v.showEnableLocationDialog()
            }
        }
    }

    private fun requestPermission(callback: (Boolean) -> Unit) {
        // The callback receives whether the coarse location permission was granted.
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { granted: Boolean -> callback(granted) }
    }

    private fun observeLocation() {
        // Messages are handled on the main thread, because loadContacts updates the view.
        locationSubscription = PubNubManager.messageSubject
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { loadContacts(false) }
    }

    /**
     * Holds the latest value from each combined source for a single mapping pass.
     */
    private data class CombineData(
        val contacts: List<ArticleRecord>,
        val interests: List<TaggedId>,
        val searchText: String,
        val sortKey: ContactsFragment.SortKey
    )
}
