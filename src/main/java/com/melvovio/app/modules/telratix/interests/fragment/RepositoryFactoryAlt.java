/*
 * Builds a TagsPresenter by asking TagsModule for one and passing it the repository taken from the
 * supplied provider. The component wraps this factory in a caching provider, so the module method
 * normally runs once per component.
 */
package com.melvovio.app.modules.telratix.interests.fragment;

import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory providing TagsPresenter through TagsModule
 */
public final class RepositoryFactoryAlt implements Factory {

    private final TagsModule module;
    private final Provider<ConnectionsRepository> provider;

    @Override
    public Object get() {
        return provideRepository();
    }

    public RepositoryFactoryAlt(TagsModule module, Provider<ConnectionsRepository> provider) {
        assert module != null;
        this.module = module;
        assert provider != null;
        this.provider = provider;
    }

    public TagsPresenter provideRepository() {
        // Takes a repository on every call and rejects a null presenter with a
        // NullPointerException that carries this message.
        return Preconditions.checkNotNull(module.provideTagsPresenter(provider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<TagsPresenter> create(TagsModule module, Provider<ConnectionsRepository> repository) {
        return new RepositoryFactoryAlt(module, repository);
    }
}
