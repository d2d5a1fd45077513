/*
 * Exposes the loading dialog helper and the nearby-discovery presenter through singleton-scoped
 * accessors.
 */
package com.melvovio.app.modules.telratix.beacon.presenter

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface BeaconComponent {
    fun loadingDialogHelper(): LoadingDialogHelper
    fun beaconPresenter(): DiscoverNearbyPresenter
}
