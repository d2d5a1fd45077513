/*
 * Supplies a singleton-scoped LoadingDialogHelper bound to the Fragment given to this module.
 */
package com.melvovio.app.modules.telratix.session

import android.support.v4.app.Fragment

import javax.inject.Singleton

class LoadingDialogModule(private val fragment: Fragment) {
    @Singleton
    fun provideLoadingDialogHelper(): LoadingDialogHelper {
        return LoadingDialogHelper(fragment)
    }

}
