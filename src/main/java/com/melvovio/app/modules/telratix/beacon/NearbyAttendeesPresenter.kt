/*
 * Shows the attendees found near the user on an attached view, taken either from a server list or
 * from a timed Bluetooth beacon scan. When the view is attached, the presenter opens the
 * repository's realm and registers itself as a beacon listener; detaching reverses this, stops the
 * scanner and unsubscribes the stored subscriptions. startDiscovery reads the local config once to
 * choose a loading path. It also joins the repository's attendee, contact, request and interest
 * streams with the search text into one filtered, annotated list for the view. Several actions go
 * through runIfIdle, which skips them while the view's hasPermission reports true.
 */
package com.melvovio.app.modules.telratix.beacon

import android.Manifest
import android.content.Context
import android.os.Handler
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.ArticleRecord
import com.telratix.loopdmodules.messages.LongKeyRecord
import com.telratix.loopdmodules.messages.MessageSummary
import com.telratix.loopdmodules.messages.TaggedId
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.ScanOptions
import com.telratix.sdk.beacon.listener.BeaconListener
import com.telratix.sdk.beacon.model.Beacon
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.api.session.model.NameRecord
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel
import com.tbruyelle.rxpermissions.RxPermissions
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import com.melvovio.app.modules.telratix.tracking.events.AnalyticsLogger
import java.util.HashSet
import java.util.concurrent.TimeUnit

class NearbyAttendeesPresenter(
    private val userService: ConnectionsRepository,
    private val rxPermissions: RxPermissions,
    private val beaconManager: BeaconManager
) : MvpBasePresenter<DiscoverView>(), BeaconListener {

    /**
     * Holds the beacons reported during one scan window, with repeat detections collapsed as far
     * as Beacon equality allows; the set is cleared once each window has been handled.
     */
    private val discoveredBeacons = HashSet<Beacon>()
    /**
     * Copied from config.isEnabled in startDiscovery; it decides whether an empty result shows the
     * error screen or the empty state.
     */
    private var firstLoad: Boolean = true

    private var attendeesSubscription: Subscription? = null

    private var discoverySubscription: Subscription? = null
    private var pendingSubscription: Subscription? = null
    private var combinedSubscription: Subscription? = null
    private var requestsSubscription: Subscription? = null
    private var locationSubscription: Subscription? = null
    private var refreshSubscription: Subscription? = null
    /**
     * Mirrors the latest debounced search text so that startDiscoveryFor can hand it to
     * openAttendee.
     */
    private var searchText = ""
    /**
     * A PublishSubject does not replay, so text pushed here before startDiscovery subscribes is
     * lost.
     */
    private val searchSubject = PublishSubject.create<String>()
    private var dataSubscription: Subscription? = null

    companion object {
        /**
         * Length of one beacon scan window in milliseconds, after which the scan is stopped and
         * the collected beacons are resolved.
         */
        private val REFRESH_DELAY_MS = 5000L
    }


    override fun attachView(view: DiscoverView) {
        super.attachView(view)
        // The realm opened here is closed in detachView, so attach and detach calls must stay
        // paired.
        userService.openRealm()
        beaconManager.addListener(this)
    }

    /**
     * Every stored subscription is cancelled here so that no async callback reaches a detached
     * view.
     */
    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        beaconManager.stop()
        combinedSubscription?.unsubscribe()
        requestsSubscription?.unsubscribe()
        locationSubscription?.unsubscribe()
        attendeesSubscription?.unsubscribe()
        refreshSubscription?.unsubscribe()
        dataSubscription?.unsubscribe()
        discoverySubscription?.unsubscribe()
        pendingSubscription?.unsubscribe()

    }

    fun startDiscovery(context: Context?) {

        // Only the first config emission is acted on: take(1) unsubscribes after it, so doOnNext
        // runs once and later config changes do not start another load or scan.
        pendingSubscription = userService.getUserLocalSetRx()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { config ->
                    view?.setRemoteDiscovery(config.isEnabled)
                    firstLoad = config.isEnabled
                }
                .take(1)
                .subscribe { config ->
                    if (config.isEnabled) {
                        // When the config is enabled, attendees come from the server; otherwise a
                        // local Bluetooth scan runs.
                        runIfIdle { loadAttendees() }
                    } else {
                        runIfIdle { checkBluetoothAndScan() }
                    }
                }

        val discoveredAttendees = userService.observeDiscoveredAttendees()
        val contacts = userService.observeContacts()
        val sentRequests = userService.observeSentRequests()
        val interests = userService.observeInterests()
        // The visited users are read once here, and the same snapshot is reused for every combined
        // emission.
        val visitedUsers = userService.getVisitedUsers(context)

        // combineLatest emits only after all five sources have emitted at least once;
        // startWith("") lets the search source do so at once, so the list appears before any
        // typing. The 100 ms debounce collapses quick typing of "a", "ab", "abc" into a single
        // "abc".
        combinedSubscription = Observable.combineLatest(
                discoveredAttendees,
                contacts,
                sentRequests,
                interests,
                searchSubject
                        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .startWith("")
                        .doOnNext { searchText = it },
                { discoveredAttendees, contacts, sentRequests, interests, searchText ->
                    CombineData(discoveredAttendees,
                            contacts,
                            sentRequests,
                            interests,
                            searchText,
                            visitedUsers)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map {

                    // Attendees are filtered first, and only the matches are then annotated with
                    // interests and connection state.
                    val filteredList = filterAttendees(AttendeeModel.fromDiscoveredList(it.discoveredAttendees), it.interests, it.searchText)
                    filteredList.forEach { item ->
                        val test = it.interests.filter { tup -> tup.userId == item.lastSeenMillis }

                        // Counts the interest tuples whose userId equals this attendee's id; with
                        // two matching tuples, position becomes 2, interests holds both names and
                        // firstName2 holds the first name.
                        item.position = test.size
                        item.interests = test.map { tup -> tup.name }
                        item.firstName2 = if (test.size > 0) test[0].name else null

                        // A contact match takes precedence: a connected attendee is never also
                        // starred, and starred is set only when the id appears among the sent
                        // request keys.
                        if (it.contacts.map { tup -> tup.externalId }.contains(item.lastSeenMillis)) {
                            item.connected = true
                        } else if (it.sentRequests.map { tup -> tup.key }.contains(item.lastSeenMillis!!)) {
                            item.starred = true
                        }

                        if (context != null) {
                            // The id is compared in its string form, because visitedUsers stores
                            // strings.
                            item.nearby = it.visitedUsers.contains(item.lastSeenMillis.toString())
                        }
                    }

                    filteredList

                }
                .subscribe({
                    // The view may have been detached before this emission arrived.
                    val view = view ?: return@subscribe
                    // An empty list shows the error screen when the config was enabled at first
                    // load and the empty state otherwise; showDiscoverItems still receives the
                    // empty list so the view can clear its old items.
                    if (it.isEmpty()) {
                        if (firstLoad) {
                            view.showError()
                        } else {
                            view.showEmptyState()
                        }
                    } else {
                        view.showContent()
                    }
                    view.showDiscoverItems(it)
                }, { t: Throwable -> AnalyticsLogger.logEvent(t) })
    }

    fun search(searchText: String) {
        this.searchSubject.onNext(searchText)
    }

    private fun filterAttendees(discoveredAttendees: List<AttendeeModel>,
                                interests: List<TaggedId>,
                                searchText: String): List<AttendeeModel> {

        return discoveredAttendees
                .filter {
                    var item = container(it, interests, searchText)
                    item
                }
    }

    /**
     * An attendee matches when the search text occurs, ignoring case, in fullName, subtitle or
     * company. A null subtitle or company counts as no match. Because every string contains "",
     * the initial empty search matches every attendee. A single space skips the text check, so
     * only an interest label can then match.
     */
    private fun container(it: AttendeeModel, interests: List<TaggedId>?, searchText: String): Boolean {
        var match = false
        if (searchText != " ") {
            match = it.fullName.toLowerCase().contains(searchText.toLowerCase())
                    || it.subtitle?.toLowerCase()?.contains(searchText.toLowerCase()) ?: false
                    || it.company?.toLowerCase()?.contains(searchText.toLowerCase()) ?: false
        }

        // An interest of this attendee whose label equals the search text also counts as a match
        if (interests != null) {
            // For example, a search for "kotlin" matches an attendee who has an interest named
            // "Kotlin" even when no text field contains it.
            if (interests.any { interest ->
                        it.lastSeenMillis == interest.userId &&
                                interest.name.equals(searchText, true)
                    }) {
                match = true
            }
        }
        return match
    }

    fun loadData() {

        view?.showProgress()

        // zip waits for both the sent requests and the attendee config; only the config's enabled
        // flag is used, to set the refreshing state to its inverse.
        requestsSubscription = Single.zip(
                userService.getSentRequestsRx().map { it.result.items },
                userService.getCurrentAttendeeConfig(),
                { list, config -> Pair(list, config) })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    val view = view ?: return@subscribe
                    view.setRefreshing(!it.second.enabled)
                    view.hideProgress()
                }, { t: Throwable ->
                    AnalyticsLogger.logEvent(t)
                    view?.apply {
                        hideProgress()
                        showToast(ErrorMessageMapper.getErrorMessage(t))
                    }
                })
    }

    fun loadAttendees() {
        // When the view reports hasPermission as true, the whole fetch is skipped and the view
        // shows no progress.
        runIfIdle {

            view?.showProgress()

            // A successful fetch is saved through saveAttendeeConfigs and is not handed to the
            // view directly.
            attendeesSubscription = userService.getAttendeesExcludeCurrent()
                    .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { attendees: List<MessageSummary> ->
                                userService.saveAttendeeConfigs(attendees)
                                AnalyticsLogger.logEvent("getAttendeesExcludeCurrentUser size: " + attendees.size)
                                view?.hideProgress()
                            },
                            { t: Throwable ->
                                AnalyticsLogger.logError(t)
                                view?.showToast(ErrorMessageMapper.getErrorMessage(t))
                                view?.hideProgress()
                            }
                    )
        }
    }

    fun checkBluetoothAndScan() {

        // Without Bluetooth support, the enabled flag is set to true through updateEnabled instead
        // of scanning.
        if (!beaconManager.isBluetoothSupported) {
            view?.showToast(null, R.string.error_bluetooth_not_supported)
            setDiscoveryEnabled(true)
            return
        }

        if (!beaconManager.isBluetoothEnabled) {
            val view = view ?: return
            // The user is asked to turn Bluetooth on; if they agree, the method calls itself again
            // so all checks run afresh before scanning.
            view.requestEnableBluetooth { enabled ->
                if (enabled) {
                    checkBluetoothAndScan()
                } else {
                    setDiscoveryEnabled(true)
                    this.view?.hideProgress()
                }
            }
            return
        }

        view?.showProgress()

        // Scanning starts only after coarse location permission is granted; a refusal sets the
        // enabled flag and hides progress.
        requestLocationPermission {
            if (it) {
                beaconManager.startScan(ScanOptions(0, null, null))
                // Collect beacons for a fixed time, then resolve them to attendees
                Handler().postDelayed({
                    // Runs REFRESH_DELAY_MS after the scan starts; if the view has gone in the
                    // meantime, the collected beacons are dropped without a request.
                    beaconManager.stopScan()
                    if (view == null) {
                        discoveredBeacons.clear()
                        return@postDelayed
                    }
                    AnalyticsLogger.logEvent("discovered attendee size: " + discoveredBeacons.size)
                    if (discoveredBeacons.isEmpty()) {
                        // An empty scan saves an empty list, which replaces the stored attendees
                        // instead of leaving older results in place.
                        userService.saveAttendeeConfigs(emptyList())
                        view?.hideProgress()
                        return@postDelayed
                    }

                    // Each beacon's id is sent as a badge id to look up the matching attendees.
                    discoverySubscription = userService.getAttendeesByBadges(discoveredBeacons.map { it.getId() })
                        .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { response: Response<NameRecord> ->

                                        val ids = response.result.items.map {
                                            it.name.toLong()
                                        }


                                        // Keeps only the cached attendee configs whose externalId
                                        // appears among the returned names parsed as numbers, and
                                        // saves that subset.
                                        val attendees = userService.getCachedAttendeeConfigs()
                                                .map { it.toSummary() }
                                                .filter { ids.contains(it.externalId) }

                                        userService.saveAttendeeConfigs(attendees)
                                        view?.hideProgress()
                                    },
                                    { t: Throwable ->
                                        AnalyticsLogger.logError(t)
                                        view?.showToast(ErrorMessageMapper.getErrorMessage(t))
                                        view?.hideProgress()
                                    }
                            )
                    // This clear runs as soon as the request has been issued, without waiting for
                    // the response; the badge id list was already copied, so the request is not
                    // affected.
                    discoveredBeacons.clear()

                }, REFRESH_DELAY_MS)
            } else {
                setDiscoveryEnabled(true)
                view?.hideProgress()
            }
        }
    }


    fun toggleConnection(connected: Boolean) {
        view?.showProgress()

        // On success, refreshing is set to the inverse of the requested connected state.
        refreshSubscription = userService.updateDiscoverable(connected)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            val view = view ?: return@subscribe
                            view.setRefreshing(!connected)
                            view.hideProgress()
                        }
                ) { t: Throwable ->
                    AnalyticsLogger.logEvent(t)
                    view?.hideProgress()
                    view?.showToast(ErrorMessageMapper.getErrorMessage(t))
                }

    }

    /**
     * Only writes the flag through the repository; this presenter does not start or stop any load
     * in response.
     */
    fun setDiscoveryEnabled(enabled: Boolean) {
        userService.updateEnabled(enabled)
    }

    fun startDiscoveryFor(context: Context, connectionType: Int, ids: Long?) {
        // A non-null id is recorded as visited before the attendee screen opens with the current
        // search text.
        runIfIdle {
            ids?.let {
                userService.addVisitedUser(context, it)
            }

            view?.openAttendee(searchText, connectionType)
        }
    }

    private fun requestLocationPermission(action: (Boolean) -> Unit) {

        // The callback receives true only if the permission is granted.
        rxPermissions
                .request(Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe { granted -> action(granted) }
    }


    /**
     * Called by the beacon manager for each detection; the set grows until the scan window closes.
     */
    override fun onBeaconDetected(beacon: Beacon) {
        discoveredBeacons.add(beacon)
    }

    private fun runIfIdle(action: () -> Unit) {
        // When hasPermission reports true, the action is dropped and only an analytics event is
        // logged; it is not queued for later.
        if (view?.hasPermission() == true) {
            AnalyticsLogger.logEvent("Is loading... ignore action")
        } else {
            action()
        }
    }


    /**
     * One emission of the combined stream: the five latest source values plus the visited-user
     * snapshot, with equality and hash code computed over all six fields.
     */
    private class CombineData(
            val discoveredAttendees: List<MessageSummary>,
            val contacts: List<ArticleRecord>,
            val sentRequests: List<LongKeyRecord>,
            val interests: List<TaggedId>,
            val searchText: String,
            val visitedUsers: HashSet<String>
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is CombineData) return false

            if (discoveredAttendees != other.discoveredAttendees) return false
            if (contacts != other.contacts) return false
            if (sentRequests != other.sentRequests) return false
            if (interests != other.interests) return false
            if (searchText != other.searchText) return false
            if (visitedUsers != other.visitedUsers) return false

            return true
        }

        override fun hashCode(): Int {
            var result = discoveredAttendees.hashCode()
            result = 31 * result + contacts.hashCode()
            result = 31 * result + sentRequests.hashCode()
            result = 31 * result + interests.hashCode()
            result = 31 * result + searchText.hashCode()
            result = 31 * result + visitedUsers.hashCode()
            return result
        }

        override fun toString(): String {
            return "CombineData(" +
                    "discoveredAttendees=$discoveredAttendees, " +
                    "contacts=$contacts, " +
                    "sentRequests=$sentRequests, " +
                    "interests=$interests, " +
                    "searchText=$searchText, " +
                    "visitedUsers=$visitedUsers" +
                    ")"
        }


    }

}
