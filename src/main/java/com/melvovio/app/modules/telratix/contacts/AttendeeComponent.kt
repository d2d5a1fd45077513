/*
 * Exposes the loading dialog helper and the contact search presenter through singleton-scoped
 * accessors.
 */
package com.melvovio.app.modules.telratix.contacts

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface AttendeeComponent {
    fun appComponent(): LoadingDialogHelper
    fun attendeePresenter(): ContactSearchPresenter
}
