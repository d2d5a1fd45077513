/*
 * Shows a sort-choice dialog with four option rows. Each row pushes one SortKey into a subject the
 * caller supplies, then closes the dialog. The subject must be set through newInstance before the
 * view is created. onCreateView checks for it, inflates the layout, then wires the close button,
 * the title and the option rows. logEvent shows a message over the dialog's root view and
 * vibrates.
 */
package com.melvovio.app.modules.telratix.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.view.FadeDialogFragment
import com.telratix.loopdmodules.view.LetterSpacingTextView
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.contacts.ContactsFragment.SortKey
import com.melvovio.app.modules.telratix.tracking.events.AnalyticsLogger
import rx.subjects.Subject

class ContactsSortingDialogFragment: FadeDialogFragment(), AnalyticsLogger {

    private var viewCache: HashMap<*, *>? = null
    /**
     * Reading this lateinit before it is assigned throws, which is why onCreateView checks
     * isInitialized before anything else.
     */
    private lateinit var onSortKeyChangedSubject: Subject<SortKey, SortKey>

    companion object Factory {
        @JvmField
        val TAG = "ContactsSortingDialogFragment"

        fun newInstance(onSortKeyChangedSubject: Subject<SortKey, SortKey>): ContactsSortingDialogFragment {
            val dialog = ContactsSortingDialogFragment()
            // Create instances only through newInstance, because this is the only place the
            // subject is set. A dialog the system recreates has none, so it closes itself.
            dialog.onSortKeyChangedSubject = onSortKeyChangedSubject
            return dialog
        }
    }

    /**
     * Assigned in onCreateView, and initViews and logEvent read it. Calling either before the view
     * exists throws.
     */
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!::onSortKeyChangedSubject.isInitialized) dismiss()
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_contacts_sorting, container, false)
        // Must run after the inflate, because each setup step looks up its views inside rootView.
        initViews()
        return rootView
    }

    private fun initViews() {
        setupCloseButton()
        setupTitle()
        setupSortButtons()
    }

    private fun setupCloseButton() {
        with (rootView.findViewById(R.id.closeButton) as ImageView) {
            setOnClickListener {
                this@ContactsSortingDialogFragment.dismiss()
            }
        }
    }

    private fun setupTitle() {
        with (rootView.findViewById(R.id.title) as LetterSpacingTextView) {
            setSpacing(10f)
            // context is null when the fragment is detached, which leaves the title text null.
            text = this@ContactsSortingDialogFragment.context?.getString(R.string.sort_by)
        }
    }

    private fun setupSortButtons() {
        (rootView.findViewById(R.id.nameButtonLayout) as LinearLayout).setOnClickListener {
            // onNext reaches the subscribers before dismiss runs, so the chosen key is delivered
            // even though the dialog then closes.
            onSortKeyChangedSubject.onNext(SortKey.NAME)
            this@ContactsSortingDialogFragment.dismiss()
        }
        (rootView.findViewById(R.id.dateButtonLayout) as LinearLayout).setOnClickListener {
            onSortKeyChangedSubject.onNext(SortKey.DATE)
            this@ContactsSortingDialogFragment.dismiss()
        }
        (rootView.findViewById(R.id.companyButtonLayout) as LinearLayout).setOnClickListener {
            onSortKeyChangedSubject.onNext(SortKey.COMPANY)
            this@ContactsSortingDialogFragment.dismiss()
        }
        (rootView.findViewById(R.id.titleButtonLayout) as LinearLayout).setOnClickListener {
            onSortKeyChangedSubject.onNext(SortKey.TITLE)
            this@ContactsSortingDialogFragment.dismiss()
        }
    }

    override fun logEvent(name: String?, duration: Int?, vararg strParams: Any?) {
        // The crouton is anchored to this dialog's root view, cast to ViewGroup. name, duration
        // and the spread arguments pass through unchanged.
        AppUtils.showCrouton(activity, name, duration, rootView as ViewGroup, *strParams)
        AppUtils.vibrate(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    fun clearCache() {
        // A null cache is skipped, so this can run any number of times.
        viewCache?.clear()
    }
}
