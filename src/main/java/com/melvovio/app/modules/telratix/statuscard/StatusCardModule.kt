/*
 * Dagger module that supplies one StatusCardPresenter per component, bound to the contact id given
 * at construction.
 */
package com.melvovio.app.modules.telratix.statuscard

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class StatusCardModule(private val contactId: Long) {

    @Provides
    @Singleton
    fun providePresenter(userService: ConnectionsRepository): StatusCardPresenter {
        return StatusCardPresenter(contactId, userService)
    }

}
