/*
 * Adapts DbModule to Dagger's Factory interface so a component can obtain an AttendeeDataSource;
 * get delegates to provide, which asks the module and rejects a null result.
 */
package com.melvovio.app.modules.telratix.attendees;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SettingsFactory implements Factory<AttendeeDataSource> {
    private final DbModule module;

    public SettingsFactory(DbModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public AttendeeDataSource get() {
        return provide();
    }

    /**
     * Nothing is cached here: each call asks the module again, which is why the components wrap
     * this factory in DoubleCheck to share one instance.
     */
    public AttendeeDataSource provide() {
        return Preconditions.checkNotNull(
            module.provideAttendeeDataSource(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AttendeeDataSource> create(DbModule module) {
        return new SettingsFactory(module);
    }
}
