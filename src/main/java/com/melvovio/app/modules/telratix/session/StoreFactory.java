/*
 * Wraps LoadingDialogModule as a Dagger Factory for LoadingDialogHelper, asking the module on
 * every get and failing with NullPointerException on a null return.
 */
package com.melvovio.app.modules.telratix.session;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StoreFactory implements Factory<LoadingDialogHelper> {
    private final LoadingDialogModule module;

    public StoreFactory(LoadingDialogModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public LoadingDialogHelper get() {
        return provide();
    }

    public LoadingDialogHelper provide() {
        return Preconditions.checkNotNull(
            module.provideLoadingDialogHelper(), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * create returns the Factory interface type, so a component can pass it straight into
     * DoubleCheck.provider.
     */
    public static Factory<LoadingDialogHelper> create(LoadingDialogModule module) {
        return new StoreFactory(module);
    }
}
