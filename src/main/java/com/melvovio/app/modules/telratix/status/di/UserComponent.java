/*
 * Assembles the objects behind a StatusPresenter. The builder gathers the modules, the constructor
 * links them into a chain of caching providers, and getPresenter reads the final link. Network,
 * Realm and database modules feed the connections repository, which StatusModule turns into the
 * presenter. Each provider is created once, when the component is built, and keeps its first
 * result, so one component yields a single shared presenter and repository.
 */
package com.melvovio.app.modules.telratix.status.di;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.melvovio.app.modules.telratix.api.UserApiService;
import com.melvovio.app.modules.telratix.attendees.AttendeeDataSource;
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository;
import com.melvovio.app.modules.telratix.attendees.DbModule;
import com.melvovio.app.modules.telratix.attendees.NetworkModule;
import com.melvovio.app.modules.telratix.attendees.SettingsFactory;
import com.melvovio.app.modules.telratix.attendees.UserApiServiceFactory;
import com.melvovio.app.modules.telratix.attendees.UserServiceFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger component wiring StatusPresenter and its dependencies
 */
public final class UserComponent implements StatusComponent {
    private Provider<UserApiService> userApiServiceProvider;
    private Provider<StatusPresenter> presenterProvider;
    private Provider<ConnectionsRepository> connectionsRepositoryProvider;
    private Provider<AttendeeDataSource> attendeeDataSourceProvider;
    private Provider<RealmManager> realmManagerProvider;

    private UserComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The assignment order follows the dependencies: each factory stores the provider references
     * it is given, so a provider used by a later line must already be set, or null would be
     * captured. DoubleCheck makes each link compute at most once per component, on first demand.
     */
    private void initialize(Builder builder) {
        userApiServiceProvider = DoubleCheck.provider(UserApiServiceFactory.create(builder.serviceModule));
        realmManagerProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));
        attendeeDataSourceProvider = DoubleCheck.provider(SettingsFactory.create(builder.apiModule));
        // The network module serves twice, first for the API service and then here for the
        // repository, which joins the API service, the Realm manager and the attendee data source.
        connectionsRepositoryProvider = DoubleCheck.provider(UserServiceFactory.create(builder.serviceModule,
                userApiServiceProvider, realmManagerProvider, attendeeDataSourceProvider));
        presenterProvider = DoubleCheck.provider(RepositoryFactory.create(builder.helperModule,
                connectionsRepositoryProvider));
    }

    @Override
    public StatusPresenter getPresenter() {
        // The first call triggers the whole chain, and later calls return the cached presenter.
        return presenterProvider.get();
    }

    public static final class Builder {
        private NetworkModule serviceModule;
        private RealmModule realmModule;
        private StatusModule helperModule;
        private DbModule apiModule;

        private Builder() {}

        /**
         * The network, Realm and database modules are mandatory, and a missing one makes build
         * throw IllegalStateException naming its class. Only StatusModule defaults to a new
         * instance.
         */
        public StatusComponent build() {
            if (serviceModule == null) {
                throw new IllegalStateException(NetworkModule.class
                        .getCanonicalName() + " must be set");
            }
            if (realmModule == null) {
                throw new IllegalStateException(RealmModule.class.getCanonicalName()
                        + " must be set");
            }
            if (apiModule == null) {
                throw new IllegalStateException(DbModule.class
                        .getCanonicalName() + " must be set");
            }
            if (helperModule == null) {
                helperModule = new StatusModule();
            }
            return new UserComponent(this);
        }

        // Module for StatusPresenter
        public Builder helperModule(StatusModule helperModule) {
            // Null is rejected with a NullPointerException, and a repeated call overwrites the
            // earlier module.
            this.helperModule = Preconditions.checkNotNull(helperModule);
            return this;
        }

        // Module providing UserApiService and ConnectionsRepository
        public Builder serviceModule(NetworkModule serviceModule) {
            this.serviceModule = Preconditions.checkNotNull(serviceModule);
            return this;
        }

        public Builder realmModule(RealmModule realmModule) {
            this.realmModule = Preconditions.checkNotNull(realmModule);
            return this;
        }

        public Builder dbModule(DbModule apiModule) {
            this.apiModule = Preconditions.checkNotNull(apiModule);
            return this;
        }
    }
}
