/*
 * Builds a ConnectionsRepository by handing NetworkModule's provideRepository the current values
 * of three injected providers: the user API service, the Realm manager and the attendee data
 * source. Each provide call pulls all three providers again, so whether instances are shared
 * depends on the providers passed in; the components wrap them in DoubleCheck.
 */
package com.melvovio.app.modules.telratix.attendees;

import com.telratix.loopdmodules.realm.RealmManager;
import com.melvovio.app.modules.telratix.api.UserApiService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserServiceFactory implements Factory<ConnectionsRepository> {
    private final NetworkModule module;
    private final Provider<UserApiService> userApiServiceProvider;
    private final Provider<RealmManager> realmManagerProvider;
    private final Provider<AttendeeDataSource> attendeeDataSourceProvider;

    public UserServiceFactory(
        NetworkModule module,
        Provider<UserApiService> userApiServiceProvider,
        Provider<RealmManager> realmManagerProvider,
        Provider<AttendeeDataSource> attendeeDataSourceProvider) {
        assert module != null;
        this.module = module;
        assert userApiServiceProvider != null;
        this.userApiServiceProvider = userApiServiceProvider;
        assert realmManagerProvider != null;
        this.realmManagerProvider = realmManagerProvider;
        assert attendeeDataSourceProvider != null;
        this.attendeeDataSourceProvider = attendeeDataSourceProvider;
    }

    @Override
    public ConnectionsRepository get() {
        return provide();
    }

    /**
     * Java evaluates the arguments left to right, so the API service is fetched first, then the
     * Realm manager, then the data source; a null repository from the module triggers a
     * NullPointerException with the message below.
     */
    public ConnectionsRepository provide() {
        return Preconditions.checkNotNull(
            module.provideRepository(userApiServiceProvider.get(), realmManagerProvider.get(), attendeeDataSourceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ConnectionsRepository> create(
        NetworkModule module,
        Provider<UserApiService> userApiServiceProvider,
        Provider<RealmManager> realmManagerProvider,
        Provider<AttendeeDataSource> attendeeDataSourceProvider) {
        return new UserServiceFactory(
            module, userApiServiceProvider, realmManagerProvider, attendeeDataSourceProvider);
    }
}
