/*
 * Shows a status screen whose text field goes to a StatusPresenter when the Save action bar item
 * is tapped. onCreate builds a StatusComponent from four modules, and createPresenter takes the
 * presenter from it. After the view exists, the action bar is restored from the arguments, a
 * progress dialog is prepared, and the presenter loads the status, calling back through
 * showLoading.
 */
package com.melvovio.app.modules.telratix.status.di

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.ActionBarController

class StatusFragment : MvpFragment<StatusView, StatusPresenter>(), StatusView {


    private lateinit var rootView: View
    private var progressDialog: ProgressDialog? = null

    //Component that will be used to provide the presenter to this fragment.
    private lateinit var statusComponent: StatusComponent

    override fun createPresenter(): StatusPresenter {
        return obtainPresenter()
    }

    fun obtainPresenter(): StatusPresenter {
        return statusComponent.getPresenter()
    }

    private fun initComponent() {
        // Without a context or activity the component stays unassigned, and reading the lateinit
        // field in obtainPresenter then throws.
        if (context == null || activity == null) return

        statusComponent = UserComponent.builder() // Creates the component using a new builder
                .helperModule(StatusModule()) //Sets the module
                .serviceModule(NetworkModule(context!!)) //Sets the NetworkModule
                .realmModule(RealmModule(context!!)) //Sets the realmModule
                .dbModule(DbModule(context!!)) //Sets the DB Module
                .build() //Once the module was set we can build the component
    }

    /**
     * Fragment lifecycle methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component exists before the base class can ask for a
        // presenter.
        initComponent() //Initializes the dagger component
        super.onCreate(savedInstanceState)

        // we want to respond to actions taken in the action bar
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Kept so the Save listener can find the status EditText; attachToRoot is false because
        // the fragment manager adds the view itself.
        rootView = inflater.inflate(R.layout.telratix_fragment_status, container, false)

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 with order Menu.FIRST + 10, which is 11.
        menu.add(0, getSaveItemId(), getSaveItemOrder(), R.string.menu_item_save)

        val saveItem = menu.findItem(getSaveItemId())
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        saveItem.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Reads the field's text at click time, not at menu creation; returning true marks
                // the click as handled.
                getStatusPresenter(this@StatusFragment).updateStatus(getRootView(this@StatusFragment).findViewById<EditText>(R.id.statusText).text.toString())
                return true
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupActionBar()
        // Runs after super.onViewCreated, where the base class has set up the presenter.
        presenter.loadStatus()
    }

    fun setupActionBar() {
        if (activity == null || context == null) return

        val actionBar = (activity as AppCompatActivity).supportActionBar
        // requireNotNull throws IllegalArgumentException if the activity has no support action
        // bar.
        ActionBarController(context!!, requireNotNull(actionBar)).restoreState(arguments)
        // The dialog is only built here, so if setupActionBar returns early, showLoading shows
        // nothing.
        setupProgressDialog()
    }

    private fun setupProgressDialog(){
        progressDialog = ProgressDialog(context)
        progressDialog?.setTitle(R.string.loading)
        // Not cancelable, so only onDestroyView dismisses it.
        progressDialog?.setIndeterminate(false)
        progressDialog?.setCancelable(false)
    }

    override fun showLoading() {
        progressDialog?.show()
    }

    private var viewCache: HashMap<Any, Any>? = null

    override fun onDestroyView() {
        // Dismissed and cleared so a later showLoading call cannot show it.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    companion object {
        private const val SAVE_ITEM_ID = 1
        private const val SAVE_ITEM_ORDER = Menu.FIRST + 10

        /**
         * These let the anonymous click listener reach the presenter and root view; getRootView
         * throws if onCreateView has not run yet.
         */
        fun getStatusPresenter(fragment: StatusFragment): StatusPresenter {
            return fragment.presenter
        }

        fun getRootView(fragment: StatusFragment): View {
            return fragment.rootView
        }

        fun getSaveItemId(): Int {
            return SAVE_ITEM_ID
        }

        fun getSaveItemOrder(): Int {
            return SAVE_ITEM_ORDER
        }
    }
}
