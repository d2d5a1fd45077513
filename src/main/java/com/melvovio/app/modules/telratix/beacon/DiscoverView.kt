/*
 * Declares what the discover screen's presenter may ask of its view: switching between progress,
 * error, empty and content states, asking for Bluetooth and permission, and showing attendee
 * items, toasts and refresh or scanning status.
 */
package com.melvovio.app.modules.telratix.beacon

import android.support.annotation.StringRes
import android.widget.Toast
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel
import com.melvovio.app.modules.telratix.tracking.events.AnalyticsLogger

interface DiscoverView : MvpView, AnalyticsLogger {
    fun showProgress()
    fun hideProgress()
    fun showError()
    fun showEmptyState()
    fun showContent()
    /**
     * The answer arrives later through the callback, so callers continue inside onResult rather
     * than after this call.
     */
    fun requestEnableBluetooth(onResult: (Boolean) -> Unit)
    fun hasPermission(): Boolean
    fun showDiscoverItems(items: List<AttendeeModel>)
    fun setRefreshing(refreshing: Boolean)
    fun setRemoteDiscovery(scanning: Boolean)

    fun openAttendee(message: String, duration: Int)

    /**
     * Both text sources default to null and duration defaults to a short toast, so callers name
     * only what they supply.
     */
    fun showToast(message: String? = null, @StringRes resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg args: Any)
}
