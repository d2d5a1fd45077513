/*
 * Shows pending contact requests in two linked pagers: a full-page pager of requests and a strip
 * of avatars that follows it. The dependency component is built in onCreate before super, then the
 * layout is inflated, the action bar and pagers are set up, and the presenter is asked to refresh.
 * showContactRequests creates both adapters and routes accept, reject and avatar clicks back to
 * the presenter by position. Scrolling the main pager drives the avatar strip. getPositionForItem
 * removes an item from both adapters and picks the page to show next, sharing currentPosition with
 * the page-change listener so the old avatar highlight can be cleared.
 */
package com.melvovio.app.modules.telratix.contacts.requests

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.hide
import com.telratix.loopdmodules.util.show
import com.telratix.loopdmodules.view.DisableableMultiViewPager
import com.telratix.loopdmodules.view.DisableableViewPager
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.booking.mapper.Booking as ContactRequestItem
import com.melvovio.app.modules.telratix.contactrequests.*
import com.melvovio.app.modules.telratix.session.ActionBarController
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.advanceautoparts300001064.R

class ContactRequestsFragment : MvpFragment<ContactRequestsView, UserContactsPresenter>(), ContactRequestsView {

    /**
     * Assigned only inside injectDependencies when context is non-null, so showLoading,
     * hideLoading and isLoading need onCreate to have run first.
     */
    private lateinit var fragmentUtil: LoadingDialogHelper
    /**
     * Both adapters stay null until showContactRequests runs; every use goes through a null check,
     * so earlier calls do nothing.
     */
    private var avatarAdapter: ContactRequestAvatarAdapter? = null
    private var contactRequestsAdapter: ContactRequestsPagerAdapter? = null
    private lateinit var rootView: View

    override fun createPresenter(): UserContactsPresenter {
        // Reads the component built in onCreate, so it must not be called before then.
        return contactRequestsComponent.contactRequestsPresenter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        setupActionBar()

        // Runs after the pagers are configured, so any results arrive in ready views.
        presenter.refreshContacts()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the component exists before any later lifecycle step
        // asks for the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    private lateinit var contactRequestsComponent: ContactRequestComponent

    private fun injectDependencies() {
        // When context is null nothing is assigned and both lateinit fields stay uninitialized.
        context?.apply {
            contactRequestsComponent = AppComponent.builder()
                    .loadingDialogModule(LoadingDialogModule(this@ContactRequestsFragment))
                    .contactRequestsModule(ContactRequestsModule())
                    .networkModule(NetworkModule(this))
                    .realmModule(RealmModule(this))
                    .dbModule(DbModule(this))
                    .build()
            fragmentUtil = contactRequestsComponent.loadingDialogHelper()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Kept in a field so later callbacks can look up the pagers by id.
        rootView = inflater.inflate(com.melvovio.advanceautoparts300001064.R.layout.telratix_fragment_contact_requests, container, false)
        return rootView
    }

    fun setupActionBar() {
        with(activity as AppCompatActivity) {
            // requireNotNull throws if the host activity has no support action bar; the fragment
            // arguments are passed on to restoreState.
            ActionBarController(context, requireNotNull(supportActionBar)).restoreState(arguments)
        }
        setupPagers()
    }

    fun setupPagers() {

        // The avatar strip cannot be swiped; it moves only by following contactsPager. Up to ten
        // pages on each side of the current one stay attached.
        rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).setPagingEnabled(false)
        rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).offscreenPageLimit = 10
    }

    override fun showContactRequests(contactRequestItems: List<ContactRequestItem>) {
        activity?.let {
            // create adapters
            contactRequestsAdapter = ContactRequestsPagerAdapter(it, ArrayList())
            avatarAdapter = ContactRequestAvatarAdapter(it, ArrayList())

            rootView.findViewById<DisableableViewPager>(R.id.contactsPager).adapter = contactRequestsAdapter
            rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).adapter = avatarAdapter

            contactRequestsAdapter?.listener = object : ContactRequestsPagerAdapter.ContactRequestListener {
                override fun onAccept(position: Int) {
                    // handle accepted contacts
                    presenter.confirmContact(position)
                }

                override fun onReject(position: Int) {
                    presenter.deleteContact(position)
                }
            }

            avatarAdapter?.onItemClick = { position ->
                presenter.openContact(position)
            }

            val screenMetrics = AppUtils.getDisplayMetrics(it)
            val avatarWidth = screenMetrics.widthPixels
            // The ratio of 50 dp in pixels to screen width. For example, a 1080 px screen at
            // density 3 gives 150 / 1080 ≈ 0.139, so one 1080 px page of the main pager moves the
            // strip 150 px.
            val avatarOffset = AppUtils.dpToPx(50f, it) / avatarWidth.toFloat()

            rootView.findViewById<DisableableViewPager>(R.id.contactsPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Applied on every scroll frame; toInt truncates the scaled value.
                    rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).scrollX = (rootView.findViewById<DisableableViewPager>(R.id.contactsPager).scrollX * avatarOffset).toInt()
                }

                override fun onPageSelected(position: Int) {
                    avatarAdapter?.let {
                        // Clears the highlight on the previously selected avatar and sets it on
                        // the new one, but only when position lies within the avatar count.
                        if ((it.count > position)) {
                            hide(it.getPageView(currentPosition).findViewById(R.id.selectedBackgroundView))
                            show(it.getPageView(position).findViewById(R.id.selectedBackgroundView))
                        }
                    }

                    // Updated even when the guard above fails.
                    currentPosition = position
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // When scrolling stops, the strip snaps to the main pager's item without
                    // animation, so any gap left by truncated scroll offsets is realigned.
                    if (state == ViewPager.SCROLL_STATE_IDLE)
                        rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).setCurrentItem(rootView.findViewById<DisableableViewPager>(R.id.contactsPager).currentItem, false)
                }
            })

            updateContactRequests(contactRequestItems)
        }
    }

    private fun updateContactRequests(list: List<ContactRequestItem>) {
        // Each adapter gets its own copy of the list, so neither shares it with the caller or with
        // the other adapter.
        contactRequestsAdapter?.setContactRequests(ArrayList(list))

        avatarAdapter?.let {
            it.updateItems(ArrayList(list))

            // The first avatar is highlighted here because the initial page does not fire
            // onPageSelected.
            if(list.isNotEmpty() && it.count > 0)
                show(it.getPageView(0).findViewById(R.id.selectedBackgroundView))
        }
    }

    override fun showMessage(position: Int) {
        rootView.findViewById<DisableableViewPager>(R.id.contactsPager).setCurrentItem(position, true)
    }

    private var currentPosition = 0

    /**
     * Returns the page to show after removal. With three items, removing index 2 leaves a count of
     * 2, so pos becomes 1. Removing index 0 keeps 0. Removing the only item gives -1, which skips
     * the pager steps.
     */
    override fun getPositionForItem(position: Int): Int {
        var pos = position
        contactRequestsAdapter?.let {
            val contactsPager = rootView.findViewById<DisableableViewPager>(R.id.contactsPager)
            it.removeItem(contactsPager, position)

            // If contactRequestsAdapter is null, pos stays equal to position.
            if(pos == it.count)
                pos -= 1
        }

        avatarAdapter?.let {
            val avatarPager = rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager)
            it.removePage(avatarPager, position)

            if(pos >= 0) {
                // Both pagers are hidden, moved after the next layout pass, then shown again 50 ms
                // later, so the jump to pos is not seen.
                hide(rootView.findViewById<DisableableViewPager>(R.id.contactsPager))
                hide(rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager))

                rootView.post {
                    rootView.findViewById<DisableableViewPager>(R.id.contactsPager).setCurrentItem(pos, false)
                    rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager).setCurrentItem(pos, false)

                    Handler().postDelayed({
                        show(rootView.findViewById<DisableableViewPager>(R.id.contactsPager))
                        show(rootView.findViewById<DisableableMultiViewPager>(R.id.avatarPager))
                    }, 50)
                }

                // The new page is highlighted at once, without waiting for the posted move.
                if (it.count > pos)
                    show(it.getPageView(pos).findViewById(R.id.selectedBackgroundView))
            }
        }

        // Stored so the next onPageSelected clears this avatar's highlight.
        this@ContactRequestsFragment.currentPosition = pos
        return pos
    }

    override fun showEmptyState() {
        // With nothing left to show, the screen is left through a back press; this does nothing
        // when the fragment is detached.
        activity?.onBackPressed()
    }

    override fun showLoading() {
        fragmentUtil.showLoading()
    }

    override fun hideLoading() {
        fragmentUtil.hideLoading()
    }

    override fun isLoading(): Boolean {
        return fragmentUtil.isLoading()
    }

    override fun showToast(message: String?, duration: Int?, gravity: Int, vararg strParams: Any?) {
        // Forwards the varargs as a spread array.
        AppUtils.showToast(context, message, duration, gravity, *strParams)
    }

    fun initViews() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newIntent(): Intent {
            // The returned Intent has no component and no extras.
            return Intent().apply {

            }
        }
    }
}
