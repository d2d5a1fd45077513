/*
 * Dagger component contract handing callers the status card presenter and an optional
 * loading-dialog helper.
 */
package com.melvovio.app.modules.telratix.statuscard

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface StatusCardComponent{
    fun getPresenter(): StatusCardPresenter
    fun getFragmentComponent(): LoadingDialogHelper?
}
