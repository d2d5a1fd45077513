/*
 * Defines what the contact list screen offers its presenter: refresh, loading, empty and retry
 * states, showing contacts and message counts, and prompts for permissions, login and location. It
 * also lets the presenter query Bluetooth, location and scanning state before it starts a nearby
 * search.
 */
package com.melvovio.app.modules.telratix.contacts

import android.widget.Toast
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.contact.mapper.ContactItem

interface AttendeeListView : MvpView {
    fun stopRefreshing()
    fun showEmptyView()
    fun showContacts(attendees: List<ContactItem>)
    fun showToast(text: String? = null, resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg args: Any?)
    fun requestPermission()
    fun showLoading()
    fun showLoginRequired()
    fun hideEmptyView()
    fun hideLoading()
    fun showRetry()
    fun startNearbySearch()
    fun isBluetoothEnabled(): Boolean
    fun isScanning(): Boolean
    fun showMessageCount(count: Int)
    fun showPermissionDenied()
    fun isLocationEnabled(): Boolean
    fun showEnableLocationDialog()
}
