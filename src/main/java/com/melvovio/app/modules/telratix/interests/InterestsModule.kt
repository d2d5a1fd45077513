/*
 * Keeps the interests id given at construction and builds an InterestsPresenter for it around the
 * supplied ConnectionsRepository.
 */
package com.melvovio.app.modules.telratix.interests

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import javax.inject.Singleton

class InterestsModule(private val interestsId: Long) {
    @Singleton fun providePresenter(userService: ConnectionsRepository): InterestsPresenter {
        return InterestsPresenter(interestsId, userService)
    }
}
