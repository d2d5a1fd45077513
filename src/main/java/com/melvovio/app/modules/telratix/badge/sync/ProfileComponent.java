/*
 * Wires the objects the badge-sync screen needs. A Builder collects six modules, and build()
 * rejects any that is missing. The constructor then chains provider factories so that the
 * BeaconPresenter is built from a ConnectionsRepository and an RxPermissions instance. Every
 * provider is wrapped by DoubleCheck, so each object is created lazily on its first get() and
 * reused for the life of this component. All six modules must be set before build(); the two
 * interface methods only read from the cached providers.
 */
package com.melvovio.app.modules.telratix.badge.sync;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.telratix.loopdmodules.util.UtilProviderFactory;
import com.telratix.loopdmodules.util.ActivityModule;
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

public final class ProfileComponent implements BadgeSyncComponent {
  /**
   * These provider fields are assigned once, in initialize, and not reassigned afterwards; they
   * cannot be final because Java only allows final fields to be assigned in the constructor body
   * or an initializer, not in a helper method.
   */
  private Provider<UserApiService> userApiProvider;

  private Provider<RxPermissions> rxPermissionsProvider;

  private Provider<LoadingDialogHelper> loadingDialogHelperProvider;

  private Provider<ConnectionsRepository> connectionsRepositoryProvider;

  private Provider<BeaconPresenter> beaconPresenterProvider;

  private Provider<AttendeeDataSource> attendeeDataSourceProvider;

  private Provider<RealmManager> realmManagerProvider;

  /**
   * The assert only runs when the JVM has assertions enabled; the real guard on the modules is in
   * Builder.build, which is the only caller of this constructor.
   */
  private ProfileComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Order matters here: each factory captures the provider fields passed to it at the moment
    // create() runs. The three providers feeding connectionsRepositoryProvider must therefore be
    // assigned first, or that factory would receive null references.
    this.userApiProvider =
        DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));

    this.realmManagerProvider =
        DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));

    this.attendeeDataSourceProvider =
        DoubleCheck.provider(SettingsFactory.create(builder.dbModule));

    // The same NetworkModule instance given to UserApiServiceFactory is passed again here,
    // together with the three cached providers assigned just above.
    this.connectionsRepositoryProvider =
        DoubleCheck.provider(
            UserServiceFactory.create(
                builder.networkModule,
                userApiProvider,
                realmManagerProvider,
                attendeeDataSourceProvider));

    this.rxPermissionsProvider =
        DoubleCheck.provider(UtilProviderFactory.create(builder.activityModule));

    // Depends on connectionsRepositoryProvider and rxPermissionsProvider, so it must be created
    // after both. The first get() on it resolves the whole chain, from the API service and realm
    // manager up to the presenter.
    this.beaconPresenterProvider =
        DoubleCheck.provider(
            ProfileRepositoryFactory.create(
                builder.beaconModule, connectionsRepositoryProvider, rxPermissionsProvider));

    // Takes no other provider, so its position in this sequence does not affect the others.
    this.loadingDialogHelperProvider =
        DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
  }

  @Override
  public BeaconPresenter getPresenter() {
    // Repeated calls return the same BeaconPresenter because the provider is a DoubleCheck; only
    // the first call builds it and its dependencies.
    return beaconPresenterProvider.get();
  }

  @Override
  public LoadingDialogHelper getModuleComponent() {
    return loadingDialogHelperProvider.get();
  }

  /**
   * Setters may be called in any order, and calling one setter twice keeps the later value.
   */
  public static final class Builder {
    private NetworkModule networkModule;

    private RealmModule realmModule;

    private LoadingDialogModule loadingDialogModule;

    private BeaconModule beaconModule;

    private ActivityModule activityModule;

    private DbModule dbModule;

    private Builder() {}

    /**
     * Checks the modules in a fixed order and reports only the first missing one. For example,
     * with only networkModule and realmModule set, it throws IllegalStateException with the
     * message "com.melvovio.app.modules.telratix.attendees.DbModule must be set".
     */
    public BadgeSyncComponent build() {
      if (networkModule == null) {
        throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
      }
      if (realmModule == null) {
        throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
      }
      if (dbModule == null) {
        throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
      }
      if (activityModule == null) {
        throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
      }
      if (beaconModule == null) {
        throw new IllegalStateException(BeaconModule.class.getCanonicalName() + " must be set");
      }
      if (loadingDialogModule == null) {
        throw new IllegalStateException(
            LoadingDialogModule.class.getCanonicalName() + " must be set");
      }
      return new ProfileComponent(this);
    }

    /**
     * A null argument fails here with a NullPointerException from checkNotNull, before build is
     * reached; each setter below behaves the same way.
     */
    public Builder beaconModule(BeaconModule beaconModule) {
      this.beaconModule = Preconditions.checkNotNull(beaconModule);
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
