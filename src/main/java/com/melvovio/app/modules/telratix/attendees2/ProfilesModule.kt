/*
 * Builds AttendeeDiscoveryPresenter from the keyword and item limit given at construction, plus
 * the supplied connections repository and permissions helper.
 */
package com.melvovio.app.modules.telratix.attendees2

import com.tbruyelle.rxpermissions.RxPermissions
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import javax.inject.Singleton

class ProfilesModule constructor(private val keyword: String, private val maxItems: Int) {

    @Singleton
    fun providePresenter(
        userService: ConnectionsRepository,
        rxPermissions: RxPermissions
    ): AttendeeDiscoveryPresenter =
        AttendeeDiscoveryPresenter(keyword, maxItems, userService, rxPermissions)
}
