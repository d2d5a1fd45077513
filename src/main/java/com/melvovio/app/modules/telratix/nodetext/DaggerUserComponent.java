/*
 * Builds the object graph behind NoteCardGraph: a Builder collects five module instances, build()
 * checks that each was supplied, and initialize() chains factories into providers in dependency
 * order. The network, realm and db modules feed three base providers. Those three, plus the
 * network module, feed the ConnectionsRepository provider, which in turn feeds the
 * NodeTextPresenter provider, while the LoadingDialogHelper provider rests on its own module
 * alone. Every provider is wrapped by DoubleCheck, so each object is created on first request and
 * then reused for the life of this component instance.
 */
package com.melvovio.app.modules.telratix.nodetext;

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

public final class DaggerUserComponent implements NoteCardGraph {
  private Provider<UserApiService> userApiServiceProvider;

  private Provider<RealmManager> realmManagerProvider;

  private Provider<AttendeeDataSource> attendeeDataSourceProvider;

  private Provider<ConnectionsRepository> connectionsRepositoryProvider;

  private Provider<NodeTextPresenter> nodeTextPresenterProvider;

  private Provider<LoadingDialogHelper> loadingDialogHelperProvider;

  /**
   * Only reachable through Builder.build(), which has already rejected missing modules; the assert
   * itself is checked only when the JVM runs with assertions enabled.
   */
  private DaggerUserComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.userApiServiceProvider =
        DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));

    this.realmManagerProvider = DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));

    this.attendeeDataSourceProvider = DoubleCheck.provider(SettingsFactory.create(builder.dbModule));

    this.connectionsRepositoryProvider =
        DoubleCheck.provider(
            UserServiceFactory.create(
                builder.networkModule,
                userApiServiceProvider,
      realmManagerProvider,
      attendeeDataSourceProvider
                ));

    this.nodeTextPresenterProvider =
        DoubleCheck.provider(
            ProfileFactory.create(
                builder.nodeTextModule,
                connectionsRepositoryProvider
                ));

    this.loadingDialogHelperProvider =
        DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
  }

  @Override
  public NodeTextPresenter getComponent() {
    return nodeTextPresenterProvider.get();
  }

  @Override
  public LoadingDialogHelper getAppComponent() {
    return loadingDialogHelperProvider.get();
  }

  /**
   * Holds modules by reference; each setter throws a NullPointerException at once on null, and
   * calling a setter twice keeps only the later module.
   */
  public static final class Builder {
    private NetworkModule networkModule;

    private RealmModule realmModule;

    private LoadingDialogModule loadingDialogModule;

    private NodeTextModule nodeTextModule;

    private DbModule dbModule;

    private Builder() {}

    /**
     * Modules are checked in a fixed order and only the first missing one is named, so with
     * nothing set the message names NetworkModule. Each call makes a new component with its own
     * caches, though the modules passed in are shared between them.
     */
    public NoteCardGraph build() {
      if (networkModule == null) {
        throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
      }
      if (realmModule == null) {
        throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
      }
      if (dbModule == null) {
        throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
      }
      if (nodeTextModule == null) {
        throw new IllegalStateException(NodeTextModule.class.getCanonicalName() + " must be set");
      }
      if (loadingDialogModule == null) {
        throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerUserComponent(this);
    }

    public Builder nodeTextModule(NodeTextModule nodeTextModule) {
      this.nodeTextModule = Preconditions.checkNotNull(nodeTextModule);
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
