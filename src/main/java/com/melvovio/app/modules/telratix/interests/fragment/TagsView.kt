/*
 * Display states the presenter drives: loading, error, empty and cleared tags.
 */
package com.melvovio.app.modules.telratix.interests.fragment

import com.hannesdorfmann.mosby3.mvp.MvpView

interface TagsView : MvpView {
    fun showLoading()
    fun showError()
    fun showEmpty()
    fun clearTags()
}
