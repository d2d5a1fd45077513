/*
 * Supplies a DiscoverNearbyPresenter by calling BeaconModule.providePresenter with a repository
 * and an RxPermissions taken from the given providers.
 */
package com.melvovio.app.modules.telratix.beacon.presenter;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SessionFactory implements Factory<DiscoverNearbyPresenter> {
    private final BeaconModule module;
    private final Provider<ConnectionsRepository> repositoryProvider;
    private final Provider<com.tbruyelle.rxpermissions.RxPermissions> rxPermissionsProvider;

    public SessionFactory(BeaconModule module,
            Provider<ConnectionsRepository> repositoryProvider,
            Provider<com.tbruyelle.rxpermissions.RxPermissions> rxPermissionsProvider) {
        assert module != null;
        this.module = module;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert rxPermissionsProvider != null;
        this.rxPermissionsProvider = rxPermissionsProvider;
    }

    /**
     * No caching happens here: every call gets the repository first, then RxPermissions, and calls
     * the module again. Reuse comes only from the DoubleCheck wrapper in SessionComponent. A null
     * result from the module raises NullPointerException with the message below.
     */
    @Override public DiscoverNearbyPresenter get() {
        return Preconditions.checkNotNull(module.providePresenter(repositoryProvider.get(), rxPermissionsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * SessionComponent uses this static entry point, which matches the public constructor.
     */
    public static Factory<DiscoverNearbyPresenter> create(BeaconModule module,
            Provider<ConnectionsRepository> repositoryProvider,
            Provider<com.tbruyelle.rxpermissions.RxPermissions> rxPermissionsProvider) {
        return new SessionFactory(module,repositoryProvider,rxPermissionsProvider);
    }
}
