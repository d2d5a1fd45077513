/*
 * Constructs a contact search presenter from the connections repository and the runtime-permission
 * helper, passing both straight to its constructor.
 */
package com.melvovio.app.modules.telratix.contacts

import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import javax.inject.Singleton

class AttendeeModule {

    @Singleton
    fun provideAttendeePresenter(
        userService: ConnectionsRepository,
        rxPermissions: RxPermissions
    ): ContactSearchPresenter {
        return ContactSearchPresenter(userService, rxPermissions)
    }

}
