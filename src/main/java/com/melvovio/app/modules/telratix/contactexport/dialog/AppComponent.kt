/*
 * Interface marked with the javax.inject Singleton annotation that exposes a
 * ContactsExportPresenter and a LoadingDialogHelper.
 */
package com.melvovio.app.modules.telratix.contactexport.dialog

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface ContactsExportComponent {
    fun sessionManager(): ContactsExportPresenter
    fun repository(): LoadingDialogHelper
}
