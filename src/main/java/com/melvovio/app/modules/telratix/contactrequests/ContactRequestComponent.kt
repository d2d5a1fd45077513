/*
 * Singleton-scoped component that exposes the loading dialog helper and the contact requests
 * presenter.
 */
package com.melvovio.app.modules.telratix.contactrequests

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface ContactRequestComponent {
	fun loadingDialogHelper(): LoadingDialogHelper
	fun contactRequestsPresenter(): UserContactsPresenter
}
