/*
 * Builds two Realm configurations, registers one as the process-wide default and keeps the other
 * for user data that can be opened or wiped. init must run before deleteUserDb, because that
 * method reads userConfig through !!.
 */
package com.telratix.loopdmodules.realm

import android.content.Context

import io.realm.Realm
import io.realm.RealmConfiguration

import timber.log.Timber

/**
 * Holds the default and user Realm configurations.
 */
class RealmManager(private val appContext: Context) {
    private var defaultConfig: RealmConfiguration? = null
    private var userConfig: RealmConfiguration? = null

    fun init() {
        Timber.d("initDb")
        val applicationContext = appContext.applicationContext
        defaultConfig = createDefaultConfig(applicationContext)
        userConfig = createUserConfig()

        // Only the default file is reachable through Realm.getDefaultInstance, while user data is
        // reached through getUserRealm.
        Realm.setDefaultConfiguration(defaultConfig)
    }

    private fun createDefaultConfig(context: Context): RealmConfiguration {
        Timber.d("initDefaultDb")
        val config = RealmConfiguration.Builder()
                .name("telratix.realm")
                .deleteRealmIfMigrationNeeded()
                .build()

        return config
    }

    private fun createUserConfig(): RealmConfiguration {
        Timber.d("initUserDb")
        val config = RealmConfiguration.Builder()
                .name("loopduser.realm")
                .deleteRealmIfMigrationNeeded()
                .build()

        return config
    }

    fun deleteUserDb() {
        deleteDb(userConfig!!)
    }

    private fun deleteDb(config: RealmConfiguration) {
        Timber.d("deleteDb: ${config.realmFileName}")
        val realm = Realm.getInstance(config)
        // deleteAll empties every table but keeps the file, and the instance opened here is closed
        // right after.
        realm.executeTransaction(TransactionWrapper(Realm::deleteAll))
        realm.close()
    }

    fun getUserRealm(): Realm {
        // The caller owns the returned instance and must close it.
        return Realm.getInstance(userConfig)
    }
}
