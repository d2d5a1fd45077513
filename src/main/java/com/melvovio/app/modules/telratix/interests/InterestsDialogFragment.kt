/*
 * A fading dialog that shows a list of interest labels as tags. newInstance puts the list into the
 * fragment arguments, onCreate reads it back, and onCreateView inflates the layout, tints it and
 * fills a FlowLayout with one inflated tag view per label. The close button dismisses the dialog.
 * As an AnalyticsLogger, it reports messages as a crouton over its own root view and vibrates the
 * device.
 */
package com.melvovio.app.modules.telratix.interests

import android.os.Bundle
import android.support.v4.R.id.icon
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.view.FadeDialogFragment
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.tracking.events.AnalyticsLogger
import com.melvovio.app.utils.ThemeColors
import org.apmem.tools.layouts.FlowLayout

class InterestsDialogFragment : FadeDialogFragment(), AnalyticsLogger {

    companion object {
        const val TAG = "InterestsDialogFragment"
        private var argInterests: String = "ARG_INTERESTS"

        /**
         * The list goes into the arguments Bundle rather than a field, so onCreate can read it
         * back through arguments under the same key.
         */
        fun newInstance(interests: ArrayList<String>): InterestsDialogFragment {
            val fragment = InterestsDialogFragment()
            val args = Bundle()
            args.putStringArrayList(argInterests, interests)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var rootView: View
    private var interests: ArrayList<String>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there are no arguments or no list under the key, interests stays null and
        // setupInterests adds no tags.
        arguments?.let { interests = it.getStringArrayList(argInterests) }
    }

    /**
     * The order matters: applyTheme and setupInterests both call findViewById on rootView, so
     * rootView must be assigned first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_interests, container, false)
        applyTheme()
        setupInterests()

        return rootView
    }

    fun applyTheme() {
        ViewColorizer.applyBackgroundToIds(rootView, ThemeColors.getColor("buttonBackgroundColor"), icon)
    }

    private fun setupInterests() {
        setupCloseButton()

        interests?.let {
            populateTags(it)
        }
    }

    private fun setupCloseButton() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            dismiss()
        }
    }

    private fun populateTags(labels: ArrayList<String>) {
        // Clearing first means a second call replaces the tags instead of adding to them; for
        // example, the labels ["Music", "Golf"] leave exactly two tags, in that order.
        rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).removeAllViews()

        labels.map {
            createTagView(it)
        }.forEach {
            rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).addView(it)
        }
    }
    /**
     * Returns null when the fragment has no context, because the safe-call chain stops before
     * inflating.
     */
    private fun createTagView(label: String): View? {
        return context?.inflate(R.layout.telratix_interest_item_large)?.apply {
            findViewById<TextView>(R.id.interestText).text = label
            ViewColorizer.applyThemeToIds("DARK", this, R.id.interestText)
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity or context. rootView is
     * lateinit, so onCreateView must have run first, and the inflated root has to be a ViewGroup
     * for the cast to succeed.
     */
    override fun logEvent(message: String?, trackerName: Int?, vararg strParams: Any?) {
        val act = activity ?: return
        val ctx = context ?: return
        AppUtils.showCrouton(act, message, trackerName, rootView as ViewGroup, *strParams)
        AppUtils.vibrate(ctx)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
