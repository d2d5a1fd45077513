package com.melvovio.app.modules.telratix.nodetext

import com.hannesdorfmann.mosby3.mvp.MvpView

interface NodeDetailView : MvpView {
    fun showNode(nodeId: Long)
    fun showTitle(title: String)

    /**
     * Shown when there are no records or the first summary is null or empty.
     */
    fun showEmpty()
    fun showContent()
}
