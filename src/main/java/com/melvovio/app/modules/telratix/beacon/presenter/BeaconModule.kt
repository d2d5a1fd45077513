package com.melvovio.app.modules.telratix.beacon.presenter

import android.content.Context
import com.telratix.sdk.beacon.BeaconManager
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * Provides a [DiscoverNearbyPresenter].
 *
 * @param context Context whose application context is handed to the beacon manager.
 *
 * @see DiscoverNearbyPresenter
 */
@Module
class BeaconModule(private val context: Context) {

    /**
     * Provides a singleton instance of [DiscoverNearbyPresenter].
     *
     * @param userService The repository for the attendee data.
     * @param rxPermissions RxJava utility to request runtime permissions.
     */
    @Provides
    @Singleton
    fun providePresenter(
        userService: ConnectionsRepository,
        rxPermissions: RxPermissions,
    ): DiscoverNearbyPresenter {
        // The application context is passed so the beacon manager, held by a singleton presenter,
        // cannot keep an Activity alive.
        return DiscoverNearbyPresenter(userService, rxPermissions, BeaconManager(context.applicationContext))
    }

}
