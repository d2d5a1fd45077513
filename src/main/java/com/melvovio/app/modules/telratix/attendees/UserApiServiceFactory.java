/*
 * Exposes NetworkModule's UserApiService method as a Dagger Factory; get forwards to provide,
 * which invokes the module on every call and throws NullPointerException if it returns null.
 */
package com.melvovio.app.modules.telratix.attendees;

import com.melvovio.app.modules.telratix.api.UserApiService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserApiServiceFactory implements Factory<UserApiService> {
    private final NetworkModule module;

    public UserApiServiceFactory(NetworkModule module) {
        // The assert only runs with assertions enabled; without them a null module is stored and
        // fails later, on the first provide call.
        assert module != null;
        this.module = module;
    }

    @Override
    public UserApiService get() {
        return provide();
    }

    public UserApiService provide() {
        return Preconditions.checkNotNull(
            module.provideUserApiService(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<UserApiService> create(NetworkModule module) {
        return new UserApiServiceFactory(module);
    }
}
