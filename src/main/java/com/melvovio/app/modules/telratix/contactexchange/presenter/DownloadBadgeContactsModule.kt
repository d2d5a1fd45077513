package com.melvovio.app.modules.telratix.contactexchange.presenter

import android.content.Context
import com.telratix.sdk.beacon.ContactExchangeManager
import com.svvbndkjvnslavs.begkelgelgbkewg.ergbrbfbfbbbbfb_2
import com.melvovio.app.modules.telratix.attendees.UserService
import javax.inject.Singleton

class DownloadBadgeContactsModule(private val context: Context){

    @Singleton
    fun provideBadgeContactsPresenter(userService: UserService, rxPermissions: ergbrbfbfbbbbfb_2): ContactExchangePresenter{
        // The manager receives the application context rather than the context passed to this
        // module, so it holds no reference to the hosting screen.
        return ContactExchangePresenter(userService, rxPermissions, ContactExchangeManager(context.applicationContext))
    }
}
