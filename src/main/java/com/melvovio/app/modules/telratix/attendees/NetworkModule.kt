/*
 * Builds the HTTP client and the Retrofit UserApiService, and constructs ConnectionsRepository
 * from its injected parts, with each provider marked as a singleton. The OkHttp client is passed
 * to Retrofit, and the resulting service is handed to the repository together with the Realm
 * manager and the attendee source.
 */
package com.melvovio.app.modules.telratix.attendees

import android.content.Context
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.telratix.loopdmodules.realm.RealmManager
import com.melvovio.app.modules.telratix.api.UserApiService
import com.melvovio.app.utils.ApiUrls
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class NetworkModule(private val context: Context) {

    @Singleton
    fun provideUserApiService(): UserApiService {
        val logger = HttpLoggingInterceptor()
        // Level NONE makes this interceptor log nothing; raising the level turns request logging
        // on.
        logger.setLevel(HttpLoggingInterceptor.Level.NONE)

        // Connections give up after 15 seconds and reads after 20. The Stetho interceptor is added
        // at network level, after the logger in the chain.
        val userClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(logger)
            .addNetworkInterceptor(StethoInterceptor())
            .build()

        // The stripped URL is not used; Retrofit takes the root URL below.
        ApiUrls.getBaseApiUrl(context).replace("gateway/call/1.5/", "")
        // Gson parses response bodies, and the RxJava adapter lets service methods return the
        // Single values that the repository chains.
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiUrls.getApiRootUrl(context))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(userClient)
            .build()
        return retrofit.create(UserApiService::class.java)
    }

    @Singleton
    fun provideRepository(
        userApiService: UserApiService,
        realmHandler: RealmManager,
        tcDbService: AttendeeDataSource
    ): ConnectionsRepository {
        // The repository is given this module's context, which it uses for login state and
        // preferences.
        return ConnectionsRepository(context, userApiService, realmHandler, tcDbService)
    }
}
