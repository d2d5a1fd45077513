/*
 * Dagger factory that supplies the RxPermissions instance returned by the module's
 * provideNavigator() on every get(). It throws a NullPointerException with the given message when
 * that method returns null.
 */
package com.telratix.loopdmodules.util;

import com.tbruyelle.rxpermissions.RxPermissions;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UtilProviderFactory implements Factory<RxPermissions> {
  private final ActivityModule module;

  public UtilProviderFactory(ActivityModule module) {
    assert module != null;
    this.module = module;
  }

  @Override public RxPermissions get() {
    return Preconditions.checkNotNull(module.provideNavigator(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RxPermissions> create(ActivityModule module) {
    return new UtilProviderFactory(module);
  }
}
