/*
 * Supplies an AttendeeDiscoveryPresenter by calling ProfilesModule.providePresenter with a
 * repository and an RxPermissions taken from the given providers.
 */
package com.melvovio.app.modules.telratix.attendees2;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserFactory implements Factory<AttendeeDiscoveryPresenter> {
    private final ProfilesModule module;
    private final Provider<ConnectionsRepository> repositoryProvider;
    private final Provider<com.tbruyelle.rxpermissions.RxPermissions> rxPermissionsProvider;

    public UserFactory(ProfilesModule module,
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
     * This method does no caching itself: every call fetches the repository, then RxPermissions,
     * and asks the module again. Reuse comes only from the DoubleCheck wrapper in UserComponent. A
     * null from the module becomes a NullPointerException with the message below.
     */
    @Override public AttendeeDiscoveryPresenter get() {
        return Preconditions.checkNotNull(module.providePresenter(repositoryProvider.get(), rxPermissionsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * This static entry point is what UserComponent calls, and it is the same as the public
     * constructor.
     */
    public static Factory<AttendeeDiscoveryPresenter> create(ProfilesModule module,
            Provider<ConnectionsRepository> repositoryProvider,
            Provider<com.tbruyelle.rxpermissions.RxPermissions> rxPermissionsProvider) {
        return new UserFactory(module,repositoryProvider,rxPermissionsProvider);
    }
}
