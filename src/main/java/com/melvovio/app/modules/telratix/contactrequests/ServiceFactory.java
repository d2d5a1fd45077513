/*
 * Supplies a UserContactsPresenter by passing the ConnectionsRepository from its provider to
 * ContactRequestsModule.provideContactRequestsPresenter. AppComponent obtains this factory through
 * create and caches the result with DoubleCheck.
 */
package com.melvovio.app.modules.telratix.contactrequests;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceFactory implements Factory {
  private final ContactRequestsModule module;
  private final Provider<ConnectionsRepository> provider;

  @Override public Object get() {
    return provideService();
  }

  public ServiceFactory(
      ContactRequestsModule module,
      Provider<ConnectionsRepository> provider) {
    assert module != null;
    this.module = module;
    assert provider != null;
    this.provider = provider;
  }

  /**
   * The repository provider is queried on each call. A null presenter from the module throws
   * NullPointerException with this message instead of being returned.
   */
  public UserContactsPresenter provideService() {
    return Preconditions.checkNotNull(
    module.provideContactRequestsPresenter(provider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UserContactsPresenter> create(
      ContactRequestsModule module,
      Provider<ConnectionsRepository> provider) {
    return new ServiceFactory(module, provider);
  }
}
