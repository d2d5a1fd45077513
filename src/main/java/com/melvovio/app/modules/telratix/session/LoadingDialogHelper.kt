/*
 * Wraps a non-cancelable progress dialog and DialogFragment display for a single Fragment. Every
 * show, hide and dialog call is skipped unless the fragment is added.
 */
package com.melvovio.app.modules.telratix.session

import android.app.ProgressDialog
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import com.melvovio.app.utils.locale.Localization

class LoadingDialogHelper(private val fragment: Fragment) {
    private lateinit var loadingDialog: ProgressDialog

    init {
        // The dialog is built eagerly, so fragment.context must already be available when the
        // helper is constructed.
        initDialog()
    }

    private fun initDialog() {
        loadingDialog = ProgressDialog(fragment.context).apply {
            setTitle(Localization.getLocalizedValue(fragment.context, "general_alert_message_loading"))
            isIndeterminate = false
            setCancelable(false)
        }
    }

    fun showLoading() {
        if (fragment.isAdded) {
            loadingDialog.show()
        }
    }

    fun hideLoading() {
        if (fragment.isAdded) {
            loadingDialog.dismiss()
        }
    }

    /**
     * Unlike the other calls, this has no isAdded guard and simply reports the dialog's current
     * state.
     */
    fun isLoading(): Boolean {
        return loadingDialog.isShowing
    }

    fun showDialog(dialog: DialogFragment, tag: String) {
        if (fragment.isAdded) {
            fragment.activity?.let { activity ->
                val transaction = activity.supportFragmentManager.beginTransaction()
                // An existing dialog under the same tag is removed in the same transaction, so at
                // most one dialog with that tag is added by this method.
                val oldDialog = activity.supportFragmentManager.findFragmentByTag(tag)

                if (oldDialog != null) {
                    transaction.remove(oldDialog)
                }

                transaction.apply {
                    add(dialog, tag)
                    // Allowing state loss lets this commit after the activity saved its state; the
                    // added dialog may then be missing after a restore.
                    commitAllowingStateLoss()
                }
            }
        }
    }
}
