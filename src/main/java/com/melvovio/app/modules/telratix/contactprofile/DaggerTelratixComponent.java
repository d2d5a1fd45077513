/*
 * Builds a dependency graph that supplies a ProfilePresenter and a LoadingDialogHelper from six
 * module objects that the caller passes in. Callers obtain a Builder through builder(), set every
 * module, and call build(), which refuses to return until all six are present. The constructor
 * hands the builder to initialize, which wraps each generated factory in DoubleCheck. Each
 * dependency is therefore created lazily on its first get() and reused for the life of this
 * component. Nothing is constructed until one of the two getters is called.
 */
package com.melvovio.app.modules.telratix.contactprofile;

import com.tbruyelle.rxpermissions.RxPermissions;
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
import dagger.internal.Preconditions;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class DaggerTelratixComponent implements ProfileComponent {
    /**
     * Each provider below is assigned once in initialize and stays null until then, so no getter
     * may run before the constructor finishes.
     */
    private Provider<UserApiService> userApiServiceProvider;
    private Provider<RxPermissions> preferencesProvider;
    private Provider<LoadingDialogHelper> loadingDialogHelperProvider;
    private Provider<ConnectionsRepository> connectionsRepositoryProvider;
    private Provider<ProfilePresenter> profilePresenterProvider;
    private Provider<AttendeeDataSource> attendeeDataSourceProvider;
    private Provider<RealmManager> realmManagerProvider;

    private DaggerTelratixComponent(Builder builder) {
        // This check runs only when JVM assertions are enabled; build() is the sole caller and
        // always passes itself.
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.userApiServiceProvider = DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));
        this.realmManagerProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));
        this.attendeeDataSourceProvider = DoubleCheck.provider(SettingsFactory.create(builder.serviceModule));
        // This line reads three providers assigned just above, so moving it earlier would pass
        // nulls into the factory. The network module is passed again here, next to the user API
        // provider built from it.
        this.connectionsRepositoryProvider = DoubleCheck.provider(UserServiceFactory.create(builder.networkModule, userApiServiceProvider, realmManagerProvider, attendeeDataSourceProvider));
        this.preferencesProvider = DoubleCheck.provider(UtilProviderFactory.create(builder.utilsModule));
        // This must follow both the repository and the permissions providers it consumes; because
        // of DoubleCheck, every getProfilePresenter call shares one presenter.
        this.profilePresenterProvider = DoubleCheck.provider(ProviderFactory.create(builder.apiModule, connectionsRepositoryProvider, preferencesProvider));
        // This provider depends on none of the others, so its position in the sequence is free.
        this.loadingDialogHelperProvider = DoubleCheck.provider(StoreFactory.create(builder.cacheModule));
    }

    @Override
    public ProfilePresenter getProfilePresenter() {
        // The first call builds the repository chain (user API, realm manager, attendee data
        // source) and then the presenter; later calls return the cached instance.
        return profilePresenterProvider.get();
    }

    @Override
    public LoadingDialogHelper getAppComponent() {
        // Returns the single LoadingDialogHelper held by this component, creating it on the first
        // call.
        return loadingDialogHelperProvider.get();
    }

    /**
     * Collects the six modules. Each setter rejects null at once with a NullPointerException, and
     * calling a setter twice keeps the last value.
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

        public Builder networkModule(NetworkModule networkModule) {
            this.networkModule = Preconditions.checkNotNull(networkModule);
            return this;
        }

        public Builder realmModule(RealmModule realmModule) {
            this.realmModule = Preconditions.checkNotNull(realmModule);
            return this;
        }

        public Builder loadingDialogModule(LoadingDialogModule cacheModule) {
            this.cacheModule = Preconditions.checkNotNull(cacheModule);
            return this;
        }

        public Builder profileModule(ProfileModule apiModule) {
            this.apiModule = Preconditions.checkNotNull(apiModule);
            return this;
        }

        public Builder activityModule(ActivityModule utilsModule) {
            this.utilsModule = Preconditions.checkNotNull(utilsModule);
            return this;
        }

        public Builder dbModule(DbModule serviceModule) {
            this.serviceModule = Preconditions.checkNotNull(serviceModule);
            return this;
        }

        /**
         * The checks run in a fixed order, so when several modules are missing only the first in
         * this sequence is reported. For example, with none set, the message names NetworkModule.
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
