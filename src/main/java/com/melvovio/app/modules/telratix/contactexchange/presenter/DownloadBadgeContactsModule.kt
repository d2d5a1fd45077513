/*
 * Supplies the contact-exchange presenter to the dependency graph, pairing the injected repository
 * and permission helper with a new ContactExchangeManager.
 */
package com.melvovio.app.modules.telratix.contactexchange.presenter

import android.content.Context
import com.telratix.sdk.beacon.ContactExchangeManager
import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import javax.inject.Singleton

class DownloadBadgeContactsModule(private val context: Context){

    @Singleton
    fun provideBadgeContactsPresenter(userService: ConnectionsRepository, rxPermissions: RxPermissions): ContactExchangePresenter{
        // The manager gets the application context rather than the context passed in, so it is not
        // tied to an activity's lifetime.
        return ContactExchangePresenter(userService, rxPermissions, ContactExchangeManager(context.applicationContext))
    }
}
