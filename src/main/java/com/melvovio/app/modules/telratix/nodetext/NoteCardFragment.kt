/*
 * Shows a themed card for one node's note, builds its own dependency graph from the id in its
 * arguments, and uses the Mosby MVP base class to pair itself with a NodeDetailPresenter. onCreate
 * builds the component, createPresenter takes the presenter from it, and onViewCreated themes the
 * views, wires taps and asks the presenter to load nodes. showTitle, showEmpty and showContent are
 * the view callbacks that fill the note text and toggle the empty hint. showNode captures an image
 * of the parent view and opens NoteEditDialogFragment with it, replacing any dialog already under
 * that tag.
 */
package com.melvovio.app.modules.telratix.nodetext

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.ViewUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.ThemeColors

class NoteCardFragment : MvpFragment<NodeDetailView, NodeDetailPresenter>(), NodeDetailView {

    private lateinit var rootView: View
    /**
     * Set only through newInstance, so a fragment the system recreates without it leaves this
     * unassigned; showNode checks isInitialized before reading it.
     */
    private lateinit var parentView: View

    private lateinit var noteCardComponent: NoteCardComponent

    private lateinit var notePresenter: LoadingDialogHelper
    /**
     * Create the presenter
     */
    override fun createPresenter(): NodeDetailPresenter = noteCardComponent.presenter

    private fun setParentView(view: View) {
        parentView = view
    }

    private fun initComponent(id: Long) {
        // With no context nothing is built, leaving noteCardComponent and notePresenter
        // unassigned, so this needs the fragment to be attached.
        context?.let { ctx ->
            noteCardComponent = RealmUserComponent.builder()
                    .loadingDialogModule(LoadingDialogModule(this))
                    .nodeDetailModule(NodeDetailModule(id))
                    .networkModule(NetworkModule(ctx))
                    .realmModule(com.telratix.loopdmodules.realm.RealmModule(ctx))
                    .dbModule(DbModule(ctx))
                    .build()
            // The helper comes from the same component, so it is built with the
            // LoadingDialogModule made from this fragment.
            notePresenter = noteCardComponent.appComponent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing argument gives id 0, which is still passed to NodeDetailModule.
        val contactId = arguments?.getLong(CONTACT_ID_ARG) ?: 0
        // Runs before super.onCreate so the component exists before any later lifecycle step asks
        // createPresenter for the presenter.
        initComponent(contactId)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.telratix_fragment_note_card, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyTheme()
        setClickListeners()
        // Loading is requested only after theming and listeners are in place, so results land on
        // styled, clickable views.
        presenter.loadNodes()
    }

    fun applyTheme() {
        ViewColorizer.applyThemeToIds("DARK", rootView, R.id.title, R.id.line, R.id.noteText, R.id.noNoteHint, R.id.noDataButton)
        ViewColorizer.applyBackgroundToIds(rootView, ThemeColors.getColor("buttonBackgroundColor"), R.id.cardBackground, R.id.cardIcon)
    }

    fun setClickListeners() {
        // Both the whole card and the note text call openNode, so a tap on either opens the node.
        rootView.setOnClickListener {
            presenter.openNode()
        }
        rootView.findViewById<TextView>(R.id.noteText).setOnClickListener {
            presenter.openNode()
        }
    }

    override fun showTitle(title: String) {
        rootView.findViewById<TextView>(R.id.noteText).text = title
    }

    override fun showEmpty() {
        rootView.findViewById<TextView>(R.id.noNoteHint).show()
    }

    override fun showContent() {
        rootView.findViewById<TextView>(R.id.noNoteHint).gone()
    }

    override fun showNode(nodeId: Long) {
        // Without a parentView from newInstance, the capture falls back to the root of the
        // window's view hierarchy.
        val blurred = ViewUtil.captureView(if (::parentView.isInitialized) parentView else rootView.rootView, 0.5f)
        showDialog(NoteEditDialogFragment.newInstance(nodeId, blurred), NoteEditDialogFragment.TAG)

    }

    private fun showDialog(dialogFragment: DialogFragment, dialogTag: String) {
        activity?.let { activity ->
            val ft = activity.supportFragmentManager.beginTransaction()
            val prev = activity.supportFragmentManager.findFragmentByTag(dialogTag)
            // Removing an earlier fragment with the same tag in this transaction keeps at most one
            // dialog under that tag.
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(dialogFragment, dialogTag)
            // Committing with state loss allowed avoids the exception thrown after the activity
            // has saved state, at the cost of possibly losing this dialog on restore.
            ft.commitAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        const val TAG = "NoteCardFragment"

        /**
         * The id goes in arguments because they survive fragment recreation, while parentView does
         * not.
         */
        private val CONTACT_ID_ARG = "ARG_CONTACT_ID"

        fun newInstance(nodeId: Long, parentView: View): NoteCardFragment {
            val fragment = NoteCardFragment()
            // The view is held only in memory on this instance and is not written to the arguments
            // bundle.
            fragment.setParentView(parentView)
            val args = Bundle()
            args.putLong(CONTACT_ID_ARG, nodeId)
            fragment.arguments = args
            return fragment
        }
    }
}
