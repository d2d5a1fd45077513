/*
 * Shows one contact's status text on a card and wires its presenter through Dagger. newInstance
 * stores the contact id in the fragment arguments. onCreate reads the id back and builds the
 * component before the base fragment calls createPresenter. onCreateView keeps the inflated root,
 * and onViewCreated themes it and asks the presenter to load. The presenter then drives the show
 * and hide callbacks, and each of them reaches its view through that stored root.
 */
package com.melvovio.app.modules.telratix.statuscard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.ThemeColors
import com.melvovio.app.utils.locale.Localization
import kotlinx.android.synthetic.main.loopd_fragment_status_card.view.*

/**
 * Fragment for displaying a contact's status card
 */
class StatusCardFragment : MvpFragment<StatusCardView, StatusCardPresenter>(), StatusCardView {

    // Set in onCreateView; applyTheme and every view callback reach child views through it, so
    // they depend on inflation having already happened.
    private lateinit var rootView: View
    // Built in initInjection and read by createPresenter, so injection has to finish before the
    // presenter is requested.
    private lateinit var statusCardComponent: StatusCardComponent
    // Stays null when no context was available during injection.
    private var injector: LoadingDialogHelper? = null

    companion object {

        /**
         * Bundle key shared by newInstance for writing and onCreate for reading the contact id.
         */
        private const val argContactIdKey = "ARG_CONTACT_ID"
        const val TAG = "StatusCardFragment"

        /**
         * Create a new instance of StatusCardFragment for the given contact.
         */
        fun newInstance(contactId: Long): StatusCardFragment {
            val f = StatusCardFragment()

            // Supply the contact id as an argument.
            val args = Bundle()
            // For newInstance(42), 42 is stored under this key and later becomes the contact id of
            // StatusCardModule and the presenter.
            args.putLong(argContactIdKey, contactId)
            f.arguments = args

            return f
        }

    }

    override fun createPresenter(): StatusCardPresenter {
        return getStatusPresenter()
    }

    // Builds the graph only when a context is attached, because the network, Realm and database
    // modules each take it. The contact id goes into StatusCardModule, so the provided presenter
    // is bound to that contact.
    private fun initInjection(contactId: Long) {
        context?.let {
            statusCardComponent = DaggerSessionComponent.builder()
                .loadingDialogModule(LoadingDialogModule(this))
                .statusCardModule(StatusCardModule(contactId))
                .networkModule(NetworkModule(it))
                .realmModule(RealmModule(it))
                .dbModule(DbModule(it))
                .build()
            injector = statusCardComponent.getFragmentComponent()
        }
    }

    fun getStatusPresenter() = statusCardComponent.getPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {

        // Falls back to id 0 when the fragment was created without arguments.
        var statusCardId = 0L
        arguments?.let {
            statusCardId = it.getLong(argContactIdKey)
        }
        // Runs before super.onCreate so the component exists when the base class requests the
        // presenter.
        initInjection(statusCardId)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // attachToRoot is false because the returned view is added to the container by the
        // fragment manager, not here.
        rootView = inflater.inflate(R.layout.telratix_fragment_status_card, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyTheme()
        // The presenter shows the loading view first, then ends with either the status text or the
        // placeholder.
        presenter.loadStatus()
    }

    fun applyTheme() {

        // Applies the DARK theme to each listed view id found under rootView.
        ViewColorizer.applyThemeToIds(
            "DARK",
            rootView,
            android.support.v4.R.id.title,
            R.id.line,
            R.id.statusText,
            R.id.noStatusHint,
            R.id.noDataButton,
            R.id.loadingView
        )

        // The card background and icon get the color stored under the buttonBackgroundColor theme
        // key.
        ViewColorizer.applyBackgroundToIds(rootView, ThemeColors.getColor("buttonBackgroundColor"),
            R.id.cardBackground,
            R.id.cardIcon
        )

    }

    override fun showStatus(status: String) {
        rootView.statusText.text = status
    }

    override fun showNoStatus(firstName: String) {
        context?.let {
            // The placeholder text comes only from localization; nothing changes if the fragment
            // has no context.
            rootView.noStatusHint.text = Localization.getLocalizedValue(it, "contact_statuscard_placeholder")
            rootView.noStatusHint.show()
        }
    }

    override fun hideNoStatus() = rootView.noStatusHint.gone()

    // Called by the presenter before the status request, with hideLoading following either a
    // result or an error.
    override fun showLoading() = rootView.loadingView.show()
    override fun hideLoading() = rootView.loadingView.gone()

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
