/*
 * Builds a StatusPresenter by asking StatusModule for one and passing it the repository taken from
 * the supplied provider. The component wraps this factory in a caching provider, so the module
 * method normally runs once per component.
 */
package com.melvovio.app.modules.telratix.status.di;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory providing StatusPresenter through StatusModule
 */
public final class RepositoryFactory implements Factory {

    private final StatusModule module;
    private final Provider<ConnectionsRepository> provider;

    @Override
    public Object get() {
        return provideRepository();
    }

    public RepositoryFactory(StatusModule module, Provider<ConnectionsRepository> provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public StatusPresenter provideRepository() {
        // Takes a repository on every call and turns a null presenter from the module into a
        // NullPointerException that carries this message.
        return Preconditions.checkNotNull(module.providePresenter(provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<StatusPresenter> create(StatusModule module, Provider<ConnectionsRepository> repository) {
        return new RepositoryFactory(module, repository);
    }
}
