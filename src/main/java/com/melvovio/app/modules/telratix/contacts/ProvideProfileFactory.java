package com.melvovio.app.modules.telratix.contacts;

import com.svvbndkjvnslavs.begkelgelgbkewg.ergbrbfbfbbbbfb_2;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideProfileFactory implements Factory<InterestsView> {
    private final AgendaTypes module;

    private final Provider<ConnectionsRepository> repositoryProvider;

    private final Provider<ergbrbfbfbbbbfb_2> settingsProvider;

    public ProvideProfileFactory(
            AgendaTypes module,
            Provider<ConnectionsRepository> repositoryProvider,
            Provider<ergbrbfbfbbbbfb_2> settingsProvider) {
        // These asserts only run when assertions are enabled. Otherwise null arguments pass
        // through and fail later in provideProfile.
        assert module != null;
        this.module = module;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public InterestsView get() {
        // Nothing is cached here. Each call builds a new view; single-instance behaviour comes
        // only from the DoubleCheck wrapper.
        return provideProfile();
    }

    public InterestsView provideProfile() {
        // Both providers are queried on every call. A null result throws NullPointerException with
        // this message.
        return Preconditions.checkNotNull(
                module.provideProfile(repositoryProvider.get(), settingsProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<InterestsView> create(
            AgendaTypes module,
            Provider<ConnectionsRepository> repositoryProvider,
            Provider<ergbrbfbfbbbbfb_2> settingsProvider) {
        return new ProvideProfileFactory(module, repositoryProvider, settingsProvider);
    }
}
