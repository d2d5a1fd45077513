/*
 * Supplies one AttendeeDataSource, built from the module's context, for ConnectionsRepository to
 * use.
 */
package com.melvovio.app.modules.telratix.attendees

import android.content.Context
import javax.inject.Singleton

class DbModule(private val context: Context) {

    @Singleton
    fun provideAttendeeDataSource(): AttendeeDataSource {
        return AttendeeDataSource(context)
    }
}
