/*
 * Declares a singleton-scoped Dagger component that combines the loading-dialog, beacon, network,
 * Realm, database and activity modules, and exposes the BeaconPresenter and LoadingDialogHelper
 * built from them.
 */
package com.melvovio.app.modules.telratix.badge.sync

import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(
    modules = [LoadingDialogModule::class,
        BeaconModule::class,
        NetworkModule::class,
        RealmModule::class,
        DbModule::class,
        ActivityModule::class]
)
interface BadgeSyncComponent {
    fun getPresenter(): BeaconPresenter
    fun getModuleComponent(): LoadingDialogHelper
}
