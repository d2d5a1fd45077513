/*
 * Wires the objects behind the contact-requests screen. The Builder gathers the modules, build
 * validates them, and initialize chains the module factories into DoubleCheck-wrapped providers.
 * The network, Realm and Db modules produce the ConnectionsRepository, and ServiceFactory uses
 * ContactRequestsModule to turn it into a UserContactsPresenter. LoadingDialogModule separately
 * supplies a LoadingDialogHelper. Nothing is constructed until one of the two accessors is called,
 * and each object is then reused for the life of this component.
 */
package com.melvovio.app.modules.telratix.contactrequests;

import com.telratix.loopdmodules.realm.RealmManager;
import com.telratix.loopdmodules.realm.RealmModule;
import com.telratix.loopdmodules.realm.RealmProviderFactory;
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

public final class AppComponent implements ContactRequestComponent {
  private Provider<UserApiService> userApiProvider;

  private Provider<UserContactsPresenter> serviceProvider;

  private Provider<ConnectionsRepository> sessionProvider;

  private Provider<LoadingDialogHelper> repositoryProvider;

  private Provider<AttendeeDataSource> moduleProvider;

  private Provider<RealmManager> realmProvider;

  private AppComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Keep these lines in dependency order. The repository provider needs the API, Realm and
   * settings providers to be assigned already, and the presenter provider needs the repository
   * provider.
   */
  private void initialize(final Builder builder) {  
    this.userApiProvider = DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));
    this.realmProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));
    this.moduleProvider = DoubleCheck.provider(SettingsFactory.create(builder.dbModule));
    this.sessionProvider = DoubleCheck.provider(UserServiceFactory.create(builder.networkModule, userApiProvider, realmProvider, moduleProvider));
    // contactRequestsModule is never null here, because build supplies a default.
    this.serviceProvider = DoubleCheck.provider(ServiceFactory.create(builder.contactRequestsModule, sessionProvider));
    this.repositoryProvider = DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
  }

  /**
   * The first call builds the presenter and its repository chain; later calls return that same
   * instance.
   */
  @Override
  public UserContactsPresenter contactRequestsPresenter() {
    return serviceProvider.get();
  }

  /**
   * On the first call this builds the helper from LoadingDialogModule alone, then reuses it.
   */
  @Override
  public LoadingDialogHelper loadingDialogHelper() {
    return repositoryProvider.get();
  }

  public static final class Builder {
    private NetworkModule networkModule;
    private RealmModule realmModule;
    private ContactRequestsModule contactRequestsModule;
    private LoadingDialogModule loadingDialogModule;
    private DbModule dbModule;

    private Builder() {  
    }

    /**
     * The required modules are checked in the order network, Realm, Db, then loading dialog, and
     * only the first missing one is reported. For example, if only dbModule was set, the message
     * names NetworkModule. ContactRequestsModule falls back to a no-argument instance.
     */
    public ContactRequestComponent build() {
      if (networkModule == null) {
        throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
      }
      if (realmModule == null) {
        throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
      }
      if (dbModule == null) {
        throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
      }
      if (contactRequestsModule == null) {
        this.contactRequestsModule = new ContactRequestsModule();
      }
      if (loadingDialogModule == null) {
        throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
      }
      return new AppComponent(this);
    }

    /**
     * Each setter rejects null at once with NullPointerException and returns this so calls can be
     * chained. The last value set wins.
     */
    public Builder contactRequestsModule(ContactRequestsModule contactRequestsModule) {  
      this.contactRequestsModule = Preconditions.checkNotNull(contactRequestsModule);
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
  }
}
