/*
 * Runs a nearby-attendee discovery screen. Once location permission and a current location are
 * obtained, it either loads attendee configs from the server or runs a timed Bluetooth beacon scan
 * and matches the found badge IDs against cached attendees. Both paths end in collectAvatarUrls,
 * which loads up to three avatar bitmaps on a worker thread, hands them to the view and then hides
 * loading. onBeaconFound fills discoveredBeacons during the scan window. The subscriptions and
 * scanHandler are kept in fields so detachView can cancel them, and attachView must run first
 * because it opens the realm and registers the beacon listener.
 */
package com.melvovio.app.modules.telratix.beacon.presenter

import android.Manifest
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.GeoPoint
import com.telratix.loopdmodules.messages.MessageSummary
import com.telratix.loopdmodules.util.LastLocationFinder
import com.telratix.sdk.beacon.BeaconManager
import com.telratix.sdk.beacon.BeaconScanConfig
import com.telratix.sdk.beacon.listener.BeaconListener
import com.telratix.sdk.beacon.model.Beacon
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.api.session.model.NameRecord
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.tbruyelle.rxpermissions.RxPermissions
import timber.log.Timber
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import kotlin.concurrent.thread

/**
 * Presenter for discovering nearby attendees via Bluetooth beacons and the server.
 */
class DiscoverNearbyPresenter(
    private val userService: ConnectionsRepository,
    private val rxPermissions: RxPermissions,
    private val beaconManager: BeaconManager
) : MvpBasePresenter<BeaconView>(), BeaconListener {

    companion object {
        /**
         * Length of one beacon scan window; the scan is stopped and resolved only after this
         * delay.
         */
        private const val SCAN_DELAY_MS = 5000L
        /**
         * Gap between staggered bitmap reveals; also used to time when loading is hidden.
         */
        private const val STAGGER_DELAY_MS = 600L

        private const val AVATAR_MAX_RETRIES = 3L
        private const val AVATAR_SIZE_PX = 200
    }

    /**
     * A set, so repeated reports of an equal beacon count once; it is emptied after each scan
     * window.
     */
    private val discoveredBeacons = HashSet<Beacon>()
    /**
     * Held only so detachView can unsubscribe an in-flight server load.
     */
    private var attendeesSubscription: Subscription? = null
    private var nearbyUsersSubscription: Subscription? = null
    /**
     * Created on the first scan and reused; Handler() binds to the looper of the thread that
     * creates it.
     */
    private var scanHandler: Handler? = null

    override fun attachView(view: BeaconView) {
        super.attachView(view)
        // Repository calls made between attach and detach rely on this realm being open;
        // detachView closes it.
        userService.openRealm()
        beaconManager.addListener(this)
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)

        // Removes the pending scan-stop runnable so it cannot run after the manager is released
        // and the realm closed.
        scanHandler?.removeCallbacksAndMessages(null)
        userService.closeRealm()
        beaconManager.release()

        attendeesSubscription?.unsubscribe()
        nearbyUsersSubscription?.unsubscribe()
    }

    /**
     * A denial ends the flow by hiding loading; a grant moves on to locating the user.
     */
    fun requestLocationPermission() {
        withLocationPermission { granted ->
            if (!granted) {
                view?.hideLoading()
            } else {
                fetchCurrentLocation()
            }
        }
    }

    fun fetchCurrentLocation() {
        view?.requestLastLocation(object : LastLocationFinder.LocationCallback() {
            override fun onLocation(location: Location?) {
                // A location that arrives after the view has detached is ignored.
                if (isViewAttached) {
                    // Ensures the save and the discovery flow, which creates a Handler and touches
                    // the view, run on the main thread whatever thread delivered the location.
                    Handler(Looper.getMainLooper()).post {
                        if (location != null) {
                            val latitude = location.latitude
                            val longitude = location.longitude
                            val geoPoint = GeoPoint(latitude, longitude)
                            userService.saveLocation(geoPoint)
                            startDiscoveryFlow()
                        } else {
                            view?.showToast(resId = R.string.message_failed_to_get_current_location)
                            view?.hideLoading()
                        }
                    }
                }
            }
        })
    }

    /**
     * Loads attendees from the server when the local user set allows it, otherwise discovers them by beacon scan.
     */
    fun startDiscoveryFlow() {
        val userLocalSet = userService.getUserLocalSet()
        // This flag alone picks the path: enabled means server load, otherwise beacon scan.
        if (userLocalSet.isEnabled) {
            loadAttendeesFromServer()
        } else {
            checkBluetoothAndScan()
        }
    }

    fun loadAttendeesFromServer() {
        attendeesSubscription = userService
            .getAttendeeConfigsRx()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<List<MessageSummary>>() {
                override fun onSuccess(discoveredAttendees: List<MessageSummary>) {
                    // Saved before the empty check, so an empty result is also stored.
                    userService.saveAttendeeConfigs(discoveredAttendees)
                    Timber.d("getAttendeesExcludeCurrentUser size: ${discoveredAttendees.size}")
                    if (discoveredAttendees.isEmpty()) {
                        view?.showToast(resId = R.string.discover_no_results_found)
                        view?.hideLoading()
                    } else {
                        collectAvatarUrls(discoveredAttendees)
                    }
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                    view?.showToast(ErrorMessageMapper.getErrorMessage(e))
                    view?.hideLoading()
                }
            })
    }

    /**
     * Checks Bluetooth support and enablement, then starts beacon scanning.
     * After [SCAN_DELAY_MS], stops the scan and fetches attendees by discovered beacon IDs.
     */
    fun checkBluetoothAndScan() {
        if (!beaconManager.isBluetoothSupported()) {
            view?.showToast(resId = R.string.error_bluetooth_not_supported)
            view?.hideLoading()
        } else if (!beaconManager.isBluetoothEnabled()) {
            // On grant the method calls itself, re-checking both support and enablement before
            // scanning.
            view?.observePermission { granted ->
                if (granted) {
                    checkBluetoothAndScan()
                } else {
                    view?.hideLoading()
                }
            }
        } else {
            beaconManager.startScanning(BeaconScanConfig(0, null, null))
            // Reuses the existing handler so detachView can cancel every delayed stop through one
            // instance.
            val handler = scanHandler ?: Handler().also { scanHandler = it }
            handler.postDelayed({
                beaconManager.stopScanning()
                Timber.d("discovered attendee size: ${discoveredBeacons.size}")

                // Badge IDs are copied out here, so clearing the set at the end does not affect
                // the request.
                val discoveredBadgeIds = discoveredBeacons.map { it.badgeId }
                if (discoveredBadgeIds.isNotEmpty()) {
                    nearbyUsersSubscription = userService
                        .getAttendeesByBadges(discoveredBadgeIds)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : SingleSubscriber<Response<NameRecord>>() {
                            override fun onSuccess(response: Response<NameRecord>) {
                                // Each record name is parsed with toLong; a non-numeric name
                                // throws NumberFormatException.
                                val attendeeUuids =
                                    response.result.items.map { nameRecord -> nameRecord.name.toLong() }
                                // Keeps cached attendees whose displayTimestamp is among the
                                // parsed values. For example, names "12" and "40" keep summaries
                                // with displayTimestamp 12 or 40.
                                val badgeMatchedAttendees = userService.getCachedAttendeeConfigs()
                                    .map { it.toSummary() }
                                    .filter { attendee ->
                                        attendeeUuids.contains(attendee.displayTimestamp)
                                    }
                                userService.saveAttendeeConfigs(badgeMatchedAttendees)
                                collectAvatarUrls(badgeMatchedAttendees)
                            }

                            override fun onError(e: Throwable) {
                                Timber.e(e)
                                view?.showToast(ErrorMessageMapper.getErrorMessage(e))
                                view?.hideLoading()
                            }
                        })
                } else {
                    // With no beacons, an empty list is still saved and passed on, so loading is
                    // hidden after one stagger delay.
                    userService.saveAttendeeConfigs(emptyList())
                    collectAvatarUrls(emptyList())
                }
                // Runs right after the request is subscribed, not after it completes, ready for
                // the next scan.
                discoveredBeacons.clear()
            }, SCAN_DELAY_MS)
        }
    }

    /**
     * Null and empty labels are dropped before the first three are taken, so fewer than three URLs
     * may remain.
     */
    fun collectAvatarUrls(discoveredAttendees: List<MessageSummary>) {
        // At most three non-empty avatar URLs are shown.
        val threeAvatarUrls = discoveredAttendees
            .mapNotNull { it.displayLabel }
            .filter { it.isNotEmpty() }
            .take(3)
        loadAvatarBitmaps(threeAvatarUrls)
    }

    fun loadAvatarBitmaps(threeAvatarUrls: List<String>) {
        // A new thread keeps the loadBitmap calls off the calling thread.
        thread {
            // Null results, including those returned while the view is detached, are dropped.
            val bitmaps = threeAvatarUrls
                .map { avatarUrl ->
                    view?.loadBitmap(avatarUrl, AVATAR_SIZE_PX, AVATAR_SIZE_PX, AVATAR_MAX_RETRIES)
                }
                .filterNotNull()
            Timber.d("discoverNearbyUsers avatar bitmaps success, size: ${bitmaps.size}")

            Handler(Looper.getMainLooper()).post {
                view?.showBitmaps(bitmaps, STAGGER_DELAY_MS)
            }
            // Hides loading one stagger step after the last bitmap's slot. For example, 3 bitmaps
            // gives (3+1)*600 = 2400 ms, and 0 bitmaps gives 600 ms.
            Handler(Looper.getMainLooper()).postDelayed({
                view?.hideLoading()
                view?.showError()
            }, (bitmaps.size + 1) * STAGGER_DELAY_MS)
        }
    }

    private fun withLocationPermission(callback: (Boolean) -> Unit) {
        // RxPermissions emits true only when both location permissions are granted.
        rxPermissions.request(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).subscribe(object : Action1<Boolean> {
            override fun call(t: Boolean) {
                callback(t)
            }
        })
    }

    /**
     * Called by the beacon manager while scanning; the set collects beacons until the delayed stop
     * reads and clears it.
     */
    override fun onBeaconFound(beacon: Beacon) {
        discoveredBeacons.add(beacon)
    }
}
