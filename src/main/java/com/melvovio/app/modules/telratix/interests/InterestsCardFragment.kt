/*
 * Shows a contact's interests as a themed card of tags, in a Mosby MVP fragment whose presenter
 * comes from a component built for one contact. onCreate reads the contact id from the arguments
 * and builds the component before calling super.onCreate. onViewCreated then themes the view,
 * wires clicks and asks the presenter to load. The presenter answers through showInterests,
 * showError or onInterestsLoaded, or through the ArrayList overload, which opens a dialog via the
 * loading dialog helper. Every view lookup goes through rootView, which is set in onCreateView.
 */
package com.melvovio.app.modules.telratix.interests

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.applyBackground
import com.telratix.loopdmodules.util.applyTheme
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.ThemeColors
import com.melvovio.app.utils.locale.Localization
import org.apmem.tools.layouts.FlowLayout

class InterestsCardFragment : MvpFragment<InterestsView,InterestsPresenter>(), InterestsView {

    companion object {
        val TAG = "InterestsCardFragment"
        private val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        /**
         * Gives the single key that newInstance writes the contact id under and onCreate reads it
         * back from.
         */
        fun getArgContactIdKey(): kotlin.String? {
            return ARG_CONTACT_ID
        }

        /**
         * Casts the fragment's Mosby presenter so the click listeners can reach presenter methods.
         */
        fun getPresenterOf(view: InterestsCardFragment): InterestsPresenter {
            return view.presenter as InterestsPresenter
        }

        /**
         * For example, newInstance(42) stores 42 in the arguments bundle, and onCreate later
         * passes 42 to initDependencies.
         */
        fun newInstance(contactId: Long): InterestsCardFragment {
            val fragment: InterestsCardFragment = InterestsCardFragment()
            val bundle = Bundle()
            bundle.putLong(getArgContactIdKey(), contactId)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun createPresenter(): InterestsPresenter {
        return getInterestsPresenter()
    }

    private lateinit var rootView: View
    private lateinit var interestsCardComponent: InterestsComponent
    private lateinit var fragmentUtil: LoadingDialogHelper

    fun getInterestsPresenter(): InterestsPresenter {
        return interestsCardComponent.interestsPresenter()
    }

    /**
     * Passes the contact id into InterestsModule and sets both interestsCardComponent and
     * fragmentUtil, but only when a context is available.
     */
    private fun initDependencies(contactId: Long) {
        context?.let {
            interestsCardComponent = UserComponent.builder()
                    .loadingDialogModule(
                            LoadingDialogModule(this))
                    .interestsModule(
                            InterestsModule(contactId))
                    .networkModule(NetworkModule(it))
                    .realmModule(RealmModule(it))
                    .dbModule(DbModule(it))
                    .build()

            fragmentUtil =interestsCardComponent.userComponent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stays 0 when there are no arguments; getLong also returns 0 when the key is absent.
        var contactId = 0L
        arguments?.let {
            contactId = it.getLong(getArgContactIdKey())
        }
        initDependencies(contactId)
        // Runs after initDependencies so the component exists before createPresenter reads
        // interestsCardComponent.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_interests_card, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyTheme()
        setupClickListeners()
        // Loading starts only after theming and listeners are in place, so results arrive in a
        // prepared view.
        presenter.loadInterests()
    }

    fun applyTheme() {
        applyTheme("DARK", rootView,
                android.support.v4.R.id.title,
                R.id.line,
                R.id.noInterestHint,
                R.id.noDataButton)
        rootView.applyBackground(ThemeColors.getColor("buttonBackgroundColor"),
                R.id.cardBackground,
                R.id.cardIcon)
    }

    fun setupClickListeners() {
        // The card and its tag layout both route a tap to restoreInterests on the presenter.
        rootView.setOnClickListener { getPresenterOf(this).restoreInterests() }
        rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).setOnClickListener{ getPresenterOf(this).restoreInterests() }
    }

    override fun showInterests(interestList: List<String>) {
        // Skipped when detached; otherwise it clears the old tags first, so repeated calls replace
        // the tags instead of appending to them.
        context?.let { context->
            rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).removeAllViews()
            interestList.map { it -> createInterestTag(context,it) }.forEach { rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).addView(it) }
        }
    }

    /**
     * Inflates a fresh item layout for each interest and themes its text like the card.
     */
    private fun createInterestTag(context: Context, it: String): View{
        val layout = context.inflate(R.layout.telratix_interest_item_medium)
        layout.findViewById<TextView>(R.id.interestText).setText(it)
        applyTheme("DARK", layout, R.id.interestText)
        return layout
    }


    /**
     * Ignores the message in e and shows a localized placeholder in the hint view instead.
     */
    override fun showError(e: String?) {
        context?.let {
            rootView.findViewById<TextView>(R.id.noInterestHint).text = Localization.getLocalizedValue(it, "contact_interestscard_placeholder")
            rootView.findViewById<TextView>(R.id.noInterestHint).show()
        }
    }
    override fun onInterestsLoaded() {
        // Hides the placeholder once data has loaded.
        rootView.findViewById<TextView>(R.id.noInterestHint).gone()
    }

    /**
     * Takes an ArrayList rather than a List and shows the interests in a dialog tagged with
     * InterestsDialogFragment.TAG, leaving the card's tags unchanged.
     */
    override fun showInterests(interests: ArrayList<String>) {
        fragmentUtil.showDialog(InterestsDialogFragment.newInstance(interests), InterestsDialogFragment.TAG)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
