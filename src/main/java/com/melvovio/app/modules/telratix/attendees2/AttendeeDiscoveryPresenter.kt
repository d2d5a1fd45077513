/*
 * Merges four repository streams (discovered attendees, contacts, sent requests and interests)
 * into one list for the view. The list is filtered by the constructor keyword, and each attendee
 * is tagged with its matching interests and with whether it is a contact or has a pending request.
 * attachView opens the realm and detachView closes it and cancels the data stream. The last list
 * emitted is cached so that sendContactRequest and openAttendeeProfile can look up rows by
 * position.
 */
package com.melvovio.app.modules.telratix.attendees2

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.ArticleRecord
import com.telratix.loopdmodules.messages.LongKeyRecord
import com.telratix.loopdmodules.messages.MessageSummary
import com.telratix.loopdmodules.messages.TaggedId
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.api.session.model.IdRecord
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel
import io.realm.RealmResults
import rx.Observable
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func4
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.Locale

class AttendeeDiscoveryPresenter(private val keyword: String, private val limit: Int,
                                 private val userService: ConnectionsRepository,
                                 private val rxPermissions: RxPermissions) : MvpBasePresenter<InterestsView>() {

    /**
     * Holds the last list emitted by loadAttendees, indexed by the row positions the view passes
     * in. It stays empty until the first emission, so indexing before then throws
     * IndexOutOfBoundsException.
     */
    private var discoveredAttendeeItems: List<AttendeeModel> = ArrayList()

    /**
     * Makes sure showMessage(limit) runs only on the first emission, even though combineLatest
     * emits again on every change.
     */
    private var firstLoad = true
    private var dataSubscription: Subscription? = null
    private var pendingSubscription: Subscription? = null

    /**
     * Bundles the latest value of each of the four streams into one CombineData, so the map step
     * can destructure them.
     */
    private object CombineDataFunc : Func4<List<MessageSummary>, RealmResults<ArticleRecord>, RealmResults<LongKeyRecord>, List<TaggedId>, CombineData> {

        override fun call(discoveredAttendees: List<MessageSummary>, contacts: RealmResults<ArticleRecord>, sentRequests: RealmResults<LongKeyRecord>, interests: List<TaggedId>): CombineData {
            return CombineData(discoveredAttendees, contacts, sentRequests, interests)
        }
    }


    override fun attachView(view: InterestsView) {
        super.attachView(view)
        // Paired with closeRealm in detachView, so each attach opens the realm once and each
        // detach closes it once.
        userService.openRealm()

    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        dataSubscription?.unsubscribe()
        pendingSubscription?.unsubscribe()
    }


    fun loadAttendees() {

        // combineLatest emits nothing until all four sources have emitted. After that, any change
        // in one source rebuilds the whole list. Because of observeOn, the map below runs on the
        // main thread.
        dataSubscription = Observable.combineLatest(userService.observeDiscoveredAttendees(),
                userService.observeContacts(), userService.observeSentRequests(),
                userService.observeInterests(), CombineDataFunc)
                .observeOn(AndroidSchedulers.mainThread())
                .map { data ->
                    val (discoveredAttendees, contacts, sentRequests, interests) = data
                    val result = AttendeeModel.fromDiscoveredList(discoveredAttendees)
                    // Filtering happens here, before the loop below overwrites firstName2, so name
                    // matching uses the value set by fromDiscoveredList.
                    val list = filterAttendeeList(result, interests,keyword)

                    list.forEach { attendee ->
                        val ints = interests.filter { it.parseGroupId() == attendee.lastSeenMillis }
                        attendee.rank = ints.size
                        attendee.interests = ints.map { it.displayKey }
                        attendee.firstName2 = ints.firstOrNull()?.displayKey

                        //resolve the contact relationship
                        val allContacts = contacts.map { it.externalId }
                        // Being a contact takes precedence: sent requests are checked only for
                        // non-contacts, so this loop never sets both connected and nearby.
                        if (allContacts.contains(attendee.lastSeenMillis)) {
                            attendee.connected = true
                        } else {
                            //if not a contact lets see if a request has been send
                            val sent = sentRequests.map { it.key }
                            if (sent.contains(attendee.lastSeenMillis)) {
                                attendee.nearby = true
                            }
                        }
                    }
                    list
                }.subscribe({
                    // The list is cached before the view sees it, so positions the view reports
                    // line up with this list.
                    discoveredAttendeeItems = it
                    view?.showAttendees(it)
                    if (firstLoad) {
                        firstLoad = false
                        view?.showMessage(limit)
                    }
                }, { e -> Timber.e(e) })

    }

    private fun filterAttendeeList(input: List<AttendeeModel>, interests: List<TaggedId>,
                                   filterText: String = " "): List<AttendeeModel> {
        return input.filter { attendee ->
            val isMatchesAttendee = matchesAttendee(attendee, interests, filterText)
            isMatchesAttendee
        }
    }

    // A filter of a single space skips the name fields; an interest still matches by its exact name, ignoring case
    private fun matchesAttendee(attendee: AttendeeModel,
                                interests: List<TaggedId>, filterText: String = " "): Boolean {
        var matchesInterests = false
        // Name, company and job title are matched by case-insensitive substring in the default
        // locale. For example, "dev" matches the job title "Senior Developer".
        var matchesAttendee = when (filterText) {
            " " -> {
                false
            }
            else -> {
                when {
                    attendee.firstName2?.lowercase(Locale.getDefault())?.contains(filterText.lowercase(Locale.getDefault())) == true -> true
                    attendee.company?.lowercase(Locale.getDefault())?.contains(filterText.lowercase(Locale.getDefault())) == true -> true
                    attendee.jobTitle?.lowercase(Locale.getDefault())?.contains(filterText.lowercase(Locale.getDefault())) == true -> true
                    else -> false
                }
            }
        }
        // Interests need a whole-name match, ignoring case: "Kotlin" matches "kotlin" but "Kot"
        // does not.
        interests.find {
            it.parseGroupId() == attendee.lastSeenMillis && it.displayKey.equals(filterText, true)
        }?.let {
            matchesInterests = true
        }

        return matchesAttendee || matchesInterests
    }


    fun onItemSelected(id: Int) {

    }

    fun sendContactRequest(itemPos: Int) {
        view?.showLoading()
        val item = discoveredAttendeeItems[itemPos]
        // The !! here and on lastSeenMillis throw a NullPointerException if there is no last
        // location or no id.
        val location = userService.getLastLocation()!!
        // The request runs on the computation scheduler and reports back on the main thread. Both
        // outcomes hide the loading indicator.
        userService.sendRelationshipRequest(item.lastSeenMillis!!, location.latitude, location.longitude)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Response<IdRecord>>() {

                    override fun onError(e: Throwable) {
                        Timber.e(e)
                        view?.showToast(ErrorMessageMapper.getErrorMessage(e))
                        view?.hideLoading()
                    }

                    override fun onSuccess(response: Response<IdRecord>) {
                        view?.hideLoading()
                    }
                })

    }

    fun openAttendeeProfile(itemId: Int) {
        val item = discoveredAttendeeItems[itemId]
        // The attendee's lastSeenMillis is passed to the view as the value identifying which
        // profile to show.
        view?.showTimestamp(item.lastSeenMillis!!)

    }

    /**
     * The fields are typed as List so that the RealmResults passed in from CombineDataFunc fit
     * them.
     */
    private data class CombineData(val discoveredAttendees: List<MessageSummary>, val contacts: List<ArticleRecord>, val sentRequests: List<LongKeyRecord>, val interests: List<TaggedId>)
}
