/*
 * Gives subclasses a fading dialog backed by a DialogBackgroundBlur helper. onCreate must build
 * the helper first, because every later lifecycle callback uses it.
 */
package com.telratix.loopdmodules.view

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.melvovio.advanceautoparts300001064.R
import com.telratix.loopdmodules.util.DialogBackgroundBlur

open class FadeDialogFragment : DialogFragment() {

    private lateinit var helper: DialogBackgroundBlur

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = DialogBackgroundBlur(this)
        helper.applyDialogStyle()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        helper.show()
    }

    override fun onStart() {
        super.onStart()

        // getDialog() is null when the fragment is not shown as a dialog, so the window animation
        // is set only when a dialog exists.
        if (dialog != null) {
            dialog.window!!.setWindowAnimations(R.style.dialog_animation_fade)
        }
        helper.fadeIn()
    }

    override fun onDismiss(dialogInterface: DialogInterface?) {
        helper.fadeOut()
        super.onDismiss(dialogInterface)
    }

}
