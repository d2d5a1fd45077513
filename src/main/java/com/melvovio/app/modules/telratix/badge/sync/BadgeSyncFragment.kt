/*
 * Runs the badge sync screen as a Mosby MVP fragment that builds its Dagger graph in onCreate and
 * takes its BeaconPresenter from it. The presenter picks which of three panels is visible and
 * scans only between onResume and onPause. When Bluetooth is needed, the fragment opens the system
 * enable prompt and keeps the presenter's callback for onActivityResult.
 */
package com.melvovio.app.modules.telratix.badge.sync

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.ActionBarController
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.ThemeColors

class
BadgeSyncFragment : MvpFragment<BadgeSyncView, BeaconPresenter>(), BadgeSyncView {
    private lateinit var rootView: View
    private lateinit var badgeSyncComponent: BadgeSyncComponent
    private lateinit var moduleComponent: LoadingDialogHelper
    // Continuation from requestBluetooth; kept until the enable prompt returns, then cleared so it
    // runs at most once.
    private var callback: (() -> Unit)? = null

    // If the context or the activity is missing, nothing is assigned and the lateinit components
    // stay unset, so a later createPresenter call would throw.
    private fun injectDependencies() {
        val ctx = context
        val act = activity
        if (ctx != null && act != null) {
            badgeSyncComponent = ProfileComponent.builder()
                .loadingDialogModule(LoadingDialogModule(this))
                .beaconModule(BeaconModule(ctx))
                .networkModule(NetworkModule(ctx))
                .realmModule(RealmModule(ctx))
                .dbModule(DbModule(ctx))
                .activityModule(ActivityModule(act))
                .build()
            moduleComponent = badgeSyncComponent.getModuleComponent()
        }
    }

    override fun createPresenter(): BeaconPresenter {
        return badgeSyncComponent.getPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component exists before the base class can call
        // createPresenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.telratix_fragment_badge_sync, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, menuItemId, menuOrder, R.string.menu_item_done)
        // The Done item always shows in the action bar; tapping it finishes the host activity, and
        // returning true marks the click handled.
        menu.findItem(menuItemId).apply {
            this.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            this.setOnMenuItemClickListener {
                closeScreen()
                true
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView is set by now because onCreateView runs before onViewCreated.
        applyTint()
        setupActionBar()
    }

    fun applyTint() {
        ViewColorizer.applyColorToIds(
            rootView,
            ThemeColors.getColor("buttonBackgroundColor"),
            R.id.badgeIcon,
            R.id.badgeSyncingIcon
        )
        ViewColorizer.applyColorToIds(
            rootView,
            Color.BLACK,
            R.id.syncBadgeLayout
        )
    }

    fun setupActionBar() {
        // Assumes an AppCompatActivity host with a support action bar, else the cast or
        // requireNotNull throws; bar state comes from this fragment's arguments.
        with(activity as AppCompatActivity) {
            ActionBarController(
                context = context,
                actionBar = requireNotNull(supportActionBar)
            ).restoreState(arguments)
        }
    }

    override fun onResume() {
        // Scanning starts before super.onResume and stops after super.onPause, so it runs only
        // while the fragment is resumed.
        presenter.startScanning()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.stopScanning()
    }

    // Each of the three show methods makes one of the place, syncing and completed panels visible
    // and hides the other two.
    override fun showPlaceBadge() {
        rootView.findViewById<LinearLayout>(R.id.placeBadgeView).show()
        rootView.findViewById<LinearLayout>(R.id.badgeSyncingView).gone()
        rootView.findViewById<LinearLayout>(R.id.syncBadgeCompletedView).gone()
    }

    override fun showSyncingBadge() {
        rootView.findViewById<LinearLayout>(R.id.placeBadgeView).gone()
        rootView.findViewById<LinearLayout>(R.id.badgeSyncingView).show()
        rootView.findViewById<LinearLayout>(R.id.syncBadgeCompletedView).gone()
    }

    override fun showCompletedBadge() {
        rootView.findViewById<LinearLayout>(R.id.placeBadgeView).gone()
        rootView.findViewById<LinearLayout>(R.id.badgeSyncingView).gone()
        rootView.findViewById<LinearLayout>(R.id.syncBadgeCompletedView).show()
    }

    override fun requestBluetooth(callback: () -> Unit) {
        // Only one callback is kept; a second request before the prompt returns replaces the
        // first.
        this.callback = callback
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
    }

    override fun showToast(message: String?, @StringRes messageResource: Int?, duration: Int, vararg strParams: Any?) {
        AppUtils.showToast(context, message, messageResource, duration, *strParams)
    }

    override fun closeScreen() {
        // Does nothing when the fragment is detached or has no activity.
        if (isAdded && activity != null) activity!!.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The parameter shadows the companion's requestCode, hence the Companion qualifier;
        // resultCode 0 equals Activity.RESULT_CANCELED, and any other result runs the stored
        // callback.
        if (requestCode == Companion.requestCode) {
            // A cancelled Bluetooth prompt closes the screen
            if (resultCode == 0) closeScreen()
            else callback?.invoke()
            this.callback = null
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * menuItemId and requestCode both being 1 is harmless, as menu ids and request codes are
         * separate.
         */
        val menuOrder = 11
        val requestCode = 1
        val menuItemId = 1
    }
}
