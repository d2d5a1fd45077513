/*
 * Exposes the nearby-attendees presenter and the loading dialog helper as singleton-scoped
 * accessors.
 */
package com.melvovio.app.modules.telratix.beacon

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper

import javax.inject.Singleton

@Singleton
interface DiscoverComponent {
    fun presenter(): NearbyAttendeesPresenter
    fun loadingDialogHelper(): LoadingDialogHelper

}
