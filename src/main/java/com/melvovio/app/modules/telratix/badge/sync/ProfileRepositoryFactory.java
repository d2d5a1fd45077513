/*
 * Produces a BeaconPresenter on each get() by asking the BeaconModule to build one from the
 * current ConnectionsRepository and RxPermissions. It caches nothing itself; ProfileComponent
 * wraps it in DoubleCheck to get a single shared instance. The static create() is how that
 * component obtains it.
 */
package com.melvovio.app.modules.telratix.badge.sync;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProfileRepositoryFactory implements Factory<BeaconPresenter> {
  private final BeaconModule beaconModule;

  private final Provider<ConnectionsRepository> connectionsRepositoryProvider;

  private final Provider<RxPermissions> rxPermissionsProvider;

  public ProfileRepositoryFactory(
      BeaconModule beaconModule,
      Provider<ConnectionsRepository> connectionsRepositoryProvider,
      Provider<RxPermissions> rxPermissionsProvider) {
    // These asserts take effect only with assertions enabled. Otherwise a null argument is stored
    // and only fails later, when get() calls through it.
    assert beaconModule != null;
    this.beaconModule = beaconModule;
    assert connectionsRepositoryProvider != null;
    this.connectionsRepositoryProvider = connectionsRepositoryProvider;
    assert rxPermissionsProvider != null;
    this.rxPermissionsProvider = rxPermissionsProvider;
  }

  @Override
  public BeaconPresenter get() {
    // Both dependencies are fetched on every call before provideBeaconPresenter runs. A null
    // result from the module throws NullPointerException with the given message instead of being
    // returned.
    return Preconditions.checkNotNull(
        beaconModule.provideBeaconPresenter(
            connectionsRepositoryProvider.get(), rxPermissionsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BeaconPresenter> create(
      BeaconModule beaconModule,
      Provider<ConnectionsRepository> connectionsRepositoryProvider,
      Provider<RxPermissions> rxPermissionsProvider) {
    return new ProfileRepositoryFactory(
        beaconModule, connectionsRepositoryProvider, rxPermissionsProvider);
  }
}
