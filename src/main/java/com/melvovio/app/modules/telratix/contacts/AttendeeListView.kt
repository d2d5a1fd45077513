package com.melvovio.app.modules.telratix.contacts

import android.widget.Toast
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.contact.mapper.ContactItem

interface AttendeeListView : MvpView {
    fun showProgress()
    fun hideProgress()
    fun showAttendees(attendees: List<ContactItem>)
    /**
     * Callers pass either text or a string resource id, and both default to null. Duration
     * defaults to a short toast.
     */
    fun showToast(text: String? = null, resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg args: Any)
    fun requestPermission()
    fun showPermissionRationale()
    fun showEmptyState()
    fun showConnectionError()
    fun startScan()
    fun showRetry()
    fun stopScan()
    fun isBluetoothEnabled(): Boolean
    fun isScanning(): Boolean
    fun showCount(count: Int)
}
