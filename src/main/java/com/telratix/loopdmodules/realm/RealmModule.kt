/*
 * Dagger module that supplies one RealmManager per component, built from the context given to the
 * module.
 */
package com.telratix.loopdmodules.realm

import android.content.Context

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class RealmModule(private val context: Context) {
    @Provides
    @Singleton
    fun provideRealmManager(): RealmManager {
        return RealmManager(context)
    }
}
