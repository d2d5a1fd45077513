/*
 * Dagger module that keeps a node id from its constructor and supplies a singleton
 * NodeDetailPresenter built from that id and the injected ConnectionsRepository.
 */
package com.melvovio.app.modules.telratix.nodetext

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class NodeDetailModule(private val nodeId: Long) {

    @Provides @Singleton
    fun provideNodeDetailPresenter(userService: ConnectionsRepository): NodeDetailPresenter {
        return NodeDetailPresenter(nodeId, userService)
    }

}
