/*
 * Supplies a StatusCardPresenter by passing the ConnectionsRepository from the given provider to
 * StatusCardModule.providePresenter.
 */
package com.melvovio.app.modules.telratix.statuscard;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileSessionFactory implements Factory<StatusCardPresenter> {
  private final StatusCardModule module;
  private final Provider<ConnectionsRepository> connectionsRepositoryProvider;

  public ProfileSessionFactory(
      StatusCardModule module,
      Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    assert module != null;
    this.module = module;
    assert connectionsRepositoryProvider != null;
    this.connectionsRepositoryProvider = connectionsRepositoryProvider;
  }

  @Override
  public StatusCardPresenter get() {
    return Preconditions.checkNotNull(
        module.providePresenter(connectionsRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<StatusCardPresenter> create(StatusCardModule module, Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    return new ProfileSessionFactory(module, connectionsRepositoryProvider);
  }
}
