/*
 * Builds a ContactsExportPresenter from a ConnectionsRepository and an RxPermissions instance. The
 * factory method carries the javax.inject Singleton scope annotation.
 */
package com.melvovio.app.modules.telratix.contactexport.dialog

import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import javax.inject.Singleton

class AppModule {

    @Singleton
    fun contactsExportPresenter(userService: ConnectionsRepository, rxPermissions: RxPermissions): ContactsExportPresenter {
        return ContactsExportPresenter(userService, rxPermissions)
    }
}
