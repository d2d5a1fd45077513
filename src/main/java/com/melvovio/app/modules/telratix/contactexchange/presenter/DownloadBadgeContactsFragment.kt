/*
 * Hosts the screen that downloads contacts from a badge, as a Mosby MVP fragment whose presenter
 * comes from a component built in onCreate. The presenter drives the screen through the
 * ContactExchangeView methods, which switch between three views, show dialogs or toasts, or finish
 * the host activity. Bluetooth and location are checked on every resume, and scanning stops on
 * every pause. When Bluetooth must be turned on, the presenter's callback is held until the system
 * request returns through onActivityResult.
 */
package com.melvovio.app.modules.telratix.contactexchange.presenter

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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
import kotlinx.android.synthetic.main.loopd_fragment_download_badge_contacts.view.*

class DownloadBadgeContactsFragment : MvpFragment<ContactExchangeView, ContactExchangePresenter>(), ContactExchangeView {
    // Set only when both context and activity exist during injectDependencies; reading it in any
    // other case throws UninitializedPropertyAccessException.
    private lateinit var downloadBadgeContactsComponent: ContactExchangeComponent
    // Continuation handed over by the presenter, held while the enable-Bluetooth request is open
    // and cleared once its result arrives.
    private var bluetoothCallback: (() -> Unit)? = null
    private var contactsSubcomponent: LoadingDialogHelper? = null
    private lateinit var rootView: View

    companion object {
        private const val MENU_DONE_ITEM_ID = 1
        private const val REQUEST_CODE_BLUETOOTH = 1
        private const val MENU_DONE_ORDER: Int = 11


        fun createIntent() = Intent()
    }

    // Depends on injectDependencies having already run, since the lateinit component throws if it
    // was never assigned.
    override fun createPresenter(): ContactExchangePresenter = downloadBadgeContactsComponent.presenter()

    private fun injectDependencies() {
        context?.let { context ->
            activity?.let { activity ->
                downloadBadgeContactsComponent = UserComponent.builder()
                        .loadingDialogModule(LoadingDialogModule(this))
                        .downloadBadgeContactsModule(DownloadBadgeContactsModule(context))
                        .networkModule(NetworkModule(context))
                        .realmModule(RealmModule(context))
                        .dbModule(DbModule(context))
                        .activityModule(ActivityModule(activity)).build()
                contactsSubcomponent = downloadBadgeContactsComponent.parentComponent()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Builds the component before super.onCreate, so it is already in place when
        // createPresenter is called.
        injectDependencies()

        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_download_badge_contacts, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds a Done action that always shows in the action bar; tapping it finishes the host
        // activity, and returning true marks the click as handled.
        menu.add(Menu.NONE, MENU_DONE_ITEM_ID, MENU_DONE_ORDER, R.string.menu_item_done)
        menu.findItem(MENU_DONE_ITEM_ID).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                closeScreen()
                true
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyButtonColors()
        setupToolbar()
    }

    fun applyButtonColors() {
        // Tints both badge icons with the theme's button background colour, and the layout in
        // black.
        ViewColorizer.applyColorToIds(rootView, ThemeColors.get("buttonBackgroundColor"), R.id.badgeIcon, R.id.badgeLoadingIcon)
        ViewColorizer.applyColorToIds(rootView, Color.BLACK, R.id.downloadBadgeContactsLayout)
    }

    fun setupToolbar() {
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        // The cast assumes an AppCompatActivity host, and requireNotNull throws when that activity
        // has no support action bar.
        ActionBarController(context, requireNotNull(supportActionBar)).restoreState(arguments)
    }

    override fun onResume() {
        // Runs on every resume, including the return from the enable-Bluetooth request, so the
        // state is checked again after the user answers.
        presenter.checkBluetoothAndLocation()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Scanning stops whenever the fragment leaves the foreground, and the next onResume starts
        // the check over.
        presenter.stopScanning()
    }

    override fun showProgress() {
        // Each of these state methods leaves exactly one of the three views visible; here it is
        // the place-badge view.
        rootView.placeBadgeView.show()
        rootView.badgeLoadingView.gone()
        rootView.downloadContactsCompletedView.gone()
    }

    override fun hideProgress() {
        rootView.placeBadgeView.gone()
        rootView.badgeLoadingView.show()
        rootView.downloadContactsCompletedView.gone()
    }

    override fun showPermissionRationale(callback: () -> Unit) {
        // The callback waits here until onActivityResult, and a later call replaces an earlier one
        // that has not been answered.
        bluetoothCallback = callback
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_BLUETOOTH)
    }

    override fun showPositiveRetryAlertDialog(title: String?, titleRes: Int?) {
        activity?.let { activity ->
            if (isAdded) {
                AlertDialog.Builder(activity)
                        .setTitle(titleRes?.let { getString(it) } ?: title)
                        .setPositiveButton(R.string.ok) { _, _ ->
                            presenter.scheduleRetry()
                        }
                        .show()
            }
        }
    }

    override fun showToast(message: String?, messageRes: Int?, duration: Int, vararg strParams: Any?) {
        context?.let { context ->
            AppUtils.showToast(context, message, messageRes, duration, *strParams)
        }
    }

    override fun closeScreen() {
        // Finishes the host activity only while the fragment is attached, so presenter calls that
        // arrive later do nothing.
        if (isAdded) {
            activity?.finish()
        }
    }

    override fun isNetworkAvailable() = AppUtils.isNetworkAvailable(context)

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            REQUEST_CODE_BLUETOOTH -> {
                // Cancelling the Bluetooth prompt closes the screen, and any other result lets the
                // presenter continue through its stored callback.
                if (resultCode == Activity.RESULT_CANCELED) {
                    closeScreen()
                } else {
                    bluetoothCallback?.invoke()
                }

                // Cleared in both branches, so the callback runs at most once for each request.
                bluetoothCallback = null
            }

        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
