/*
 * Supplies Dagger with one shared BeaconPresenter, built from the injected repository and
 * permission helper plus a new ContactExchangeManager.
 */
package com.melvovio.app.modules.telratix.badge.sync

import android.content.Context
import com.telratix.sdk.beacon.ContactExchangeManager
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class BeaconModule(
    private val context: Context
) {
    @Provides
    @Singleton
    fun provideBeaconPresenter(
        userService: ConnectionsRepository,
        rxPermissions: RxPermissions
    ) = BeaconPresenter(
        userService,
        rxPermissions,
        ContactExchangeManager(context.applicationContext)
    )
}
