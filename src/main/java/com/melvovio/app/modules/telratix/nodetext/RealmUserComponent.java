/*
 * Builds the object graph behind the node detail screen from five modules supplied through
 * Builder. Builder.build checks that every module is present, then initialize creates providers in
 * dependency order. Each provider is wrapped with DoubleCheck, so every object is created at most
 * once per component instance. One ConnectionsRepository, built from the API service, Realm
 * manager and attendee data source, is passed with nodeDetailModule to SessionFactory to produce
 * the NodeDetailPresenter, and the loading dialog helper is built on its own.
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

public final class RealmUserComponent implements NoteCardComponent {
  /**
   * Every provider field is set exactly once, inside initialize.
   */
  private Provider<UserApiService> userApiProvider;

  private Provider<NodeDetailPresenter> nodeDetailPresenter;

  private Provider<ConnectionsRepository> connectionsRepository;

  private Provider<RealmManager> realmManager;

  private Provider<AttendeeDataSource> attendeeDataSource;

  private Provider<LoadingDialogHelper> loadingDialogHelper;

  private RealmUserComponent(Builder builder) {
    // Enforced only when assertions are enabled; the only caller, build, always passes itself.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // The API, Realm and data source providers must exist before connectionsRepository is built
    // below; moving them after it would pass nulls.
    this.userApiProvider =
        DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));

    this.realmManager =
        DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));

    this.attendeeDataSource =
        DoubleCheck.provider(SettingsFactory.create(builder.dbModule));

    // networkModule is needed both for the API service above and again here for the repository.
    this.connectionsRepository =
        DoubleCheck.provider(
            UserServiceFactory.create(
                builder.networkModule,
                userApiProvider,
                realmManager,
                attendeeDataSource));

    // Passing the cached repository provider means the presenter and any later consumer see the
    // same repository instance.
    this.nodeDetailPresenter =
        DoubleCheck.provider(SessionFactory.create(builder.nodeDetailModule, connectionsRepository));

    // Has no dependency on the other providers, so its place in the order is free.
    this.loadingDialogHelper =
        DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
  }

  @Override
  public NodeDetailPresenter getPresenter() {
    // The first call creates the presenter and everything it depends on; each later call returns
    // that same cached presenter.
    return nodeDetailPresenter.get();
  }

  @Override
  public LoadingDialogHelper getAppComponent() {
    return loadingDialogHelper.get();
  }

  /**
   * Each setter fails fast with NullPointerException on null and returns the builder for chaining.
   * A later call to the same setter replaces the earlier module.
   */
  public static final class Builder {
    private NetworkModule networkModule;

    private RealmModule realmModule;

    private LoadingDialogModule loadingDialogModule;

    private NodeDetailModule nodeDetailModule;

    private DbModule dbModule;

    private Builder() {
    }

    /**
     * Checks run in a fixed order and stop at the first gap. For example, with networkModule and
     * realmModule set, the exception names DbModule. Repeated calls yield separate components with
     * separate caches.
     */
    public NoteCardComponent build() {
      if (networkModule == null) {
        throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
      }
      if (realmModule == null) {
        throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
      }
      if (dbModule == null) {
        throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
      }
      if (nodeDetailModule == null) {
        throw new IllegalStateException(NodeDetailModule.class.getCanonicalName() + " must be set");
      }
      if (loadingDialogModule == null) {
        throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
      }
      return new RealmUserComponent(this);
    }

    public Builder nodeDetailModule(NodeDetailModule nodeDetailModule) {
      this.nodeDetailModule = Preconditions.checkNotNull(nodeDetailModule);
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
