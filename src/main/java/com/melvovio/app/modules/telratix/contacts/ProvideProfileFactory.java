/*
 * Adapts AttendeeModule.provideAttendeePresenter to Dagger's Factory interface. Each get pulls a
 * repository and an RxPermissions from the stored providers, passes them to the module and rejects
 * a null result; any caching comes from the wrapping provider, not from this class.
 */
package com.melvovio.app.modules.telratix.contacts;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideProfileFactory implements Factory<ContactSearchPresenter> {
    private final AttendeeModule module;

    private final Provider<ConnectionsRepository> repositoryProvider;

    private final Provider<RxPermissions> settingsProvider;

    public ProvideProfileFactory(
            AttendeeModule module,
            Provider<ConnectionsRepository> repositoryProvider,
            Provider<RxPermissions> settingsProvider) {
        // These asserts run only when assertions are enabled; otherwise a null argument is stored
        // and fails only when get is called.
        assert module != null;
        this.module = module;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public ContactSearchPresenter get() {
        return provideProfile();
    }

    /**
     * Both providers are queried on every call. A null from the module raises a
     * NullPointerException carrying the message below.
     */
    public ContactSearchPresenter provideProfile() {
        return Preconditions.checkNotNull(
                module.provideAttendeePresenter(repositoryProvider.get(), settingsProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static entry point used by ProfileComponent.initialize, which wraps the result in
     * DoubleCheck.
     */
    public static Factory<ContactSearchPresenter> create(
            AttendeeModule module,
            Provider<ConnectionsRepository> repositoryProvider,
            Provider<RxPermissions> settingsProvider) {
        return new ProvideProfileFactory(module, repositoryProvider, settingsProvider);
    }
}
