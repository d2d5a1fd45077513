/*
 * Supplies a NodeDetailPresenter by passing the repository obtained from the given provider to
 * NodeDetailModule.provideNodeDetailPresenter.
 */
package com.melvovio.app.modules.telratix.nodetext;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SessionFactory implements Factory<NodeDetailPresenter> {
  private final NodeDetailModule module;
  private final Provider<ConnectionsRepository> connectionsRepositoryProvider;

  /**
   * Both arguments are kept by reference; the asserts catch null only when assertions are enabled,
   * otherwise a null module or provider fails later with a NullPointerException inside get().
   */
  public SessionFactory(
      NodeDetailModule module,
      Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    assert module != null;
    this.module = module;
    assert connectionsRepositoryProvider != null;
    this.connectionsRepositoryProvider = connectionsRepositoryProvider;
  }

  @Override
  public NodeDetailPresenter get() {
    return Preconditions.checkNotNull(
        module.provideNodeDetailPresenter(connectionsRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NodeDetailPresenter> create(NodeDetailModule module, Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    return new SessionFactory(module, connectionsRepositoryProvider);
  }
}
