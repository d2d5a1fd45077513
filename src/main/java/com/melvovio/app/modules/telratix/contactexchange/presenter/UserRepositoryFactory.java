/*
 * Produces a ContactExchangePresenter on each get() by passing the current ConnectionsRepository
 * and RxPermissions to DownloadBadgeContactsModule.provideBadgeContactsPresenter. It keeps no
 * instance of its own; UserComponent wraps it in DoubleCheck so that one presenter is shared.
 * UserComponent obtains it through the static create().
 */
package com.melvovio.app.modules.telratix.contactexchange.presenter;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserRepositoryFactory implements Factory<ContactExchangePresenter> {
  private final DownloadBadgeContactsModule module;

  private final Provider<ConnectionsRepository> connectionsRepositoryProvider;

  private final Provider<RxPermissions> rxPermissionsProvider;

  public UserRepositoryFactory(
      DownloadBadgeContactsModule module,
      Provider<ConnectionsRepository> connectionsRepositoryProvider,
      Provider<RxPermissions> rxPermissionsProvider) {
    // These asserts are active only with assertions enabled. Without them, a null argument is kept
    // and fails later, inside get().
    assert module != null;
    this.module = module;
    assert connectionsRepositoryProvider != null;
    this.connectionsRepositoryProvider = connectionsRepositoryProvider;
    assert rxPermissionsProvider != null;
    this.rxPermissionsProvider = rxPermissionsProvider;
  }

  @Override
  public ContactExchangePresenter get() {
    // Both providers are queried on each call before the module runs. A null presenter from the
    // module throws NullPointerException with this message instead of being handed to callers.
    return Preconditions.checkNotNull(
        module.provideBadgeContactsPresenter(
            connectionsRepositoryProvider.get(), rxPermissionsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContactExchangePresenter> create(
      DownloadBadgeContactsModule module,
      Provider<ConnectionsRepository> connectionsRepositoryProvider,
      Provider<RxPermissions> rxPermissionsProvider) {
    return new UserRepositoryFactory(module, connectionsRepositoryProvider, rxPermissionsProvider);
  }
}
