package com.melvovio.app.modules.telratix.status.di

import javax.inject.Singleton

/**
 * Component that provides the status presenter
 */
@Singleton
interface StatusComponent {
    /**
     * Returns the presenter scoped to this component, so each component instance always hands out
     * the same presenter.
     */
    fun getPresenter(): StatusPresenter
}
