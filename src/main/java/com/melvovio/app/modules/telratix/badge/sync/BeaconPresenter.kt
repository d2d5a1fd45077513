/*
 * Runs the badge-sync screen by checking Bluetooth support, Bluetooth state and fine-location
 * permission before asking the ContactExchangeManager to scan, then syncing the badge through the
 * repository when a beacon is detected. The view must be attached first, because attachView opens
 * the repository's realm and registers this presenter as the beacon listener, and detachView
 * undoes both. A detected beacon is held in currentBeacon, which stops new scans from starting
 * until a failed sync clears it after a delay and scans again. Only one sync subscription is live
 * at a time.
 */
package com.melvovio.app.modules.telratix.badge.sync

import android.Manifest
import android.os.Handler
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.ExpiringValue
import com.telratix.sdk.beacon.ContactExchangeManager
import com.telratix.sdk.beacon.BeaconScanConfig
import com.telratix.sdk.beacon.listener.BeaconListener
import com.telratix.sdk.beacon.model.Beacon
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.telratix.loopdmodules.util.Logger
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class BeaconPresenter(
    private val userService: ConnectionsRepository,
    private val rxPermissions: RxPermissions,
    private val contactExchangeManager: ContactExchangeManager,
): MvpBasePresenter<BadgeSyncView>(), BeaconListener {
    companion object {
        /**
         * Wait between a failed sync and the next scan: 3 * 1000 = 3000 ms.
         */
        private val retryDelayMs = 3 * 1000L
    }

    private var subscription: Subscription? = null
    private var currentBeacon: Beacon? = null
    private var scanConfig = BeaconScanConfig(0, -45, null)

    override fun attachView(view: BadgeSyncView) {
        super.attachView(view)
        userService.openRealm()
        contactExchangeManager.addListener(this)
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()
        contactExchangeManager.removeListener()
    }

    fun startScanning() {
        // The checks run in order. An unsupported device closes the screen. Disabled Bluetooth
        // asks the view to enable it and re-enters this method through the callback. Location
        // permission is requested only when both checks pass.
        when {
            !contactExchangeManager.isBluetoothSupported -> {
                view?.showToast(messageResource = R.string.error_bluetooth_not_supported)
                view?.closeScreen()
            }

            !contactExchangeManager.isBluetoothEnabled -> {
                view?.requestBluetooth {
                    startScanning()
                }
            }

            else -> {
                rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe { granted: Boolean ->
                        if (granted) {
                            // While a beacon is being synced, no new scan starts, so calls made
                            // after permission is granted do nothing until retryLater clears the
                            // beacon.
                            if (currentBeacon == null) {
                                contactExchangeManager.startScanning(scanConfig)
                            }
                        } else {
                            view?.closeScreen()
                        }
                    }
            }
        }
    }

    fun stopScanning() {
        contactExchangeManager.stopScanning()
    }

    override fun onBeaconDetected(beacon: Beacon) {
        Logger.log("onBeaconDetected: ${beacon.name}")
        currentBeacon = beacon
        fetchBeaconInfo(beacon)
    }

    private fun fetchBeaconInfo(beacon: Beacon) {
        view?.showSyncingBadge()

        // Cancels any earlier sync so that a later detection does not get mixed with the first
        // one's result in the view.
        subscription?.unsubscribe()
        subscription = userService.syncBadge(beacon.id)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<Response<ExpiringValue>>() {
                override fun onSuccess(response: Response<ExpiringValue>) {
                    if (!response.hasError()) {
                        view?.showCompletedBadge()
                    } else {
                        Logger.log(response.message)
                        view?.showToast(message = response.message)
                        retryLater()
                    }
                }

                override fun onError(e: Throwable) {
                    Logger.log(e)
                    view?.showToast(message = ErrorMessageMapper.getErrorMessage(e))
                    retryLater()
                }

                // Forgets the detected beacon and scans again after a delay
                fun retryLater() {
                    Handler().postDelayed(
                        {
                            // The delayed callback may run after detachView, so it resets state
                            // and scans again only while a view is still attached.
                            if (isViewAttached()) {
                                currentBeacon = null
                                view?.showPlaceBadge()
                                startScanning()
                            }
                        },
                        retryDelayMs
                    )
                }
            })
    }
}
