/*
 * Dagger module that provides a single shared UserContactsPresenter per component, built from the
 * injected ConnectionsRepository.
 */
package com.melvovio.app.modules.telratix.contactrequests

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class ContactRequestsModule {

    @Provides
    @Singleton
    fun provideContactRequestsPresenter(userService: ConnectionsRepository): UserContactsPresenter {
        return UserContactsPresenter(userService)
    }

}
