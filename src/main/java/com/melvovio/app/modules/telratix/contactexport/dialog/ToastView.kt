/*
 * View contract used for contacts export. It lets a presenter hand over a file, show toasts and
 * apply batches of ContentProviderOperation, and it switches between loading, error, content and
 * offline states.
 */
package com.melvovio.app.modules.telratix.contactexport.dialog

import android.content.ContentProviderOperation
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.tracking.events.AnalyticsLogger
import java.io.File

interface ToastView : MvpView, AnalyticsLogger {

    fun showFile(file: File)
    /**
     * A caller may pass a literal message or a resource id. duration defaults to
     * Toast.LENGTH_SHORT.
     */
    fun showToast(message: String? = null, resId: Int? = null, duration: Int = android.widget.Toast.LENGTH_SHORT, vararg args: Any?)
    fun applyOperations(operations: java.util.ArrayList<ContentProviderOperation>)

    fun showLoading()
    fun showError()
    fun showContent()
    fun showOffline()

}
