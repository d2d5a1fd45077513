/*
 * Builds a singleton-annotated TagsPresenter from the ConnectionsRepository passed in.
 */
package com.melvovio.app.modules.telratix.interests.fragment

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import javax.inject.Singleton

class TagsModule {

    @Singleton
    fun provideTagsPresenter(userService: ConnectionsRepository) = TagsPresenter(userService)
}
