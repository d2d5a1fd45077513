/*
 * A fragment for editing a list of tags, driven by a Mosby MVP presenter and switching between an
 * Edit and a Done action-bar item. onCreate builds the dependency component before the presenter
 * is requested. onViewCreated prepares the views and dialog, then calls presenter.reset. The
 * presenter calls back into the view methods, which toggle the menu, reveal the input and delete
 * buttons, or show a progress dialog. Done sends the typed text to presenter.addTags and returns
 * the menu to its Edit state.
 */
package com.melvovio.app.modules.telratix.interests.fragment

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
import android.widget.ImageView
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.ActionBarController
import com.melvovio.app.utils.ThemeColors
import org.apmem.tools.layouts.FlowLayout

class InterestsFragment : MvpFragment<TagsView, TagsPresenter>(), TagsView {

    /**
     * Ids and sort orders for the two menu items added in code; order 11 places Edit before Done.
     */
    companion object {
        private const val editMenuId = 1
        private const val doneMenuId = 2
        private const val editMenuOrder = 11
        private const val doneMenuOrder = 12
    }

    /**
     * Chooses which of the two menu items onCreateOptionsMenu shows. showLoading sets it to true
     * and Done sets it to false.
     */
    private var editing: Boolean = false

    /**
     * Assigned only in initComponent; createPresenter needs it set.
     */
    private lateinit var interestsComponent: TagsComponent
    /**
     * Null until setupActionBar runs, so the ?. calls on it do nothing before then.
     */
    private var progressDialog: ProgressDialog? = null

    private lateinit var rootView: View

    override fun createPresenter(): TagsPresenter = interestsComponent.tagsPresenter()

    /**
     * Returns without building the component when the fragment has no context or activity.
     */
    private fun initComponent() {
        val ctx = context ?: return
        activity ?: return

        interestsComponent = UserComponentAlt.builder()
                .tagsModule(TagsModule())
                .networkModule(NetworkModule(ctx))
                .realmModule(RealmModule(ctx))
                .dbModule(DbModule(ctx))
                .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component exists before any presenter is requested.
        initComponent()
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_interests, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is rebuilt on every invalidateOptionsMenu, so both items and their listeners
        // are added again each time.
        menu.add(Menu.NONE, editMenuId, editMenuOrder, R.string.menu_item_edit)
        menu.findItem(editMenuId).let {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    presenter.showIdleState()
                    return true
                }
            })
        }

        menu.add(Menu.NONE, doneMenuId, doneMenuOrder, R.string.menu_item_done)
        menu.findItem(doneMenuId).let {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    // Reads the input text at click time. The menu is then switched back by
                    // clearing editing and invalidating it.
                    presenter.addTags(rootView.findViewById<EditText>(R.id.inputText).text.toString())
                    progressDialog?.dismiss()
                    editing = false
                    activity?.invalidateOptionsMenu()

                    return true
                }
            })
        }

        // Exactly one item is visible. For example, after showLoading sets editing to true, Edit
        // is hidden and Done is shown.
        if (editing) {
            menu.findItem(editMenuId).isVisible = false
            menu.findItem(doneMenuId).isVisible = true
        } else {
            menu.findItem(editMenuId).isVisible = true
            menu.findItem(doneMenuId).isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tintSeparatorLine()
        setupActionBar()

        // Runs last because presenter callbacks look up views through rootView.
        presenter.reset()
    }

    fun tintSeparatorLine() {
        val color = ThemeColors.getColor("buttonBackgroundColor")
        ViewColorizer.applyColor(color, rootView.findViewById<View>(R.id.separateLine))
    }

    fun setupActionBar() {
        val fragmentActivity = activity ?: return
        val ctx = context ?: return
        // The cast throws if the host is not an AppCompatActivity, and requireNotNull throws if it
        // has no support action bar.
        val actionBar = requireNotNull((fragmentActivity as AppCompatActivity).supportActionBar)

        ActionBarController(ctx, actionBar).restoreState(arguments)
        initProgressDialog()
    }

    private fun initProgressDialog() {
        // The dialog cannot be cancelled, so only Done or onDestroyView closes it.
        progressDialog = ProgressDialog(context)
        progressDialog?.setTitle(R.string.loading)
        progressDialog?.isIndeterminate = false
        progressDialog?.setCancelable(false)
    }

    override fun showLoading() {
        // Flips the menu so that Done replaces Edit.
        editing = true
        activity?.invalidateOptionsMenu()
    }

    override fun showEmpty() {
        show(rootView.findViewById<View>(R.id.separateLine))
        show(rootView.findViewById<EditText>(R.id.inputText))
    }

    override fun showError() {
        // Walks every tag view in the flow layout and reveals the deleteButton inside each.
        val tagsLayout = rootView.findViewById<FlowLayout>(R.id.interestTagsLayout)
        (0 until tagsLayout.childCount).map { tagsLayout.getChildAt(it) }.forEach { view ->
            show(view.findViewById<ImageView>(R.id.deleteButton))
        }
    }

    override fun clearTags() {
        // Opens the blocking progress dialog that Done later dismisses.
        progressDialog?.show()
    }

    override fun onDestroyView() {
        // Closes the dialog before the fragment's view is torn down.
        progressDialog?.dismiss()
        super.onDestroyView()
    }
}
