/*
 * Builds and holds the objects behind the attendee discovery screen. A Builder collects six
 * modules, build() checks that each one was set, and the constructor wires them into providers.
 * Every provider is wrapped by DoubleCheck, so each object is created lazily on its first get()
 * and then reused for the life of this component instance. providePresenter() pulls a chain: the
 * presenter needs the connections repository and RxPermissions, and the repository needs the API
 * service, the RealmManager and the data source. loadingDialogHelper() stands apart and shares no
 * objects with that chain.
 */
package com.melvovio.app.modules.telratix.attendees2;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.util.ActivityModule;
import com.telratix.loopdmodules.util.UtilProviderFactory;
import com.melvovio.app.modules.telratix.api.UserApiService;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import com.melvovio.app.modules.telratix.attendees.AttendeeDataSource;
import com.melvovio.app.modules.telratix.attendees.SettingsFactory;
import com.melvovio.app.modules.telratix.attendees.DbModule;
import com.melvovio.app.modules.telratix.attendees.NetworkModule;
import com.melvovio.app.modules.telratix.attendees.UserApiServiceFactory;
import com.melvovio.app.modules.telratix.attendees.UserServiceFactory;
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper;
import com.melvovio.app.modules.telratix.session.StoreFactory;
import com.melvovio.app.modules.telratix.session.LoadingDialogModule;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserComponent implements ProfilesComponent {
    /**
     * These are assigned once in initialize and never changed. Each holds a caching provider, so
     * two calls on one component give the same instance, while two components built separately
     * hold separate instances.
     */
    private Provider<UserApiService> userApiServiceProvider;
    private Provider<RealmManager> realmManagerProvider;
    private Provider<AttendeeDataSource> dbHelperProvider;
    private Provider<ConnectionsRepository> repositoryProvider;
    private Provider<com.tbruyelle.rxpermissions.RxPermissions> rxPermissionsProvider;
    private Provider<AttendeeDiscoveryPresenter> presenterProvider;
    private Provider<LoadingDialogHelper> loadingDialogHelperProvider;

    private UserComponent(Builder builder) {
        assert builder != null;
        // initialize reads the builder's module fields only here, so changing the builder after
        // build() has no effect on this component.
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(Builder builder) {
        userApiServiceProvider = DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));
        realmManagerProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));
        dbHelperProvider = DoubleCheck.provider(SettingsFactory.create(builder.dbModule));
        // This must come after the three providers above, because their current field values are
        // passed in; placed earlier, the factory would get null providers. The network module
        // feeds both this repository and the API service, so both use the same module instance.
        repositoryProvider = DoubleCheck.provider(UserServiceFactory.create(builder.networkModule,
                userApiServiceProvider, realmManagerProvider, dbHelperProvider));
        rxPermissionsProvider = DoubleCheck.provider(UtilProviderFactory.create(builder.activityModule));
        // This comes after the repository and RxPermissions providers it takes. The first
        // presenter request creates the repository (with its three dependencies) before
        // RxPermissions, because UserFactory.get fetches them in that order.
        presenterProvider = DoubleCheck.provider(UserFactory.create(builder.profilesModule,
                repositoryProvider, rxPermissionsProvider));
        // This has no link to the chain above and is built only from the loading-dialog module.
        loadingDialogHelperProvider = DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
    }

    @Override
    public AttendeeDiscoveryPresenter providePresenter() {
        // The first call creates the whole chain; later calls return the same cached presenter.
        return presenterProvider.get();
    }

    @Override
    public LoadingDialogHelper loadingDialogHelper() {
        return loadingDialogHelperProvider.get();
    }

    public static final class Builder {
        private ProfilesModule profilesModule;
        private LoadingDialogModule loadingDialogModule;
        private NetworkModule networkModule;
        private RealmModule realmModule;
        private DbModule dbModule;
        private ActivityModule activityModule;

        private Builder() {
        }

        /**
         * Modules are checked in a fixed order, and the IllegalStateException names only the first
         * missing one. For example, with both networkModule and dbModule unset, the message names
         * NetworkModule. Each call makes a new component with its own cached objects.
         */
        public ProfilesComponent build() {
            if (networkModule == null) {
                throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
            }
            if (realmModule == null) {
                throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
            }
            if (dbModule == null) {
                throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
            }
            if (activityModule == null) {
                throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
            }
            if (profilesModule == null) {
                throw new IllegalStateException(ProfilesModule.class.getCanonicalName() + " must be set");
            }
            if (loadingDialogModule == null) {
                throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
            }
            return new UserComponent(this);
        }

        public Builder profilesModule(ProfilesModule profilesModule) {
            // A null argument is rejected at once with NullPointerException, so build() sees null
            // only for a setter never called. Calling a setter again replaces the earlier module.
            this.profilesModule = Preconditions.checkNotNull(profilesModule);
            return this;
        }

        public Builder loadingDialogModule(LoadingDialogModule loadingDialogModule) {
            this.loadingDialogModule = Preconditions.checkNotNull(loadingDialogModule);
            return this;
        }

        public Builder networkModule(NetworkModule networkModule) {
            this.networkModule = Preconditions.checkNotNull(networkModule);
            return this;
        }

        public Builder realmModule(RealmModule realmModule) {
            this.realmModule = Preconditions.checkNotNull(realmModule);
            return this;
        }

        public Builder dbModule(DbModule dbModule) {
            this.dbModule = Preconditions.checkNotNull(dbModule);
            return this;
        }

        public Builder activityModule(ActivityModule activityModule) {
            this.activityModule = Preconditions.checkNotNull(activityModule);
            return this;
        }
    }
}
