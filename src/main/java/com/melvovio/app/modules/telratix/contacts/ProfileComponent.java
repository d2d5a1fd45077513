/*
 * Assembles the contact-search presenter and the loading-dialog helper from six modules, wiring
 * each object's dependencies through Dagger providers. Builder collects the modules, checks that
 * the required ones are present and hands itself to the private constructor, which runs initialize
 * once. initialize creates the providers in dependency order: the user API service, realm manager
 * and attendee data source feed the connections repository, which together with RxPermissions
 * feeds the presenter. The two public accessors only read the finished providers.
 */
package com.melvovio.app.modules.telratix.contacts;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.telratix.loopdmodules.util.ActivityModule;
import com.telratix.loopdmodules.util.UtilProviderFactory;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.melvovio.app.modules.telratix.api.UserApiService;
import com.melvovio.app.modules.telratix.attendees.AttendeeDataSource;
import com.melvovio.app.modules.telratix.attendees.SettingsFactory;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import com.melvovio.app.modules.telratix.attendees.UserServiceFactory;
import com.melvovio.app.modules.telratix.attendees.DbModule;
import com.melvovio.app.modules.telratix.attendees.NetworkModule;
import com.melvovio.app.modules.telratix.attendees.UserApiServiceFactory;
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper;
import com.melvovio.app.modules.telratix.session.LoadingDialogModule;
import com.melvovio.app.modules.telratix.session.StoreFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the objects behind AttendeeComponent from six modules. Only the presenter and the
 * loading-dialog helper are exposed.
 */
public final class ProfileComponent implements AttendeeComponent {
    /**
     * Set only by initialize; each field holds a DoubleCheck-wrapped provider and stays null until
     * initialize has run.
     */
    private Provider<UserApiService> userApiServiceProvider;
    private Provider<RxPermissions> settingsProvider;
    private Provider<LoadingDialogHelper> loadingDialogHelperProvider;
    private Provider<ConnectionsRepository> connectionsRepositoryProvider;
    private Provider<ContactSearchPresenter> interestsViewProvider;
    private Provider<AttendeeDataSource> attendeeDataSourceProvider;
    private Provider<RealmManager> realmManagerProvider;

    /**
     * Reached only from Builder.build, which has already rejected missing required modules, so
     * initialize reads the builder fields without checking them.
     */
    private ProfileComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    // Every provider is wrapped so that its instance is created only once per component.
    private void initialize(Builder builder) {
        userApiServiceProvider = DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));
        realmManagerProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));
        attendeeDataSourceProvider = DoubleCheck.provider(SettingsFactory.create(builder.dbModule));
        connectionsRepositoryProvider = DoubleCheck.provider(UserServiceFactory.create(builder.networkModule,
                userApiServiceProvider, realmManagerProvider, attendeeDataSourceProvider));
        settingsProvider = DoubleCheck.provider(UtilProviderFactory.create(builder.activityModule));
        interestsViewProvider = DoubleCheck.provider(ProvideProfileFactory.create(builder.agendaTypes,
                connectionsRepositoryProvider, settingsProvider));
        loadingDialogHelperProvider = DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
    }

    @Override
    public ContactSearchPresenter attendeePresenter() {
        // Repeated calls on one component return the same presenter; a separately built component
        // gets its own.
        return interestsViewProvider.get();
    }

    @Override
    public LoadingDialogHelper appComponent() {
        return loadingDialogHelperProvider.get();
    }

    public static final class Builder {
        private NetworkModule networkModule;
        private RealmModule realmModule;
        private LoadingDialogModule loadingDialogModule;
        private AttendeeModule agendaTypes;
        private ActivityModule activityModule;
        private DbModule dbModule;

        private Builder() {}

        /**
         * Checks run in the order network, realm, db, activity, then loading dialog, and the first
         * missing one throws; for example, with only the realm module unset the message is
         * "com.telratix.loopdmodules.realm.RealmModule must be set". The default AttendeeModule is
         * assigned before the loading-dialog check, so it stays in the builder even when that
         * check fails.
         */
        public AttendeeComponent build() {
            if (networkModule == null) {
                throw new IllegalStateException(NetworkModule.class
                        .getCanonicalName() + " must be set");
            }
            if (realmModule == null) {
                throw new IllegalStateException(RealmModule.class.getCanonicalName()
                        + " must be set");
            }
            if (dbModule == null) {
                throw new IllegalStateException(DbModule.class
                        .getCanonicalName() + " must be set");
            }
            if (activityModule == null) {
                throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
            }
            // This module is the only one with a default instance.
            if (agendaTypes == null) {
                agendaTypes = new AttendeeModule();
            }
            if (loadingDialogModule == null) {
                throw new IllegalStateException(LoadingDialogModule.class
                        .getCanonicalName() + " must be set");
            }
            return new ProfileComponent(this);
        }

        /**
         * Each setter rejects null at once with a NullPointerException from
         * Preconditions.checkNotNull, instead of deferring the failure to build; calling a setter
         * again replaces the earlier module, and returning this allows chaining.
         */
        public Builder attendeeModule(AttendeeModule agendaTypes) {
            this.agendaTypes = Preconditions.checkNotNull(agendaTypes);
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
