/*
 * Wires an AttendeeComponent from three modules. The Builder collects NetworkModule, RealmModule
 * and DbModule, build checks that all three are set, and initialize chains their factories into
 * memoized providers. The repository provider depends on the other three, so it is created after
 * them. getAttendeeRepository returns that single cached ConnectionsRepository.
 */
package com.melvovio.app.modules.telratix.attendees;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.melvovio.app.modules.telratix.api.UserApiService;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserComponentImpl implements AttendeeComponent {
    private Provider<ConnectionsRepository> userService;
    private Provider<UserApiService> userApiService;
    private Provider<RealmManager> realmCache;
    private Provider<AttendeeDataSource> settingsProvider;

    private UserComponentImpl(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters: userApiService, realmCache and settingsProvider must be assigned before
     * userService, because UserServiceFactory keeps the provider references it is given, and a
     * field read too early would still be null.
     */
    private void initialize(final Builder builder) {

        this.userApiService = DoubleCheck.provider(UserApiServiceFactory.create(builder.apiModule));

        this.realmCache = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));

        this.settingsProvider = DoubleCheck.provider(SettingsFactory.create(builder.cacheModule));

        // DoubleCheck caches the first result, so every getAttendeeRepository call on one
        // component returns the same repository, and its three inputs, also wrapped, are each
        // built once.
        this.userService =
            DoubleCheck.provider(
                UserServiceFactory.create(builder.apiModule, userApiService, realmCache, settingsProvider));

    }

    @Override
    public ConnectionsRepository getAttendeeRepository() {
        return userService.get();
    }

    public static final class Builder {
        private NetworkModule apiModule;
        private RealmModule realmModule;
        private DbModule cacheModule;

        private Builder() {
        }

        /**
         * A missing module throws IllegalStateException naming its class, checked in the order
         * network, realm, db. The setters already reject null, so only a setter that was never
         * called reaches these checks.
         */
        public AttendeeComponent build() {
            if (apiModule == null) {
                throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
            }
            if (realmModule == null) {
                throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
            }
            if (cacheModule == null) {
                throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
            }
            return new UserComponentImpl(this);
        }

        public Builder setApiModule(NetworkModule apiModule) {
            this.apiModule = Preconditions.checkNotNull(apiModule);
            return this;
        }

        public Builder setRealmModule(RealmModule realmModule) {
            this.realmModule = Preconditions.checkNotNull(realmModule);
            return this;
        }

        public Builder setCacheModule(DbModule cacheModule) {
            this.cacheModule = Preconditions.checkNotNull(cacheModule);
            return this;
        }
    }
}
