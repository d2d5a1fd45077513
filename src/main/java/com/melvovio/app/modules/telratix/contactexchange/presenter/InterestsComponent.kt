/*
 * Dependency-injection component that exposes the contact exchange presenter and a loading dialog
 * helper.
 */
package com.melvovio.app.modules.telratix.contactexchange.presenter

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface ContactExchangeComponent {
    fun presenter(): ContactExchangePresenter
    fun parentComponent(): LoadingDialogHelper
}
