/*
 * Declares getters for a ProfilePresenter and a LoadingDialogHelper, under a singleton scope
 * annotation.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface ProfileComponent {

    fun getProfilePresenter(): ProfilePresenter

    fun getAppComponent(): LoadingDialogHelper
}
