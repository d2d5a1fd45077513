/*
 * Supplies a NodeTextPresenter by handing the ConnectionsRepository taken from the given provider
 * to NodeTextModule.provideNodeTextPresenter.
 */
package com.melvovio.app.modules.telratix.nodetext;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileFactory implements Factory<NodeTextPresenter> {
  private final NodeTextModule module;
  private final Provider<ConnectionsRepository> connectionsRepositoryProvider;

  public ProfileFactory(
      NodeTextModule module,
      Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    assert module != null;
    this.module = module;
    assert connectionsRepositoryProvider != null;
    this.connectionsRepositoryProvider = connectionsRepositoryProvider;
  }

  @Override
  public NodeTextPresenter get() {
    return Preconditions.checkNotNull(
        module.provideNodeTextPresenter(connectionsRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NodeTextPresenter> create(NodeTextModule module, Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    return new ProfileFactory(module, connectionsRepositoryProvider);
  }
}
