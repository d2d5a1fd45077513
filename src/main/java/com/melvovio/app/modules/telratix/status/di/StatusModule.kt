/*
 * Builds the StatusPresenter from a given ConnectionsRepository; providePresenter is marked
 * @Singleton.
 */
package com.melvovio.app.modules.telratix.status.di

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import javax.inject.Singleton

class StatusModule {

    @Singleton
    fun providePresenter(userService: ConnectionsRepository): StatusPresenter {
        return StatusPresenter(userService)
    }
}
