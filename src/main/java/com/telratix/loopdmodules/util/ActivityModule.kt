/*
 * Builds an RxPermissions instance bound to the activity given at construction, marked
 * singleton-scoped.
 */
package com.telratix.loopdmodules.util

import android.app.Activity
import com.tbruyelle.rxpermissions.RxPermissions
import javax.inject.Singleton

class ActivityModule(private val activity: Activity) {

    @Singleton
    fun provideNavigator(): RxPermissions = RxPermissions(activity)

}
