/*
 * Builds a ContactsExportPresenter by asking AppModule.contactsExportPresenter for one, passing it
 * a ConnectionsRepository and an RxPermissions that are read from two providers at call time.
 * SessionComponent obtains this factory through create and wraps it in DoubleCheck, so get runs at
 * most once per component.
 */
package com.melvovio.app.modules.telratix.contactexport.dialog;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryFactory implements Factory {
  private final AppModule module;
  private final Provider<ConnectionsRepository> provider;
  private final Provider<com.tbruyelle.rxpermissions.RxPermissions> dependencyProvider;

  /**
   * Delegates to provideRepository, so each call builds a new presenter unless the caller caches
   * it.
   */
  @Override public Object get() {
    return provideRepository();
  }

  public RepositoryFactory(
      AppModule module,
      Provider<ConnectionsRepository> provider,
      Provider<com.tbruyelle.rxpermissions.RxPermissions> dependencyProvider) {
    assert module != null;
    this.module = module;
    assert provider != null;
    this.provider = provider;
    assert dependencyProvider != null;
    this.dependencyProvider = dependencyProvider;
  }

  /**
   * Both providers are resolved on every call. A null result from the module throws
   * NullPointerException with the given message instead of being returned.
   */
  public ContactsExportPresenter provideRepository() {
    return Preconditions.checkNotNull(
    module.contactsExportPresenter(provider.get(), dependencyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContactsExportPresenter> create(
      AppModule module,
      Provider<ConnectionsRepository> provider,
      Provider<com.tbruyelle.rxpermissions.RxPermissions> dependencyProvider) {
    return new RepositoryFactory(module, provider, dependencyProvider);
  }
}
