/*
 * Interface exposing a LoadingDialogHelper and an InterestsPresenter, marked with the javax.inject
 * Singleton annotation.
 */
package com.melvovio.app.modules.telratix.interests

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface InterestsComponent {
    fun userComponent(): LoadingDialogHelper
    fun interestsPresenter(): InterestsPresenter
}
