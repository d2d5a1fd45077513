/*
 * Wires the objects behind the contact-export dialog. The Builder collects the modules, build
 * checks that the required ones are present, and initialize turns each module into a chain of
 * providers. The network, Realm and Db modules feed the ConnectionsRepository provider, and that
 * provider plus the RxPermissions provider from ActivityModule feed the presenter provider. Every
 * provider is wrapped in DoubleCheck, so nothing is built until sessionManager or repository is
 * called. From then on, each object is made once and reused for the life of this component.
 */
package com.melvovio.app.modules.telratix.contactexport.dialog;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
import com.telratix.loopdmodules.util.ActivityModule;
import com.telratix.loopdmodules.util.UtilProviderFactory;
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

public final class SessionComponent implements ContactsExportComponent  {
  private Provider<UserApiService> userApiProvider;

  private Provider<com.tbruyelle.rxpermissions.RxPermissions> preferencesProvider;

  private Provider<LoadingDialogHelper> moduleProvider;

  private Provider<ConnectionsRepository> sessionProvider;

  private Provider<ContactsExportPresenter> repositoryProvider;

  private Provider<AttendeeDataSource> moduleProvider2;

  private Provider<RealmManager> realmProvider;

  private SessionComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Keep these assignments in order, because each factory receives providers assigned on earlier
   * lines; moving a line above its inputs would hand null providers to the factory. networkModule
   * is used twice, once for the API service and once for the repository.
   */
  private void initialize(final Builder builder) {  
    this.userApiProvider = DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));
    this.realmProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));
    this.moduleProvider2 = DoubleCheck.provider(SettingsFactory.create(builder.dbModule));
    this.sessionProvider = DoubleCheck.provider(UserServiceFactory.create(builder.networkModule, userApiProvider, realmProvider, moduleProvider2));
    this.preferencesProvider = DoubleCheck.provider(UtilProviderFactory.create(builder.activityModule));
    // appModule is never null here, because build substitutes a default when none was set.
    this.repositoryProvider = DoubleCheck.provider(RepositoryFactory.create(builder.appModule, sessionProvider, preferencesProvider));
    this.moduleProvider = DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
  }

  /**
   * Returns the cached presenter. The first call also builds the repository, API service, Realm
   * manager and settings source it depends on.
   */
  @Override
  public ContactsExportPresenter sessionManager() {
    return repositoryProvider.get();
  }

  /**
   * Uses only LoadingDialogModule and does not touch the other providers.
   */
  @Override
  public LoadingDialogHelper repository() {
    return moduleProvider.get();
  }

  public static final class Builder {
    private AppModule appModule;
    private LoadingDialogModule loadingDialogModule;
    private NetworkModule networkModule;
    private RealmModule realmModule;
    private DbModule dbModule;
    private ActivityModule activityModule;

    private Builder() {  
    }

    /**
     * The checks run in a fixed order (network, Realm, Db, activity, then loading dialog), so when
     * several modules are missing the exception names only the first. For example, if only
     * appModule was set, the message names NetworkModule.
     */
    public ContactsExportComponent build() {  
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
      // AppModule is the one optional module; when it is omitted, a no-argument instance is
      // created.
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      if (loadingDialogModule == null) {
        throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
      }
      return new SessionComponent(this);
    }

    /**
     * Each setter rejects null at once through Preconditions.checkNotNull, which throws
     * NullPointerException, and returns this so calls can be chained. Calling a setter twice keeps
     * the last value.
     */
    public Builder appModule(AppModule appModule) {  
      this.appModule = Preconditions.checkNotNull(appModule);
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
