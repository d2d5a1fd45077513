/*
 * Assembles a DiscoverComponent that hands out a NearbyAttendeesPresenter and a
 * LoadingDialogHelper. The Builder gathers six modules, build refuses to continue until all are
 * set, and initialize turns each module into a memoized provider. Data flows from the network,
 * Realm and DbModule providers into the ConnectionsRepository, which, together with the
 * RxPermissions provider, feeds the presenter; the loading dialog helper depends on none of them.
 * The repository chain repeats the one in the attendees package, so this component builds its own
 * repository instance rather than sharing one.
 */
package com.melvovio.app.modules.telratix.beacon;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.telratix.loopdmodules.util.ActivityModule;
import com.telratix.loopdmodules.util.UtilProviderFactory;
import com.tbruyelle.rxpermissions.RxPermissions;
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
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryComponentImpl implements DiscoverComponent {
    /**
     * Memoized per component instance: the presenter is created on the first presenter() call and
     * reused afterwards.
     */
    private Provider<NearbyAttendeesPresenter> presenterProvider;
    private Provider<RealmManager> realmManager;
    private Provider<LoadingDialogHelper> loadingDialogHelper;
    private Provider<RxPermissions> permissionHelper;
    private Provider<ConnectionsRepository> connectionsRepository;
    private Provider<UserApiService> userApiService;
    private Provider<AttendeeDataSource> attendeeDataSource;

    private RepositoryComponentImpl(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Assignment order follows dependencies: the three repository inputs first, then
     * connectionsRepository, then permissionHelper before presenterProvider. The factories keep
     * the provider references they receive, so reading a field before it is assigned would leave a
     * null inside them.
     */
    private void initialize(final Builder builder) {
        this.userApiService = DoubleCheck.provider(UserApiServiceFactory.create(builder.apiModule));

        this.realmManager = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));

        this.attendeeDataSource = DoubleCheck.provider(SettingsFactory.create(builder.cacheModule));

        this.connectionsRepository =
            DoubleCheck.provider(
                UserServiceFactory.create(
                    builder.apiModule, userApiService, realmManager, attendeeDataSource));

        this.permissionHelper = DoubleCheck.provider(UtilProviderFactory.create(builder.activityModule));

        this.presenterProvider =
            DoubleCheck.provider(SyncManagerFactory.create(builder.discoverModule, connectionsRepository, permissionHelper));

        // loadingDialogHelper depends on no other provider, so its place in this sequence is free;
        // it is still wrapped so repeated loadingDialogHelper() calls share one instance.
        this.loadingDialogHelper = DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));

    }

    @Override
    public NearbyAttendeesPresenter presenter() {
        // The first call builds the repository, and with it the API service, Realm manager and
        // data source, then the permissions helper, and only then the presenter; later calls
        // return the cached presenter.
        return presenterProvider.get();
    }

    @Override
    public LoadingDialogHelper loadingDialogHelper() {
        return loadingDialogHelper.get();
    }

    public static final class Builder {
        private NetworkModule apiModule;
        private RealmModule realmModule;
        private DbModule cacheModule;
        private ActivityModule activityModule;
        private DiscoverModule discoverModule;
        private LoadingDialogModule loadingDialogModule;

        private Builder() {
        }

        /**
         * Modules are checked in a fixed order, so when several are missing the exception names
         * the first. With only discoverModule and activityModule unset, for example, the message
         * names ActivityModule.
         */
        public DiscoverComponent build() {
            if (apiModule == null) {
                throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
            }
            if (realmModule == null) {
                throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
            }
            if (cacheModule == null) {
                throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
            }
            if (activityModule == null) {
                throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
            }
            if (discoverModule == null) {
                throw new IllegalStateException(DiscoverModule.class.getCanonicalName() + " must be set");
            }
            if (loadingDialogModule == null) {
                throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
            }
            return new RepositoryComponentImpl(this);
        }

        /**
         * Each setter rejects null at once with NullPointerException and returns the builder for
         * chaining; calling one twice keeps only the last module.
         */
        public Builder discoverModule(DiscoverModule discoverModule) {
            this.discoverModule = Preconditions.checkNotNull(discoverModule);
            return this;
        }

        public Builder loadingDialogModule(LoadingDialogModule loadingDialogModule) {
            this.loadingDialogModule = Preconditions.checkNotNull(loadingDialogModule);
            return this;
        }

        public Builder networkModule(NetworkModule apiModule) {
            this.apiModule = Preconditions.checkNotNull(apiModule);
            return this;
        }

        public Builder realmModule(RealmModule realmModule) {
            this.realmModule = Preconditions.checkNotNull(realmModule);
            return this;
        }

        public Builder dbModule(DbModule cacheModule) {
            this.cacheModule = Preconditions.checkNotNull(cacheModule);
            return this;
        }

        public Builder activityModule(ActivityModule activityModule) {
            this.activityModule = Preconditions.checkNotNull(activityModule);
            return this;
        }
    }
}
