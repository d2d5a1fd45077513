/*
 * Singleton-scoped component exposing the discovery presenter and the loading dialog helper.
 */
package com.melvovio.app.modules.telratix.attendees2

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface ProfilesComponent {

    fun providePresenter(): AttendeeDiscoveryPresenter
    fun loadingDialogHelper(): LoadingDialogHelper
}
