/*
 * Assembles the contact-exchange presenter and the LoadingDialogHelper from six modules supplied
 * through the nested Builder. initialize links factories into a chain: the API service, realm
 * manager and attendee data source feed the ConnectionsRepository. That repository, together with
 * RxPermissions, feeds the ContactExchangePresenter built by DownloadBadgeContactsModule. Each
 * link is wrapped in DoubleCheck, so objects are built on first use and then shared; presenter()
 * and parentComponent() only read the cached results.
 */
package com.melvovio.app.modules.telratix.contactexchange.presenter;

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

public final class UserComponent implements ContactExchangeComponent {
  /**
   * Match these fields by their types: profileProvider holds the LoadingDialogHelper,
   * sessionProvider the ConnectionsRepository, and repositoryProvider the
   * ContactExchangePresenter.
   */
  private Provider<UserApiService> userApiProvider;

  private Provider<RxPermissions> rxPermissions;

  private Provider<LoadingDialogHelper> profileProvider;

  private Provider<ConnectionsRepository> sessionProvider;

  private Provider<ContactExchangePresenter> repositoryProvider;

  private Provider<AttendeeDataSource> attendeeDataSourceProvider;

  private Provider<RealmManager> realmProvider;

  /**
   * The assert only runs with assertions enabled; Builder.build is the only caller and has already
   * checked every module.
   */
  private UserComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Each factory captures the providers handed to it when create() runs. The providers consumed
    // further down must therefore be assigned before the lines that use them, or those factories
    // would hold null.
    this.userApiProvider =
        DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));

    this.realmProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));

    this.attendeeDataSourceProvider =
        DoubleCheck.provider(SettingsFactory.create(builder.dbModule));

    // Receives networkModule directly plus the three providers assigned above; all three must
    // already be set at this point.
    this.sessionProvider =
        DoubleCheck.provider(
            UserServiceFactory.create(
                builder.networkModule,
                userApiProvider,
                realmProvider,
                attendeeDataSourceProvider));

    this.rxPermissions = DoubleCheck.provider(UtilProviderFactory.create(builder.activityModule));

    // Built through downloadBadgeContactsModule and needs both sessionProvider and rxPermissions,
    // so it must come after both.
    this.repositoryProvider =
        DoubleCheck.provider(
            UserRepositoryFactory.create(
                builder.downloadBadgeContactsModule, sessionProvider, rxPermissions));

    // Uses only loadingDialogModule, so moving it elsewhere in this sequence would not affect the
    // other providers.
    this.profileProvider = DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
  }

  @Override
  public ContactExchangePresenter presenter() {
    // Every call returns the same presenter instance; the first call also builds the repository
    // chain behind it.
    return repositoryProvider.get();
  }

  @Override
  public LoadingDialogHelper parentComponent() {
    return profileProvider.get();
  }

  /**
   * Setters may be called in any order, and calling one setter again replaces the earlier value.
   */
  public static final class Builder {
    private NetworkModule networkModule;

    private RealmModule realmModule;

    private LoadingDialogModule loadingDialogModule;

    private DownloadBadgeContactsModule downloadBadgeContactsModule;

    private ActivityModule activityModule;

    private DbModule dbModule;

    private Builder() {}

    /**
     * Reports only the first missing module in check order. For example, with every module set
     * except downloadBadgeContactsModule and loadingDialogModule, the message names
     * com.melvovio.app.modules.telratix.contactexchange.presenter.DownloadBadgeContactsModule,
     * because it is checked before LoadingDialogModule.
     */
    public ContactExchangeComponent build() {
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
      if (downloadBadgeContactsModule == null) {
        throw new IllegalStateException(
            DownloadBadgeContactsModule.class.getCanonicalName() + " must be set");
      }
      if (loadingDialogModule == null) {
        throw new IllegalStateException(
            LoadingDialogModule.class.getCanonicalName() + " must be set");
      }
      return new UserComponent(this);
    }

    /**
     * A null argument throws NullPointerException here rather than at build; the other setters
     * behave the same way.
     */
    public Builder downloadBadgeContactsModule(
        DownloadBadgeContactsModule downloadBadgeContactsModule) {
      this.downloadBadgeContactsModule = Preconditions.checkNotNull(downloadBadgeContactsModule);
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
