/*
 * Builds the object graph behind the interests screen from five modules supplied through Builder.
 * Builder.build refuses to continue unless every module is set, then the constructor runs
 * initialize, which creates the providers in dependency order. Every provider is wrapped with
 * DoubleCheck, so each object is made at most once per component and then reused. Those shared
 * instances connect the pieces: the one ConnectionsRepository is built from the API service, Realm
 * manager and attendee data source, and it is handed to the presenter.
 */
package com.melvovio.app.modules.telratix.interests;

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

public final class UserComponent implements InterestsComponent {
  /**
   * All six provider fields are assigned once, in initialize, and are never reassigned after that.
   */
  private Provider<UserApiService> userApiProvider;

  private Provider<InterestsPresenter> interestsPresenterProvider;

  private Provider<ConnectionsRepository> connectionsRepository;

  private Provider<RealmManager> realmManager;

  private Provider<AttendeeDataSource> attendeeDataSource;

  private Provider<LoadingDialogHelper> loadingDialogHelper;

  private UserComponent(Builder builder) {
    // Checked only under -ea; Builder.build is the only caller and always passes itself.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // These three providers must be assigned before the repository step below reads them, or
    // UserServiceFactory.create would receive null fields.
    this.userApiProvider =
        DoubleCheck.provider(UserApiServiceFactory.create(builder.networkModule));

    this.realmManager =
        DoubleCheck.provider(RealmProviderFactory.create(builder.realmModule));

    this.attendeeDataSource =
        DoubleCheck.provider(SettingsFactory.create(builder.dbModule));

    // networkModule is read twice here: once for the API service above and once more directly for
    // the repository.
    this.connectionsRepository =
        DoubleCheck.provider(
            UserServiceFactory.create(
                builder.networkModule,
                userApiProvider,
                realmManager,
                attendeeDataSource));

    // The presenter gets the cached repository provider, so it shares the one repository instance
    // built for this component.
    this.interestsPresenterProvider =
        DoubleCheck.provider(ServiceFactory.create(builder.interestsModule, connectionsRepository));

    // Depends only on loadingDialogModule, so its position in the sequence does not matter.
    this.loadingDialogHelper =
        DoubleCheck.provider(StoreFactory.create(builder.loadingDialogModule));
  }

  @Override
  public InterestsPresenter interestsPresenter() {
    // The first call builds the whole chain: presenter, repository, API service, Realm manager and
    // data source. Each later call returns the same presenter.
    return interestsPresenterProvider.get();
  }

  @Override
  public LoadingDialogHelper userComponent() {
    return loadingDialogHelper.get();
  }

  /**
   * Setters reject null at once with NullPointerException, and they can be called in any order and
   * repeated. Unset modules are caught only in build.
   */
  public static final class Builder {
    private NetworkModule networkModule;

    private RealmModule realmModule;

    private LoadingDialogModule loadingDialogModule;

    private InterestsModule interestsModule;

    private DbModule dbModule;

    private Builder() {
    }

    /**
     * Modules are checked in a fixed order, so only the first missing one is reported. For
     * example, if only networkModule is set, the message names RealmModule. Each call creates a
     * new component with its own caches.
     */
    public InterestsComponent build() {
      if (networkModule == null) {
        throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
      }
      if (realmModule == null) {
        throw new IllegalStateException(RealmModule.class.getCanonicalName() + " must be set");
      }
      if (dbModule == null) {
        throw new IllegalStateException(DbModule.class.getCanonicalName() + " must be set");
      }
      if (interestsModule == null) {
        throw new IllegalStateException(InterestsModule.class.getCanonicalName() + " must be set");
      }
      if (loadingDialogModule == null) {
        throw new IllegalStateException(LoadingDialogModule.class.getCanonicalName() + " must be set");
      }
      return new UserComponent(this);
    }

    public Builder interestsModule(InterestsModule interestsModule) {
      this.interestsModule = Preconditions.checkNotNull(interestsModule);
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
