/*
 * Builds the nearby-attendees presenter from the injected connections repository, the permission
 * helper and a beacon scanner made from the module's context.
 */
package com.melvovio.app.modules.telratix.beacon

import android.content.Context
import com.telratix.sdk.beacon.BeaconScanner
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository

import javax.inject.Singleton

class DiscoverModule(private val context: Context) {
    @Singleton
    fun provideDiscoverPresenter(
        userService: ConnectionsRepository,
        rxPermissions: RxPermissions
    ): NearbyAttendeesPresenter {
        // The scanner gets the application context, so it is not tied to the lifetime of the
        // Context handed to the module.
        return NearbyAttendeesPresenter(userService, rxPermissions, BeaconScanner(context.applicationContext))
    }

}
