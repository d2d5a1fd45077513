/*
 * Lets the presenter ask the status screen to show loading.
 */
package com.melvovio.app.modules.telratix.status.di

import com.hannesdorfmann.mosby3.mvp.MvpView

interface StatusView : MvpView {

    fun showLoading()
}
