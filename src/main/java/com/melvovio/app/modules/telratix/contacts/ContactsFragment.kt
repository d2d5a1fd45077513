/*
 * Shows the user's contacts in a two-column grid and hands every user action to a Mosby MVP
 * presenter, which calls back through the AttendeeListView methods to fill the list, set the
 * header count, toggle the empty state and show loading. The presenter and a dialog helper come
 * from a dependency component that is built in onCreate before super.onCreate. onCreateView must
 * then set rootView before onViewCreated wires the views and starts loading. A sliding-up
 * discovery panel with a blur overlay is expanded and collapsed from several places, and expanding
 * it asks the presenter for location permission. Sort choices and discovery completion arrive
 * through Rx subjects, whose view-bound subscriptions are cleared in onDestroyView.
 */
package com.melvovio.app.modules.telratix.contacts

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.DebouncedClickListener
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.show
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.launcher.Login
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.beacon.presenter.DiscoverPanelFragment
import com.melvovio.app.modules.telratix.contactexport.dialog.ExportContactsDialogFragment
import com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment
import com.melvovio.app.modules.telratix.contacts.requests.ContactRequestsFragment
import com.melvovio.app.modules.telratix.contact.ContactsAdapter
import com.melvovio.app.modules.telratix.contact.mapper.ContactItem
import com.melvovio.app.modules.telratix.session.ActionBarController
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.FormNavigator
import com.melvovio.app.utils.AnalyticsTracker
import com.melvovio.app.utils.ThemeColors
import com.melvovio.app.utils.ViewStyler
import com.melvovio.app.utils.LoginChecker
import com.melvovio.app.utils.locale.Localization
import com.melvovio.app.views.SearchMenu

import eightbitlab.com.blurview.BlurView

import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Implements AttendeeListView so the presenter can drive this screen, and gets its presenter from
 * createPresenter.
 */
class ContactsFragment : MvpFragment<AttendeeListView, ContactSearchPresenter>(), AttendeeListView {

    /**
     * Assigned only in initComponent, and only when both context and activity are non-null;
     * otherwise any later use throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentUtil: LoadingDialogHelper
    private lateinit var rootView: View
    /**
     * Stays null until setupContactList runs, so presenter callbacks that reach it through ?. do
     * nothing before the view is set up.
     */
    private var adapter: ContactsAdapter? = null
    private lateinit var contactsComponent: AttendeeComponent

    /**
     * Given to the sorting dialog; each SortKey it emits is forwarded to presenter.setSortKey on
     * the main thread.
     */
    private val onSortKeyChangedSubject = rx.subjects.PublishSubject.create<SortKey>()
    /**
     * Given to DiscoverPanelFragment; an emission collapses the discovery panel through
     * requestPermission.
     */
    private val discoverPanelCompletedSubject = rx.subjects.PublishSubject.create<Void>()
    /**
     * Holds the subscriptions tied to the current view; clear() unsubscribes them but leaves the
     * composite usable for the next view.
     */
    private val viewSubscriptions = rx.subscriptions.CompositeSubscription()

    /**
     * Depends on contactsComponent, so it works only after initComponent has run in onCreate.
     */
    override fun createPresenter(): ContactSearchPresenter {
        return getContactsModel()
    }

    /**
     * Builds the component from context- and activity-bound modules, and also registers this
     * fragment with LoadingDialogModule.
     */
    private fun initComponent() {
        context?.let { context ->
            activity?.let { activity ->
                contactsComponent = ProfileComponent.builder()
                        .attendeeModule(AttendeeModule())
                        .loadingDialogModule(LoadingDialogModule(this))
                        .networkModule(NetworkModule(context))
                        .realmModule(RealmModule(context))
                        .dbModule(DbModule(context))
                        .activityModule(ActivityModule(activity))
                        .build()
                // The component's appComponent() supplies the helper used for the loading
                // indicator and for showing dialogs.
                fragmentUtil = contactsComponent.appComponent()
            }
        }
    }

    fun getContactsModel(): ContactSearchPresenter {
        return contactsComponent.attendeePresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so contactsComponent is set before the MVP base class can
        // call createPresenter.
        initComponent()
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu would never be called, and neither the export item
        // nor the search would appear.
        setHasOptionsMenu(true)

        // Pans the window instead of resizing it when the soft keyboard opens, for example while
        // typing a search.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = R.layout.telratix_fragment_contacts
        // Every later view lookup goes through rootView, so any method that touches views must run
        // after this assignment.
        rootView = inflater.inflate(layout, container, false) as ViewGroup
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds the item with id 1 and order 11, both taken from the companion, under a localized
        // title.
        menu.add(0, getExportMenuId(), getMenuOrder(), Localization.getLocalizedValue(context, "export_contcts_title"))
        val item = menu.findItem(getExportMenuId())
        // The icon is tinted with the theme button color only while a context is available.
        context?.let { context ->
            val buttonBackgroundColor = ThemeColors.getThemeColor("buttonBackgroundColor")
            item.icon = ViewStyler.tintDrawable(ContextCompat.getDrawable(context, R.drawable.ic_export), buttonBackgroundColor)
        }

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        item.setOnMenuItemClickListener(object : android.view.MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: android.view.MenuItem): Boolean {
                // Opens the export dialog through showSortDialog, which first collapses an open
                // discovery panel; returning true marks the click as handled.
                showSortDialog()
                return true
            }
        })

        // Every text change sends the full current query to the presenter, so the list filters as
        // the user types; submit does nothing.
        SearchMenu(context, object : SearchMenu.SearchListener {
            override fun onTextChanged(s: CharSequence, i: Int) {
                getPresenterOf(this@ContactsFragment).setSearchText(s.toString())
            }

            override fun onSubmit(query: String) {
            }
        }).setupSearchMenu(menu, inflater)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views are wired before checkAccessAndLoad, so the presenter's callbacks find the
        // adapter and layouts ready.
        applyTheme()
        initPage()
        presenter.checkAccessAndLoad()
    }

    private fun applyTheme() {
        ViewColorizer.applyThemeToIds("LIGHT", rootView,
                R.id.noDataIcon, R.id.noDataHint, R.id.noDataButton)

        ViewColorizer.applyColorToIds(rootView,
                ThemeColors.getThemeColor("buttonBackgroundColor"),
                R.id.sortButton)

        // The discover buttons get a white tint over the theme button color.
        ViewColorizer.applyColorToIds(rootView, Color.WHITE, R.id.discoverButton, R.id.dragedDiscoverButton)
        ViewColorizer.applyBackgroundToIds(rootView, ThemeColors.getThemeColor("buttonBackgroundColor"),
                R.id.discoverButton, R.id.dragedDiscoverButton)

        ViewColorizer.applyColorToIds(rootView, Color.WHITE, R.id.discoverInfoButton)
        ViewColorizer.applyBackgroundToIds(rootView, ThemeColors.getThemeColor("buttonBackgroundColor"), R.id.discoverInfoButton)

        setBottomOverlayColor(Color.WHITE)
    }

    /**
     * Clearing the alpha byte keeps the RGB at full transparency; white 0xFFFFFFFF becomes
     * 0x00FFFFFF. With BOTTOM_TOP the overlay is opaque at the bottom and fades out upward.
     */
    fun setBottomOverlayColor(color: Int) {
        val pixel = color and 0x00ffffff
        val gradient = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(color, pixel))
        rootView.findViewById<ImageView>(R.id.bottomOverlay).setImageDrawable(gradient)
    }



    /**
     * Needs an AppCompatActivity: the cast fails for any other activity, and requireNotNull throws
     * if it has no support action bar.
     */
    private fun initPage() {
        activity?.let { activity ->
            context?.let { context ->
                val actionBar = (activity as AppCompatActivity).supportActionBar
                ActionBarController(context, requireNotNull(actionBar)).restoreState(arguments)

                // setupContactList must run first because it creates the adapter that the list
                // callbacks use.
                setupContactList()
                setupSwipeRefresh()
                setupPlaceholder()
                setupSortButton()
                setupDiscoverPanel()
                setupDiscoverInfoButton()
            }
        }
    }

    private fun setupDiscoverInfoButton() {
        // Debounced to 300 ms; hides the info block and expands the panel through showRetry.
        rootView.findViewById<ImageView>(R.id.discoverInfoButton).setOnClickListener(object : DebouncedClickListener(300) {
            override fun onDebouncedClick(v: View) {
                gone(rootView.findViewById(R.id.contactsDiscoverInfo))
                showRetry()
            }
        })
    }

    private fun setupContactList() {
        context?.let { context ->
            adapter = ContactsAdapter(context)
            // Events are observed on the main thread because the handlers navigate or call the
            // presenter.
            adapter!!
                    .onClick()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<Any?> {
                        override fun call(item: Any?) {
                            // A non-ContactItem emission throws ClassCastException; a contact
                            // without an id is ignored.
                            item as ContactItem
                            item.contactId?.let { openContactProfile(it) }
                        }
                    })

            adapter!!
                    .onDelete()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<Any?> {
                        override fun call(item: Any?) {
                            item as ContactItem
                            // Unlike the click handler, this one assumes contactId is set and
                            // throws NullPointerException if it is null.
                            getPresenterOf(this@ContactsFragment).toggleInterest(item.contactId!!)
                        }
                    })

            adapter!!
                    .onRequestsClick()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<Any?> {
                        override fun call(t: Any?) {
                            openContactRequests()
                        }
                    })
            val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = adapter

            val gridLayoutManager = GridLayoutManager(context, getSpanCount())
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Headers take the full row (2 spans) and contacts take one span, so contacts sit
                // two per row; a null adapter or any other view type throws.
                override fun getSpanSize(position: Int): Int {
                    val spanSize: Int
                    when(getAdapter(this@ContactsFragment)?.getItemViewType(position)) {
                        ContactsAdapter.TYPE_HEADER -> spanSize = getSpanCount()
                        ContactsAdapter.TYPE_CONTACT -> spanSize = 1
                        else -> throw RuntimeException("Unexpected view type")
                    }
                    return spanSize
                }
            }
            recyclerView.layoutManager = gridLayoutManager
        }
    }

    private fun setupSwipeRefresh() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.request_sent_panel_color, R.color.in_contact_panel_color)
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is stopped later by the presenter through stopRefreshing.
                presenter.loadContacts(false)
            }

        })
    }

    private fun setupPlaceholder() {

    }

    private fun setupSortButton() {
        rootView.findViewById<ImageView>(R.id.sortButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onSortKeyChanged()
            }

        })
        // Added to viewSubscriptions so it ends with the view; the subject is a field and can be
        // subscribed again when the view is recreated.
        viewSubscriptions.add(onSortKeyChangedSubject
                .asObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Any?> {
                    override fun call(t: Any?) {
                        // Emissions are cast to SortKey before they reach the presenter.
                        getPresenterOf(this@ContactsFragment).setSortKey(t as SortKey)
                    }
                }))
    }

    private fun setupDiscoverPanel() {
        activity?.let { activity ->
            activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

            // Blurs the content of rootView behind the panel layout, using the window's decor
            // background as the backdrop, with radius 3.
            rootView.findViewById<BlurView>(R.id.discoverLayout)
                    .setupWith(rootView as ViewGroup)
                    .windowBackground(activity.window.decorView.background)
                    .blurRadius(3f)

            rootView.findViewById<ImageView>(R.id.discoverButton).setOnClickListener(object : DebouncedClickListener(300) {
                override fun onDebouncedClick(v: View) {
                    // Expands the panel unless it is already expanded.
                    showRetry()
                }
            })

            viewSubscriptions.add(discoverPanelCompletedSubject
                    .asObservable()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<Any?> {
                        override fun call(t: Any?) {
                            requestPermission()
                        }
                    }))


            rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).addPanelSlideListener(object : SlidingUpPanelLayout.SimplePanelSlideListener() {
                override fun onPanelSlide(panel: View, slideOffset: Float) {
                    // Over the first 15% of the slide the blur fades in along a 0.3 power curve,
                    // so it rises fast; at offset 0.075 the ratio is 0.5 and the alpha is about
                    // 0.81. Past 0.15 it is fully opaque.
                    if (slideOffset <= 0.15) {
                        rootView.findViewById<BlurView>(R.id.discoverLayout).alpha = Math.pow(slideOffset / 0.15, 0.3).toFloat()

                    } else {
                        rootView.findViewById<BlurView>(R.id.discoverLayout).alpha = 1f
                    }
                    // The two buttons cross-fade; at offset 0.25 the dragged button shows at 0.25
                    // and the docked one at 0.75.
                    rootView.findViewById<ImageView>(R.id.dragedDiscoverButton).alpha = slideOffset
                    rootView.findViewById<ImageView>(R.id.discoverButton).alpha = 1 - slideOffset
                }

                override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                    when(newState) {
                        SlidingUpPanelLayout.PanelState.EXPANDED -> {
                            // Making the blur layer clickable lets it consume touches while
                            // expanded, so they don't reach the list underneath.
                            rootView.findViewById<BlurView>(R.id.discoverLayout).setClickable(true)
                            presenter.requestLocationPermission()
                        }
                        SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                            rootView.findViewById<BlurView>(R.id.discoverLayout).setClickable(false)
                            // Removes the discovery fragment by tag once the panel closes.
                            // commitAllowingStateLoss avoids an exception when the state is
                            // already saved; other panel states are ignored.
                            if (isAdded) {
                                val supportFragmentManager = activity.supportFragmentManager
                                val findFragmentByTag = supportFragmentManager.findFragmentByTag(DiscoverPanelFragment.TAG)
                                if (findFragmentByTag != null) {
                                    supportFragmentManager.beginTransaction()
                                            .remove(findFragmentByTag)
                                            .commitAllowingStateLoss()
                                }
                            }
                        }
                        else -> {}
                    }
                }
            })
        }
    }

    /**
     * Swaps in a fresh DiscoverPanelFragment under its TAG, which is how the collapse handler
     * later finds and removes it.
     */
    override fun startNearbySearch() {
        if (isAdded) {
            activity?.let { activity ->
                val supportFragmentManager = activity.supportFragmentManager
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.discoverContainer, DiscoverPanelFragment.newInstance(discoverPanelCompletedSubject), DiscoverPanelFragment.TAG)
                        .commitAllowingStateLoss()

            }
        }
    }

    override fun stopRefreshing() {
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * Shows both the panel layout and the no-data layout.
     */
    override fun showEmptyView() {
        show(rootView.findViewById(R.id.slidingLayout))
        show(rootView.findViewById(R.id.noDataLayout))
    }

    /**
     * Besides the no-data layout it also hides the discover info block.
     */
    override fun hideEmptyView() {
        gone(rootView.findViewById(R.id.contactsDiscoverInfo))
        show(rootView.findViewById(R.id.slidingLayout))
        gone(rootView.findViewById(R.id.noDataLayout))
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    override fun showContacts(data: List<ContactItem>) {
        adapter?.items = data
        adapter?.notifyDataSetChanged()
    }

    /**
     * A positive count leaves the empty state; zero or less leaves the current visibility
     * unchanged. In every case the header count is updated.
     */
    override fun showMessageCount(count: Int) {
        if (count > 0) {
            hideEmptyView()
        }
        adapter?.headerCount = count
        adapter?.notifyDataSetChanged()
    }

    /**
     * Expands the panel only when isBluetoothEnabled reports it is not already expanded.
     */
    override fun showRetry() {
        if (!isBluetoothEnabled()) {
            rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        }
    }

    /**
     * Collapses the panel only when it is expanded. onPause, the sort dialog and the export dialog
     * call it so the panel is closed first.
     */
    override fun requestPermission() {
        if (isBluetoothEnabled()) {
            rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
    }

    /**
     * True exactly when the sliding layout exists and its state is EXPANDED; the result depends on
     * the panel state alone.
     */
    override fun isBluetoothEnabled(): Boolean {
        val slidingUpPanelLayout = rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        return slidingUpPanelLayout != null && slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED
    }

    override fun showPermissionDenied() {
        // Without the location permission there is nothing to discover, so the panel closes.
        requestPermission()
    }

    /**
     * Must be called while attached, because a null context makes the non-null cast throw. True if
     * either the GPS or the network provider is on.
     */
    override fun isLocationEnabled(): Boolean {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Opens the system location settings screen so the user can turn location on.
     */
    override fun showEnableLocationDialog() {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * Navigates with a profile intent for the given contact id and the profile page title.
     */
    fun openContactProfile(contactId: Long) {
        activity?.let { activity ->
            FormNavigator.navigateToClassName(activity,
                    ContactProfileFragment.newIntent(contactId),
                    FormNavigator.PAGE_CONTACT_PROFILE,
                    getString(R.string.page_title_contact_profile))
        }
    }

    fun openContactRequests() {
        activity?.let { activity ->
            FormNavigator.navigateToClassName(activity,
                    ContactRequestsFragment.newIntent(),
                    FormNavigator.PAGE_CONTACT_REQUESTS,
                    getString(R.string.page_title_contact_requests))
        }
    }

    /**
     * Collapses the panel, then shows the sorting dialog wired to onSortKeyChangedSubject.
     */
    fun onSortKeyChanged() {
        requestPermission()
        fragmentUtil.showDialog(
                ContactsSortingDialogFragment.newInstance(onSortKeyChangedSubject),
                ContactsSortingDialogFragment.TAG)
    }

    /**
     * Hides the keyboard and shows the export dialog after 100 ms, or after 300 ms when the panel
     * was expanded and is being collapsed, which gives the collapse more time. Handler() binds to
     * the calling thread's looper, the main thread for a menu click.
     */
    fun showSortDialog() {
        AppUtils.hideKeyboard(view)

        var delay = 100L
        if (isBluetoothEnabled()) {
            delay = 300
            requestPermission()
        }

        Handler().postDelayed(object : Runnable {
            override fun run() {
                getFragmentUtil(this@ContactsFragment).showDialog(
                        ExportContactsDialogFragment.newInstance(),
                        ExportContactsDialogFragment.TAG)
            }
        }, delay)
    }

    override fun isScanning() = AppUtils.isNetworkAvailable(context)

    /**
     * Disables pull-to-refresh while the loading indicator shows, so a pull can't start a second
     * load.
     */
    override fun showLoading() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        fragmentUtil.showLoading()
    }

    override fun hideLoading() {
        fragmentUtil.hideLoading()
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
    }

    override fun showToast(message: String?, duration: Int?, code: Int, vararg strParams: Any?) {
        AppUtils.showToast(context, message, duration, code, *strParams)
    }

    /**
     * For result code 415 with no data, rebuilds a result carrying eventid and linktomodule from
     * the arguments, passes 415 to the activity and finishes it. A 415 with data does nothing. Any
     * other result, including the return from Login, finishes the activity if the user is still
     * not logged in.
     */
    override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        super.onActivityResult(i, i2, intent)
        if (i2 == 415) {
            if (isAdded && intent == null) {
                val intent = Intent()
                arguments?.let { arguments ->
                    intent.putExtra("eventid", arguments.getString("eventid"))
                    // A missing launcherid still concatenates, giving "/launcherId:null".
                    intent.putExtra("linktomodule", "/launcherId:" + arguments.getString("launcherid"))
                }
                activity?.setResult(415, intent)
                activity?.finish()
            }
        } else {
            if (activity != null && !LoginChecker.isLoggedIn(activity)) {
                activity!!.finish()
            }
        }
    }

    /**
     * Launched with request code 0; what happens after it returns is decided in onActivityResult.
     */
    override fun showLoginRequired() {
        val intent = Intent(activity, Login::class.java)
        intent.putExtra("homebutton", true)
        intent.putExtra("restart", true)
        startActivityForResult(intent, 0)
    }

    override fun onPause() {
        // Collapses the panel before pausing, so the screen comes back with it closed.
        requestPermission()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Tracks the page view on each resume, passing the launcherid argument or null.
        arguments?.let { arguments ->
            AnalyticsTracker.trackPage(AnalyticsTracker.launcherKey, arguments.getString("launcherid", null))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the sort and discovery subscriptions so they no longer reach the destroyed view.
        viewSubscriptions.clear()
        clearViewCache()
    }

    private var viewCache: HashMap<Any, Any?>? = null
    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * The values the sorting dialog emits through onSortKeyChangedSubject.
     */
    enum class SortKey {
        DATE, NAME, COMPANY, TITLE
    }

    /**
     * Gives anonymous listeners access to the fragment's state, and holds the fixed menu order 11,
     * span count 2 and export menu id 1.
     */
    companion object {
        fun getPresenterOf(fragment: ContactsFragment): ContactSearchPresenter {
            return fragment.presenter
        }
        private val menuOrder = 11
        private val spanCount = 2
        private val exportMenuId = 1

        fun getMenuOrder() = menuOrder

        fun getRootView(fragment: ContactsFragment): View = fragment.rootView

        fun getExportMenuId() = exportMenuId

        fun getSpanCount() = spanCount

        fun getFragmentUtil(fragment: ContactsFragment) = fragment.fragmentUtil

        fun getAdapter(fragment: ContactsFragment) = fragment.adapter
    }
}
