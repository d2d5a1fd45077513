/*
 * Defines the callbacks a nearby-beacon presenter drives: toasts built from either literal text or
 * a resource id with format args, the error and loading states, per-user bitmap loading and
 * display, permission results and last-location requests.
 */
package com.melvovio.app.modules.telratix.beacon.presenter

import android.graphics.Bitmap
import android.widget.Toast
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.telratix.loopdmodules.util.LastLocationFinder

interface BeaconView : MvpView {
    fun showToast(text: String? = null, resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg args: Any?)
    fun showError()
    fun showBitmaps(bitmaps: List<Bitmap>, userId: Long)
    fun loadBitmap(url: String, width: Int, height: Int, position: Long): Bitmap?
    fun observePermission(permissionGranted: (Boolean) -> Unit)
    fun hideLoading()
    fun requestLastLocation(locationCallback: LastLocationFinder.LocationCallback)
}
