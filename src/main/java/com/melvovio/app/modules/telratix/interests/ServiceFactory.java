/*
 * Supplies InterestsPresenter objects by taking a ConnectionsRepository from the injected provider
 * and passing it to InterestsModule.providePresenter, then refusing a null result.
 */
package com.melvovio.app.modules.telratix.interests;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceFactory implements Factory<InterestsPresenter> {
  private final InterestsModule interestsModule;

  private final Provider<ConnectionsRepository> connectionsRepositoryProvider;

  public ServiceFactory(
      InterestsModule interestsModule,
      Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    // These asserts run only when the JVM has assertions enabled with -ea; otherwise a null
    // argument is stored silently and fails later inside get.
    assert interestsModule != null;
    this.interestsModule = interestsModule;
    assert connectionsRepositoryProvider != null;
    this.connectionsRepositoryProvider = connectionsRepositoryProvider;
  }

  @Override
  public InterestsPresenter get() {
    // Each call asks the provider again and calls providePresenter again, so caching, if wanted,
    // is up to whoever wraps this factory; a null presenter throws NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        interestsModule.providePresenter(connectionsRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<InterestsPresenter> create(
      InterestsModule interestsModule,
      Provider<ConnectionsRepository> connectionsRepositoryProvider) {
    return new ServiceFactory(interestsModule, connectionsRepositoryProvider);
  }
}
