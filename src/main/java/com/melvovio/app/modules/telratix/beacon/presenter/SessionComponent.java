/*
 * Builds and holds the objects behind the nearby-discovery presenter. A Builder collects six
 * modules, build() refuses to proceed until all are set, and the constructor turns them into
 * providers. Each provider is wrapped in DoubleCheck, so nothing is constructed until first
 * requested, and each object then stays cached for this component's lifetime. beaconPresenter()
 * pulls in the connections repository and RxPermissions, and the repository in turn pulls in the
 * API service, RealmManager and data source. loadingDialogHelper() uses its own module only.
 */
package com.melvovio.app.modules.telratix.beacon.presenter;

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

public final class SessionComponent implements BeaconComponent {
    /**
     * All of these are set once in initialize. Since each provider caches, repeated calls on one
     * component share instances, but separately built components do not.
     */
    private Provider<UserApiService> userApiServiceProvider;
    private Provider<RealmManager> realmManagerProvider;
    private Provider<AttendeeDataSource> dbHelperProvider;
    private Provider<ConnectionsRepository> repositoryProvider;
    private Provider<com.tbruyelle.rxpermissions.RxPermissions> rxPermissionsProvider;
    private Provider<DiscoverNearbyPresenter> presenterProvider;
    private Provider<LoadingDialogHelper> loadingDialogHelperProvider;

    private SessionComponent(Builder builder) {
        assert builder != null;
        // The builder's modules are read only during this call, so later edits to the builder
        // leave this component unchanged.
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(Builder builder) {
        userApiServiceProvider = DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));
        realmManagerProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));
        dbHelperProvider = DoubleCheck.provider(SettingsFactory.create(builder.dbModule));
        // This depends on the three providers assigned just above, whose current values are passed
        // in. Reordering would hand the factory null providers. The network module is used both
        // here and for the API service.
        repositoryProvider = DoubleCheck.provider(UserServiceFactory.create(builder.networkModule,
                userApiServiceProvider, realmManagerProvider, dbHelperProvider));
        rxPermissionsProvider = DoubleCheck.provider(UtilProviderFactory.create(builder.activityModule));
        // This must follow the repository and RxPermissions providers. On the first
        // beaconPresenter() call, SessionFactory.get fetches the repository (creating its three
        // dependencies) and then RxPermissions.
        presenterProvider = DoubleCheck.provider(SessionFactory.create(builder.beaconModule,
                repositoryProvider, rxPermissionsProvider));
        // This is unconnected to the presenter chain and needs only the loading-dialog module.
        loadingDialogHelperProvider = DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
    }

    @Override
    public DiscoverNearbyPresenter beaconPresenter() {
        // Only the first call builds anything; every later call returns the cached presenter.
        return presenterProvider.get();
    }

    @Override
    public LoadingDialogHelper loadingDialogHelper() {
        return loadingDialogHelperProvider.get();
    }

    public static final class Builder {
        private BeaconModule beaconModule;
        private LoadingDialogModule loadingDialogModule;
        private NetworkModule networkModule;
        private RealmModule realmModule;
        private DbModule dbModule;
        private ActivityModule activityModule;

        private Builder() {
        }

        /**
         * The modules are checked in the order written, and only the first missing one is
         * reported. For example, if activityModule and beaconModule are both unset, the message
         * names ActivityModule. Every successful call returns a fresh component with its own
         * caches.
         */
        public BeaconComponent build() {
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
            if (beaconModule == null) {
                throw new IllegalStateException(BeaconModule.class.getCanonicalName() + " must be set");
            }
            if (loadingDialogModule == null) {
                throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
            }
            return new SessionComponent(this);
        }

        public Builder beaconModule(BeaconModule beaconModule) {
            // Null is refused right away with NullPointerException, so a null seen in build()
            // means the setter was never called. A second call overwrites the first module.
            this.beaconModule = Preconditions.checkNotNull(beaconModule);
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
