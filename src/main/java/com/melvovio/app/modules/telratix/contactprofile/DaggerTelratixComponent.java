package com.melvovio.app.modules.telratix.contactprofile;

import com.common.preferences.Preferences;
import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.telratix.loopdmodules.util.ActivityModule;
import com.telratix.loopdmodules.util.UtilProviderFactory;
import com.melvovio.app.modules.telratix.api.UserApiService;
import com.melvovio.app.modules.telratix.attendees.AttendeeDataSource;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import com.melvovio.app.modules.telratix.attendees.DbModule;
import com.melvovio.app.modules.telratix.attendees.NetworkModule;
import com.melvovio.app.modules.telratix.attendees.SettingsFactory;
import com.melvovio.app.modules.telratix.attendees.UserApiServiceFactory;
import com.melvovio.app.modules.telratix.attendees.UserServiceFactory;
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper;
import com.melvovio.app.modules.telratix.session.LoadingDialogModule;
import com.melvovio.app.modules.telratix.session.StoreFactory;
import di.runtime.Checks;
import di.runtime.Providers;

import javax.inject.Provider;

/**
 * Component that wires the profile presenter and the loading dialog helper from six modules. Each
 * provider is wrapped in Providers.singleton within this component instance.
 */
public final class DaggerTelratixComponent implements ProfileComponent {
    private Provider<UserApiService> userApiServiceProvider;
    private Provider<Preferences> preferencesProvider;
    private Provider<LoadingDialogHelper> loadingDialogHelperProvider;
    private Provider<ConnectionsRepository> connectionsRepositoryProvider;
    private Provider<ProfilePresenter> profilePresenterProvider;
    private Provider<AttendeeDataSource> attendeeDataSourceProvider;
    private Provider<RealmManager> realmManagerProvider;

    private DaggerTelratixComponent(Builder builder) {
        // Only checked when assertions are enabled. build() already rejects unset modules.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters: a provider passed as an argument must already be assigned.
     * connectionsRepositoryProvider needs the user API, realm and attendee providers.
     * profilePresenterProvider needs connectionsRepositoryProvider and preferencesProvider. Moving
     * a line down would pass null.
     */
    private void initialize(final Builder builder) {
        this.userApiServiceProvider = Providers.singleton(UserApiServiceFactory.create(builder.networkModule));
        this.realmManagerProvider = Providers.singleton(RealmProviderFactory.create(builder.realmModule));
        this.attendeeDataSourceProvider = Providers.singleton(SettingsFactory.create(builder.serviceModule));
        this.connectionsRepositoryProvider = Providers.singleton(UserServiceFactory.create(builder.networkModule, userApiServiceProvider, realmManagerProvider, attendeeDataSourceProvider));
        this.preferencesProvider = Providers.singleton(UtilProviderFactory.create(builder.utilsModule));
        this.profilePresenterProvider = Providers.singleton(ProviderFactory.create(builder.apiModule, connectionsRepositoryProvider, preferencesProvider));
        this.loadingDialogHelperProvider = Providers.singleton(StoreFactory.create(builder.cacheModule));
    }

    @Override
    public ProfilePresenter getProfilePresenter() {
        return profilePresenterProvider.get();
    }

    @Override
    public LoadingDialogHelper getAppComponent() {
        return loadingDialogHelperProvider.get();
    }

    /**
     * All six modules are required. Setters reject null through Checks.notNull.
     */
    public static final class Builder {
        private NetworkModule networkModule;
        private RealmModule realmModule;
        private LoadingDialogModule cacheModule;
        private ProfileModule apiModule;
        private ActivityModule utilsModule;
        private DbModule serviceModule;

        private Builder() {
        }

        public Builder setNetworkModule(NetworkModule networkModule) {
            this.networkModule = Checks.notNull(networkModule);
            return this;
        }

        public Builder setRealmModule(RealmModule realmModule) {
            this.realmModule = Checks.notNull(realmModule);
            return this;
        }

        public Builder setCacheModule(LoadingDialogModule cacheModule) {
            this.cacheModule = Checks.notNull(cacheModule);
            return this;
        }

        public Builder setApiModule(ProfileModule apiModule) {
            this.apiModule = Checks.notNull(apiModule);
            return this;
        }

        public Builder setUtilsModule(ActivityModule utilsModule) {
            this.utilsModule = Checks.notNull(utilsModule);
            return this;
        }

        public Builder setServiceModule(DbModule serviceModule) {
            this.serviceModule = Checks.notNull(serviceModule);
            return this;
        }

        /**
         * Throws IllegalStateException for the first unset module, in this order: network, realm,
         * service, utils, api, cache.
         */
        public ProfileComponent build() {
            if (networkModule == null) {
                throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
            }
            if (realmModule == null) {
                throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
            }
            if (serviceModule == null) {
                throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
            }
            if (utilsModule == null) {
                throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
            }
            if (apiModule == null) {
                throw new IllegalStateException(ProfileModule.class.getCanonicalName() + " must be set");
            }
            if (cacheModule == null) {
                throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerTelratixComponent(this);
        }
    }
}
