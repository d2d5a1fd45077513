/*
 * A Mosby MVP fragment that shows discovered attendee profiles in a swipeable pager. In onCreate
 * it reads a keyword and a start position from its arguments and builds a dependency component
 * from them. That component supplies both the presenter and the loading-dialog helper. Once the
 * view exists, the pager gets an empty adapter and the presenter loads attendees. showAttendees
 * then swaps in a filled adapter, routes profile and request taps back to the presenter by
 * position, and returns to the last selected page.
 */
package com.melvovio.app.modules.telratix.attendees2

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.telratix.loopdmodules.util.AppUtils
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel
import com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment
import com.melvovio.app.modules.telratix.session.ActionBarController
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.FormNavigator
import kotlinx.android.synthetic.main.loopd_fragment_discovered_profiles.view.*

class DiscoveredProfilesFragment : MvpFragment<InterestsView, AttendeeDiscoveryPresenter>(), InterestsView {
    // Assigned only inside injectComponent when both activity and context exist; showLoading and
    // hideLoading depend on that having happened.
    private lateinit var fragmentUtil: LoadingDialogHelper

    // Reads the lateinit component, so injectComponent must already have run or this throws.
    override fun createPresenter(): AttendeeDiscoveryPresenter {
        return getProfilesPresenter()
    }

    // Last page the user selected, starting at 0 rather than at the argument value; showAttendees
    // jumps back to it after replacing the adapter.
    private var initPosition: Int = 0
    private var adapter: DiscoveredProfilesPagerAdapter?=null
    private lateinit var discoveredProfilesComponent: ProfilesComponent
    fun getProfilesPresenter(): AttendeeDiscoveryPresenter {
        return discoveredProfilesComponent.providePresenter()
    }

    // If activity or context is null, nothing is assigned and both lateinit fields stay
    // uninitialised.
    private fun injectComponent(keyword: String, initPosition: Int) {
        val hostActivity = activity
        val host = context
        if(hostActivity != null && host!=null) {
            discoveredProfilesComponent = UserComponent.builder()
                .loadingDialogModule(LoadingDialogModule(this))
                .profilesModule(ProfilesModule(keyword ,initPosition))
                .networkModule(NetworkModule(host))
                .realmModule(RealmModule(host))
                .dbModule(DbModule(host))
                .activityModule(ActivityModule(hostActivity))
                .build()
            fragmentUtil = discoveredProfilesComponent.loadingDialogHelper()
        }
    }

    companion object Companion {
        private const val keywordArgKey = "ARG_KEYWORD"
        private const val initPositionArgKey = "ARG_INIT_POSITION"
        /**
         * Stores the keyword and start position as Intent extras, under the same keys that
         * onCreate reads from the fragment arguments.
         */
        fun newIntent(keyword: String, initPosition: Int) = Intent().apply {
            val bundle = Bundle()
            bundle.putString(keywordArgKey, keyword)
            bundle.putInt(initPositionArgKey, initPosition)
            putExtras(bundle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        var keyword=""
        var initPosition = 0
        // Without arguments, the defaults are an empty keyword and position 0.
        arguments?.apply {
            keyword = getString(keywordArgKey)
            initPosition = getInt(initPositionArgKey)
        }
        // Injection comes before super.onCreate, so the component exists before the base class
        // lifecycle starts.
        injectComponent(keyword ,initPosition)
        super.onCreate(savedInstanceState)
    }

    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kept so that later callbacks can reach the pager after onCreateView returns.
        rootView = inflater.inflate(R.layout.telratix_fragment_discovered_profiles, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setupPager()
        // Runs after setupPager, so the pager and its page listener exist before any results
        // arrive.
        presenter.loadAttendees()


    }

    fun initViews() {

    }

    fun setupPager() {
        activity?.apply {
            context?.let { context ->
                val supp = requireNotNull((this as AppCompatActivity).supportActionBar)
                ActionBarController(context,supp).restoreState(arguments)
                val list: MutableList<AttendeeModel> = mutableListOf()
                // Placeholder adapter with no pages, used until showAttendees supplies data.
                adapter = DiscoveredProfilesPagerAdapter(context, list)
                rootView.pager.adapter = adapter

                rootView.pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        initPosition = position
                        val activeIndex = position
                        //if the user scrolls to the last item, we should show more
                        if (activeIndex == rootView.pager.adapter?.count?.minus(1)) {
                            presenter.onItemSelected(position)
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }

                })
            }
        }
    }

    override fun showAttendees(discoveredAttendeeItems: List<AttendeeModel>) {
        context?.let{context ->
            if (discoveredAttendeeItems.isEmpty()) return
            // A new adapter is built on every call; the page listener stays because it is attached
            // to the pager, not the adapter.
            adapter = DiscoveredProfilesPagerAdapter(context, discoveredAttendeeItems)
            rootView.pager.adapter = adapter
            adapter?.updateAttendees(discoveredAttendeeItems)
            adapter?.notifyDataSetChanged()
            adapter?.listener = object: DiscoveredProfilesPagerAdapter.OnProfileActionListener{
                override fun onGoToProfile(position: Int) {
                    presenter.openAttendeeProfile(position)
                }

                override fun onSendRequest(position: Int) {
                    presenter.sendContactRequest(position)
                }
            }
            // Reapplies the remembered page; for example, a user on page 3 stays on page 3 after a
            // reload, with no scroll animation.
            showMessage(initPosition)
        }
    }

    override fun showMessage(position: Int) {
        rootView.pager.setCurrentItem(position,false)
    }

    override fun showTimestamp(timestamp: Long) {
        // Opens the contact profile screen for the given timestamp; does nothing when the fragment
        // has no activity.
        activity?.let { FormNavigator.navigateToClassName(it, ContactProfileFragment.newIntent(timestamp), FormNavigator.DEFAULT_TAG, getString(R.string.page_title_contact_profile)) }
    }

    override fun showLoading() {
        fragmentUtil.showLoading()
    }

    override fun hideLoading() {
        fragmentUtil.hideLoading()
    }

    override fun showToast(message: String?, length: Int?, property: Int, vararg strParams: Any?) {
        // The spread operator passes the varargs through as separate arguments.
        AppUtils.showToast(context, message,length,property, * strParams)
    }
}
