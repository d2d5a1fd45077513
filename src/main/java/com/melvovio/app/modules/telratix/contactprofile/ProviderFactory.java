/*
 * Adapts a ProfileModule provider method to the Factory interface, pulling its two inputs from the
 * supplied providers each time a presenter is requested.
 */
package com.melvovio.app.modules.telratix.contactprofile;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Calls module.providePresenter with fresh values from both providers on each get(). Any reuse
 * comes from the Providers.singleton wrapper in DaggerTelratixComponent.
 */
public final class ProviderFactory implements Factory<ProfilePresenter> {
    private final ProfileModule module;
    private final Provider<ConnectionsRepository> apiProvider;
    private final Provider<RxPermissions> dataProvider;

    public ProviderFactory(ProfileModule module, Provider<ConnectionsRepository> apiProvider, Provider<RxPermissions> dataProvider) {
        // These checks run only when JVM assertions are enabled.
        assert module != null;
        this.module = module;
        assert apiProvider != null;
        this.apiProvider = apiProvider;
        assert dataProvider != null;
        this.dataProvider = dataProvider;
    }

    @Override
    public ProfilePresenter get() {
        return provideInstance();
    }

    /**
     * The repository is fetched before the permissions object because Java evaluates arguments
     * left to right. A null return from providePresenter becomes a NullPointerException carrying
     * the message below.
     */
    public ProfilePresenter provideInstance() {
        return Preconditions.checkNotNull(module.providePresenter(apiProvider.get(), dataProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Creates a factory for {@link ProfilePresenter}.
     */
    public static Factory<ProfilePresenter> create(ProfileModule module, Provider<ConnectionsRepository> apiProvider, Provider<RxPermissions> dataProvider) {
        // Returns a new, unwrapped factory; a caller that wants one shared presenter must wrap it,
        // as the component does with DoubleCheck.
        return new ProviderFactory(module, apiProvider, dataProvider);
    }
}
