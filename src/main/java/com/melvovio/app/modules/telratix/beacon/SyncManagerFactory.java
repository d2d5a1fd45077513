/*
 * Produces NearbyAttendeesPresenter instances through DiscoverModule's provideDiscoverPresenter,
 * feeding it a ConnectionsRepository and an RxPermissions taken from injected providers. get and
 * provide behave the same, and neither caches, so each call asks the module for a presenter unless
 * the caller wraps this factory.
 */
package com.melvovio.app.modules.telratix.beacon;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SyncManagerFactory implements Factory<NearbyAttendeesPresenter> {
    private final DiscoverModule module;
    private final Provider<ConnectionsRepository> connectionsRepositoryProvider;
    private final Provider<RxPermissions> permissionHelperProvider;

    public SyncManagerFactory(
        DiscoverModule module,
        Provider<ConnectionsRepository> connectionsRepositoryProvider,
        Provider<RxPermissions> permissionHelperProvider) {
        assert module != null;
        this.module = module;
        assert connectionsRepositoryProvider != null;
        this.connectionsRepositoryProvider = connectionsRepositoryProvider;
        assert permissionHelperProvider != null;
        this.permissionHelperProvider = permissionHelperProvider;
    }

    @Override
    public NearbyAttendeesPresenter get() {
        return provide();
    }

    /**
     * The repository is fetched before the permissions helper, so if that provider throws, the
     * permissions provider is never asked. A null presenter raises NullPointerException instead of
     * reaching the component.
     */
    public NearbyAttendeesPresenter provide() {
        return Preconditions.checkNotNull(
            module.provideDiscoverPresenter(connectionsRepositoryProvider.get(), permissionHelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NearbyAttendeesPresenter> create(
        DiscoverModule module,
        Provider<ConnectionsRepository> connectionsRepositoryProvider,
        Provider<RxPermissions> permissionHelperProvider) {
        return new SyncManagerFactory(module, connectionsRepositoryProvider, permissionHelperProvider);
    }
}
