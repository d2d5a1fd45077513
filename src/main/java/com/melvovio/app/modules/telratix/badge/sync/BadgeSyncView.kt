/*
 * Defines what the presenter can ask of the badge sync screen: switch among three panels, request
 * Bluetooth with a continuation, show a toast, or close.
 */
package com.melvovio.app.modules.telratix.badge.sync

import android.support.annotation.StringRes
import com.hannesdorfmann.mosby3.mvp.MvpView

interface BadgeSyncView : MvpView {
    fun showPlaceBadge()
    fun showCompletedBadge()
    fun showSyncingBadge()
    fun requestBluetooth(callback: () -> Unit)
    fun showToast(message: String? = null, @StringRes messageResource: Int? = null, duration: Int = 0, vararg strParams: Any?)
    fun closeScreen()
}
