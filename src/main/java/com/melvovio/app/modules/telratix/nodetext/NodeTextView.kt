/*
 * View contract for the text presenter: show text, toast from text or a resource id with format
 * arguments, and show, hide and report loading.
 */
package com.melvovio.app.modules.telratix.nodetext

import android.widget.Toast
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.base.view.BaseView

interface NodeTextView : MvpView, BaseView {
    fun showText(text: String)

    fun showToast(text: String? = null, resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg args: Any?)
    fun hideLoading()
    fun showLoading()
    fun isLoading(): Boolean
    fun showContent()
}
