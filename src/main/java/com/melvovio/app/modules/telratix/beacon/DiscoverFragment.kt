/*
 * Shows attendees found by discovery in two horizontal lists, one of attendee cards and one of
 * avatars, whose scrolling is kept in step, plus a search bar and two pairs of toggle buttons. The
 * dependency component is built in onCreate, and the presenter comes from it. onViewCreated styles
 * and wires the views, starts discovery and asks the presenter for data after a short delay. The
 * presenter answers through the DiscoverView callbacks, which fill both adapters, set button
 * alphas, show or hide the empty texts and the loading dialog, or open a profile. A Bluetooth
 * enable request keeps a one-shot callback until onActivityResult resolves it.
 */
package com.melvovio.app.modules.telratix.beacon

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.DebouncedClickListener
import com.telratix.loopdmodules.util.MvpViewFragment
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.hide
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel
import com.melvovio.app.modules.telratix.attendees2.DiscoveredProfilesFragment
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.FormNavigator
import com.melvovio.app.utils.ThemeColors

import it.sephiroth.android.library.widget.AbsHListView
import it.sephiroth.android.library.widget.AdapterView
import it.sephiroth.android.library.widget.HListView

import kotlinx.android.synthetic.main.loopd_dialog_fragment_discover.view.*

import timber.log.Timber

class DiscoverFragment : MvpViewFragment<DiscoverView, NearbyAttendeesPresenter>(), DiscoverView {

    private lateinit var rootView: View
    private var discoveredAdapter: DiscoveredAttendeeAdapter? = null
    private var avatarAdapter: DiscoveredAvatarsAdapter? = null
    /**
     * Holds whichever list the user last touched. The scroll listeners use it to decide which list
     * drives the other.
     */
    private var discoveredUserListView: View? = null
    private lateinit var fragmentUtil: LoadingDialogHelper
    private lateinit var discoverComponent: DiscoverComponent
    /**
     * Pending result handler for the Bluetooth enable request. It is set in requestEnableBluetooth
     * and cleared after its first use in onActivityResult.
     */
    private var bluetoothCallback: ((Boolean) -> Unit)? = null

    companion object Companion {
        fun newInstance(): DiscoverFragment {
            return DiscoverFragment()
        }

        const val TAG = "DiscoverFragment"
        /**
         * Must match the check in onActivityResult so that only the Bluetooth request result
         * reaches bluetoothCallback.
         */
        private const val bluetoothRequestCode = 1
        private const val postDelayMs = 200L
    }

    /**
     * If context or activity is null, nothing is assigned, and the later lateinit reads in
     * createPresenter or the loading-dialog methods throw.
     */
    private fun initComponent() {
        context?.let { context ->
            activity?.let { activity ->
                discoverComponent = RepositoryComponentImpl.builder()
                        .loadingDialogModule(LoadingDialogModule(this@DiscoverFragment))
                        .discoverModule(DiscoverModule(context))
                        .networkModule(NetworkModule(context))
                        .realmModule(RealmModule(context))
                        .dbModule(DbModule(context))
                        .activityModule(ActivityModule(activity))
                        .build()
                fragmentUtil = discoverComponent.loadingDialogHelper()
            }
        }
    }

    /**
     * Reads the lateinit discoverComponent, so initComponent has to have run before the presenter
     * is first requested.
     */
    override fun createPresenter() = discoverComponent.presenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that the component and fragmentUtil exist before any
        // presenter creation that the base class may trigger.
        initComponent()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_discover, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyThemeColors()
        setupViews()
        presenter.startDiscovery(view.context)
        // Loading is delayed by postDelayMs, 200 ms. The isViewAttached check skips it if the view
        // was torn down within that time.
        @Suppress("DEPRECATION")
        Handler().postDelayed({ if (presenter.isViewAttached) presenter.loadData() }, postDelayMs)
    }

    private fun applyThemeColors() {
        ViewColorizer.applyColorToIds(rootView, Color.WHITE, R.id.discoverIcon)
        ViewColorizer.applyBackgroundToIds(rootView, ThemeColors.getColor("buttonBackgroundColor"), R.id.discoverIcon, R.id.distanceEventButton, R.id.distanceNearbyButton, R.id.privacyOnButton, R.id.privacyOffButton)
    }

    fun setupViews() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }
        setupDiscoveredList()
        setupAvatarList()
        setupScrollSync()
        setupSearch()
        setupPrivacyButtons()
        setupDistanceButtons()
    }

    private fun setupDiscoveredList() {
        context?.let { context ->
            discoveredAdapter = DiscoveredAttendeeAdapter(context, ArrayList())
            rootView.discoveredUserList.addHeaderView(View(context))
            rootView.discoveredUserList.addFooterView(View(context))
            rootView.discoveredUserList.setHasMoreItems(false)
            rootView.discoveredUserList.setAdapter(discoveredAdapter)

            rootView.discoveredUserList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 is the header view
                    val offset = if (position == 0) 0 else position - 1
                    // Position 1 maps to adapter item 0, and the header at position 0 is also
                    // clamped to 0. The item's lastSeenMillis is passed with its offset.
                    presenter.startDiscoveryFor(context, offset, discoveredAdapter?.getItem(offset)!!.lastSeenMillis)
                }
            })
        }
    }

    private fun setupAvatarList() {
        activity?.let { activity ->
            context?.let { context ->
                avatarAdapter = DiscoveredAvatarsAdapter(context, ArrayList())
                val width = AppUtils.getDisplayMetrics(activity).widthPixels
                // Header and footer width is half the screen minus one and a half avatars. For
                // example, 1080 px at density 3 gives 540 − 1.5 × 126 = 351 px.
                val itemWidth = (width / 2.0 - AppUtils.dpToPx(42f, context) * 1.5).toInt()

                val header = View(activity)
                header.layoutParams = AbsHListView.LayoutParams(itemWidth, 0)

                val footer = View(activity)
                footer.layoutParams = AbsHListView.LayoutParams(itemWidth, 0)

                rootView.avatarList.addHeaderView(header)
                rootView.avatarList.addFooterView(footer)

                rootView.avatarList.setAdapter(avatarAdapter)
            }
        }
    }

    private fun setupScrollSync() {
        activity?.let { activity ->
            context?.let { context ->
                rootView.discoveredUserList.setOnTouchListener { view, _ ->
                    this.discoveredUserListView = view
                    false
                }

                rootView.avatarList.setOnTouchListener { view, _ ->
                    this.discoveredUserListView = view
                    false
                }

                val width = AppUtils.getDisplayMetrics(activity).widthPixels
                // Card width is a third of the screen minus 32dp. At 1080 px and density 3, (1080
                // − 96) / 3 = 328 and itemFullWidth = 328 + 24 = 352.
                val itemWidth = (width - AppUtils.dpToPx(32f, context)) / 3
                val itemFullWidth = itemWidth + AppUtils.dpToPx(8f, context)

                val avatarWidth = AppUtils.dpToPx(42f, context)
                val itemStartOffset = (width / 2.0 - avatarWidth * 1.5).toInt()
                // Pixels of card scrolling per pixel of avatar scrolling. With the numbers above,
                // 352 / 126 ≈ 2.79. Card distances are divided by it and avatar distances
                // multiplied.
                val itemOffSetRatio = itemFullWidth / avatarWidth

                // Only the list the user touched drives the other one
                rootView.discoveredUserList.setOnScrollListener(object : AbsHListView.OnScrollListener {
                    override fun onScrollStateChanged(absHListView: AbsHListView, scrollState: Int) {
                    }

                    override fun onScroll(listView: AbsHListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                        // Only reacts when this list is the touched one. The programmatic scroll
                        // of the other list also fires its listener, and without this check the
                        // two would keep driving each other.
                        if (listView != null && listView.getChildAt(0) != null && listView == discoveredUserListView) {
                            val scrollDistance = computeOffset(listView, firstVisibleItem, 0, itemFullWidth, AppUtils.dpToPx(8f, activity).toInt())
                            val avatarListView = rootView.avatarList
                            alignList(avatarListView, itemStartOffset, 0, avatarWidth, (scrollDistance / itemOffSetRatio).toInt())
                        }
                    }
                })

                rootView.avatarList.setOnScrollListener(object : AbsHListView.OnScrollListener {
                    override fun onScrollStateChanged(absHListView: AbsHListView, scrollState: Int) {
                    }

                    override fun onScroll(listView: AbsHListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                        if (listView != null && listView.getChildAt(0) != null && listView == discoveredUserListView) {
                            val scrollDistance = computeOffset(listView, firstVisibleItem, itemStartOffset, avatarWidth, 0)
                            val discoveredUserListView = rootView.discoveredUserList
                            alignList(discoveredUserListView, 0, AppUtils.dpToPx(8f, activity).toInt(), itemFullWidth, (scrollDistance * itemOffSetRatio).toInt())
                        }
                    }
                })
            }
        }
    }

    /**
     * Turns the first child's left edge and the first visible index into a pixel distance. Index 0
     * is the header, whose left edge is used as is. For example, first = 3, left = −100, fullWidth
     * 352, padding 24 gives −100 − 704 − 0 − 24 = −828.
     */
    private fun computeOffset(listView: AbsHListView, firstVisibleItem: Int, itemStartOffset: Int, itemFullWidth: Float, itemPadding: Int): Int {
        return if (firstVisibleItem <= 0) {
            listView.getChildAt(0).left
        } else {
            listView.getChildAt(0).left - ((firstVisibleItem - 1) * itemFullWidth).toInt() - itemStartOffset - itemPadding
        }
    }

    /**
     * Converts a pixel distance into an adapter position and left offset for setSelectionFromLeft.
     * Distances below startOffset + padding keep index 0, with the distance as the left. Otherwise
     * items are peeled off one full width at a time, starting at index 1. For example, 600 with
     * start 351, padding 0, width 126 gives temp 249, then 123 at index 2, so the call is
     * setSelectionFromLeft(2, 123).
     */
    private fun alignList(listView: HListView, itemStartOffset: Int, itemPadding: Int, itemFullWidth: Float, scrollDistance: Int) {
        var selectedIndex = 0
        var selectedLeft = 0F
        if (scrollDistance >= itemStartOffset + itemPadding) {
            var temp = scrollDistance - (itemStartOffset + itemPadding)
            selectedIndex = 1
            // The walk is capped at the current child count, so large distances stop at that many
            // steps.
            for (i in 0..(listView.childCount - 1)) {
                if (temp <= 0) {
                    break
                }
                if (temp < itemFullWidth) {
                    selectedLeft = temp.toFloat()
                    break
                }
                temp -= itemFullWidth.toInt()
                selectedIndex += 1
            }
        } else {
            selectedLeft = scrollDistance.toFloat()
        }
        listView.setSelectionFromLeft(selectedIndex, selectedLeft.toInt())
    }

    private fun setupSearch() {
        rootView.findViewById<ImageView>(R.id.searchButton).setOnClickListener(object : DebouncedClickListener(300L) {
            override fun onDebouncedClick(v: View) {
                // Search clicks are dropped while the loading dialog is up. They are also
                // debounced to 300 ms.
                invokeGuarded {
                    showSearchBar()
                }
            }
        })

        rootView.findViewById<ImageView>(R.id.searchBarCloseButton).setOnClickListener(object : DebouncedClickListener(300L) {
            override fun onDebouncedClick(v: View) {
                invokeGuarded {
                    hideSearchBar()
                }
            }
        })

        rootView.searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke is sent to the presenter. Clearing the text in hideSearchBar
                // therefore also triggers a search with an empty string.
                presenter.search(s.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        rootView.searchText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppUtils.hideKeyboard(view)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    private fun setupPrivacyButtons() {
        // Starts with the privacy-off button highlighted before the presenter reports any state.
        setRefreshing(false)

        rootView.privacyOnButton.setOnClickListener {
            // The on button sends false and the off button sends true. setRefreshing later
            // reflects the resulting state.
            presenter.toggleConnection(false)
        }

        rootView.privacyOffButton.setOnClickListener {
            presenter.toggleConnection(true)
        }
    }

    private fun setupDistanceButtons() {
        rootView.distanceNearbyButton.setOnClickListener {
            // Nearby sends false and event sends true. The highlight is set by setRemoteDiscovery.
            presenter.setDiscoveryEnabled(false)
        }

        rootView.distanceEventButton.setOnClickListener {
            presenter.setDiscoveryEnabled(true)
        }
    }

    fun showSearchBar() {
        rootView.actionBar.gone()
        rootView.searchBar.show()
        val editText = rootView.searchText
        showKeyboard(editText)
    }

    fun hideSearchBar() {
        AppUtils.hideKeyboard(view)
        rootView.actionBar.show()
        rootView.searchBar.gone()
        // Runs after the bar is hidden. The text watcher still fires and pushes the empty query to
        // the presenter.
        rootView.searchText.setText("")
    }

    private fun showKeyboard(view: View) {
        // Posted so that focus and the soft keyboard are requested on a later pass of the view's
        // queue, after the visibility changes above.
        view.post {
            activity?.let { activity ->
                view.requestFocusFromTouch()
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(view, 0)
            }
        }
    }

    /**
     * Runs the action only when hasPermission is false, which here means the loading dialog is not
     * showing.
     */
    private fun invokeGuarded(action: () -> Unit) {
        if (hasPermission()) {
            Timber.d("Is loading... ignore action")
            return
        }
        action()
    }

    override fun showDiscoverItems(discoveredAttendeeItems: List<AttendeeModel>) {
        // Each adapter gets its own ArrayList copy, so the two adapters never share one backing
        // list. The counter shows the full list size.
        discoveredAdapter?.clear()
        discoveredAdapter?.addAll(ArrayList(discoveredAttendeeItems))
        discoveredAdapter?.notifyDataSetChanged()

        avatarAdapter?.clear()
        avatarAdapter?.addAll(ArrayList(discoveredAttendeeItems))
        avatarAdapter?.notifyDataSetChanged()

        rootView.discoveredUsersAmount.text = discoveredAttendeeItems.size.toString()
    }

    override fun showError() {
        // showError shows the event no-data text, and hideProgress shows the nearby one.
        // showProgress hides both.
        rootView.noDataEventText.show()
        rootView.noDataNearbyText.hide()
    }

    override fun hideProgress() {
        rootView.noDataEventText.hide()
        rootView.noDataNearbyText.show()
    }

    override fun showProgress() {
        rootView.noDataEventText.hide()
        rootView.noDataNearbyText.hide()
    }

    override fun setRefreshing(active: Boolean) {
        // Exactly one button of the pair is shown at full alpha and the other is dimmed to 0.3.
        if (active) {
            rootView.privacyOnButton.setAlpha(1f)
            rootView.privacyOffButton.setAlpha(0.3f)
        } else {
            rootView.privacyOnButton.setAlpha(0.3f)
            rootView.privacyOffButton.setAlpha(1f)
        }
    }

    override fun setRemoteDiscovery(eventEnabled: Boolean) {
        if (eventEnabled) {
            rootView.distanceEventButton.setAlpha(1f)
            rootView.distanceNearbyButton.setAlpha(0.3f)
        } else {
            rootView.distanceEventButton.setAlpha(0.3f)
            rootView.distanceNearbyButton.setAlpha(1f)
        }
    }

    override fun openAttendee(keyword: String, position: Int) {
        activity?.let { activity ->
            discoveredAdapter?.getItem(position)!!.run {
                starred = true
            }
            discoveredAdapter?.notifyDataSetChanged()

            // The profile screen receives the same keyword and position, and the title comes from
            // page_title_discovered_profiles.
            val intent = DiscoveredProfilesFragment.newIntent(keyword, position)
            FormNavigator.navigateToClassName(activity, intent, FormNavigator.CLASS_NAME, getString(R.string.page_title_discovered_profiles))
        }
    }

    override fun showEmptyState() {
        fragmentUtil.showLoading()
    }

    override fun showContent() {
        fragmentUtil.hideLoading()
    }

    override fun hasPermission(): Boolean {
        // Reports the loading dialog's state. invokeGuarded uses it to ignore input while loading.
        return fragmentUtil.isLoading()
    }

    override fun requestEnableBluetooth(callback: (Boolean) -> Unit) {
        bluetoothCallback = callback
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), bluetoothRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == bluetoothRequestCode) {
            // Any result other than RESULT_CANCELED is passed on as enabled.
            if (resultCode == Activity.RESULT_CANCELED) {
                bluetoothCallback?.invoke(false)
            } else {
                bluetoothCallback?.invoke(true)
            }
            // Cleared so a later result for the same code cannot invoke the old handler again.
            bluetoothCallback = null
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showToast(message: String?, messageResId: Int?, duration: Int, vararg strParams: Any) {
        AppUtils.showToast(context, message, messageResId, duration, *strParams)
    }

    override fun logEvent(tag: String?, messageResId: Int?, vararg strParams: Any?) {
        val activity: Activity? = getActivity()
        // The crouton is attached to rootView, cast to a ViewGroup. The device also vibrates.
        AppUtils.showCrouton(activity, tag, messageResId, rootView as ViewGroup, *strParams)
        AppUtils.vibrate(context)
    }

    override fun onDestroyView() {
        // Hide the loading dialog whenever the view is destroyed
        showContent()
        super.onDestroyView()
    }
}
