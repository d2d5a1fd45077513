/*
 * Builds a ProfilePresenter for the user id given to the constructor, adding the supplied
 * ConnectionsRepository and RxPermissions it receives.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.tbruyelle.rxpermissions.RxPermissions
import javax.inject.Singleton

class ProfileModule(private val userId: Long) {

    @Singleton
    fun providePresenter(userService: ConnectionsRepository,
                         rxPermissions: RxPermissions): ProfilePresenter =
            ProfilePresenter(userId, userService, rxPermissions)

}
