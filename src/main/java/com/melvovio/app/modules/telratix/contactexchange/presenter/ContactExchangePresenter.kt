/*
 * Runs a beacon-based contact exchange screen: it checks Bluetooth, location and the fine-location
 * permission, then scans for beacons. For each detected beacon, the repository confirms that the
 * beacon is the user's non-expiring linked badge before the manager is asked to exchange contact
 * data with it. The received data is then uploaded, and the outcome is shown in a retry dialog.
 * attachView opens the repository realm and registers this presenter as the manager's listener;
 * detachView undoes both, stops scanning and cancels the two subscriptions.
 */
package com.melvovio.app.modules.telratix.contactexchange.presenter

import android.Manifest
import android.os.Handler
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.ExpiringValue
import com.telratix.sdk.beacon.BeaconScanConfig
import com.telratix.sdk.beacon.ContactExchangeManager
import com.telratix.sdk.beacon.listener.BeaconListener
import com.telratix.sdk.beacon.listener.ContactExchangeDataListener
import com.telratix.sdk.beacon.model.Beacon
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.telratix.loopdmodules.util.Logger
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class ContactExchangePresenter constructor(

        private val userService: ConnectionsRepository,
        private val rxPermissions: RxPermissions,
        private val contactExchangeManager: ContactExchangeManager

) : MvpBasePresenter<ContactExchangeView>(), BeaconListener {

    companion object {
        private const val RETRY_DELAY_MS = 1000L
    }

    /**
     * Holds the pending linked-badge lookup; fetchBadge cancels the previous one before replacing
     * it, so only the latest beacon's lookup delivers a result.
     */
    private var badgeSubscription: Subscription? = null
    /**
     * Reassigned on each upload without cancelling the earlier one, so detachView cancels only the
     * most recent upload.
     */
    private var uploadSubscription: Subscription? = null

    /**
     * Config for the scan started after the permission is granted; startContactExchange builds a
     * separate config carrying the matched beacon's id.
     */
    private var scanRequest = BeaconScanConfig(0, -50, null)

    override fun attachView(view: ContactExchangeView) {
        super.attachView(view)
        // The realm is closed again in detachView, so repository calls belong between attach and
        // detach.
        userService.openRealm()
        // Registering here is what routes onBeaconDetected into handleBeacon.
        contactExchangeManager.addListener(this)
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        contactExchangeManager.stopScanning()
        contactExchangeManager.removeListener()
        badgeSubscription?.unsubscribe()
        uploadSubscription?.unsubscribe()

    }

    /**
     * Progress stays visible until a beacon arrives, because hideProgress runs only in
     * handleBeacon. Bluetooth off closes the screen; location off shows a retry dialog whose OK
     * re-runs this whole check.
     */
    fun checkBluetoothAndLocation() {
        view?.showProgress()

        if (!contactExchangeManager.isBluetoothEnabled()) {
            view?.showToast(resId = R.string.error_bluetooth_not_supported)
            view?.closeScreen()
            return
        }
        if (!contactExchangeManager.isLocationEnabled()) {
            view?.showPositiveRetryAlertDialog(resId = R.string.error_location_disabled)
            return
        }

        // The permission is requested only after both hardware checks pass, and a denial closes
        // the screen instead of scheduling a retry.
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(object : Action1<Boolean> {
                    override fun call(granted: Boolean) {
                        if (granted) {
                            contactExchangeManager.startScanning(scanRequest)
                        } else {
                            view?.closeScreen()
                        }
                    }
                })
    }

    /**
     * Calls the manager without the presenter's config, unlike the permission path in
     * checkBluetoothAndLocation.
     */
    fun startScanning() {
        contactExchangeManager.startScanning()
    }

    fun stopScanning() {
        contactExchangeManager.stopScanning()
    }

    override fun onBeaconDetected(beacon: Beacon) {
        Logger.log("onBeaconDetected: ${beacon.name}")

        handleBeacon(beacon)
    }

    private fun handleBeacon(beacon: Beacon) {
        // Progress is hidden before the network check, and a scheduled retry shows it again
        // through checkBluetoothAndLocation.
        view?.hideProgress()
        // The comparison is with false, so a detached view (null) skips the retry and goes on to
        // fetchBadge.
        if (view?.isNetworkAvailable() == false) {
            view?.showToast(resId = R.string.no_internet_please_retry)
            scheduleRetry()
            return
        }
        fetchBadge(beacon)
    }

    private fun fetchBadge(beacon: Beacon) {
        badgeSubscription?.unsubscribe()
        badgeSubscription = userService.getLinkedBadges()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Response<ExpiringValue>>() {
                    override fun onSuccess(response: Response<ExpiringValue>) {
                        // The detected beacon must be the badge linked to the current user
                        val validBadge = response.result.items.filter { it.hasNoExpiry }.firstOrNull()
                        when {
                            // A missing badge and an id mismatch share one dialog; contact data is
                            // checked only once the badge matches.
                            validBadge == null || validBadge.value != beacon.id -> {
                                view?.showPositiveRetryAlertDialog(resId = R.string.is_not_your_badge)
                            }

                            !beacon.hasContactData() -> {
                                view?.showPositiveRetryAlertDialog(resId = R.string.no_contact_exchange_data_found)
                            }

                            else -> {
                                startContactExchange(beacon)
                            }

                        }
                    }

                    // Lookup failures retry automatically, whereas rejections in onSuccess wait
                    // for the user to press the dialog's OK.
                    override fun onError(e: Throwable) {
                        Logger.log(e)
                        view?.showToast(message = ErrorMessageMapper.getErrorMessage(e))

                        scheduleRetry()
                    }
                })
    }

    private fun startContactExchange(beacon: Beacon) {
        // Shadows the field. This config passes the beacon's id and null where the initial scan
        // config passed -50.
        val scanRequest = BeaconScanConfig(0, null, beacon.id)
        contactExchangeManager.exchangeContactData(scanRequest, object : ContactExchangeDataListener {
            // This parameter shadows the outer beacon, so the uploaded id is the one the manager
            // reports.
            override fun onContactExchangeDataReceived(beacon: Beacon, contactExchangeData: List<String>) {
                Logger.log("onContactExchangeDataReceived, size: ${contactExchangeData.size}")
                uploadContactExchangeData(beacon.id, contactExchangeData)
            }
        })
    }

    private fun uploadContactExchangeData(beaconId: String, data: List<String>) {
        uploadSubscription = userService.uploadContactExchange(beaconId, data)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Response<String>>() {
                    override fun onSuccess(response: Response<String>) {
                        if (!response.hasError()) {
                            if (!response.result.isEmpty()) {
                                Logger.log("uploadContactExchangeData succeeded")
                                view?.showPositiveRetryAlertDialog(message = "${data.size} contacts exchanged!")
                            } else {
                                // With 3 contacts sent and the result items [x, y], the message
                                // reads "3 contacts exchanged!", then "2 failed:", then x and y,
                                // each on its own line.
                                var message = "${data.size} contacts exchanged!\n"
                                message += "${response.result.items.size} failed:"
                                response.result.items.forEach { message += "\n$it" }

                                Logger.log(message)
                                view?.showPositiveRetryAlertDialog(message = message)
                            }
                        } else {
                            // A response flagged with an error shows its own message instead of
                            // the counts.
                            Logger.log(response.message)
                            view?.showPositiveRetryAlertDialog(message = response.message)
                        }
                    }

                    // Upload failures only show the mapped message; unlike the badge lookup,
                    // nothing is retried.
                    override fun onError(e: Throwable) {
                        Logger.log(e)
                        view?.showPositiveRetryAlertDialog(message = ErrorMessageMapper.getErrorMessage(e))
                    }
                })
    }

    fun scheduleRetry() {
        // The no-argument Handler binds to the calling thread's looper and re-runs the whole check
        // after RETRY_DELAY_MS.
        Handler().postDelayed({
            // Drops the retry if the view detached during the delay.
            if (isViewAttached())
                checkBluetoothAndLocation()
        }, RETRY_DELAY_MS)
    }
}
