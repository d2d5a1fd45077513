/*
 * Dagger factory that hands out the RealmManager built by the given module. It asks the module
 * again on every get() and throws a NullPointerException with the given message if the module
 * returns null.
 */
package com.telratix.loopdmodules.realm;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RealmProviderFactory implements Factory<RealmManager> {
  private final RealmModule module;

  public RealmProviderFactory(RealmModule module) {
    assert module != null;
    this.module = module;
  }

  @Override public RealmManager get() {
    return Preconditions.checkNotNull(module.provideRealmManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RealmManager> create(RealmModule module) {
    return new RealmProviderFactory(module);
  }
}
