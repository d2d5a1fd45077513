/*
 * Shows a translucent full-screen dialog for editing one contact's note, entered through an image
 * transition built from a passed-in bitmap. newInstance stores the bitmap and contact id. onCreate
 * builds the dependency graph from that id, then prepares the transition. onViewCreated attaches
 * the transition, wires the buttons and asks the presenter to load the note, which comes back
 * through showText. Back runs showContent, whose animation listener dismisses the dialog at its
 * end; if the enter transition is still running, dismissPending defers this until the transition
 * finishes.
 */
package com.melvovio.app.modules.telratix.nodetext

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.ThemeColors
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.ImageTransition
import com.telratix.loopdmodules.util.MvpDialogFragment
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.nineoldandroids.animation.Animator
import kotlinx.android.synthetic.main.loopd_dialog_fragment_note_edit.view.*

class NoteEditDialogFragment : MvpDialogFragment<NodeTextView, NodeTextPresenter>(), NodeTextView {

    // Set only by newInstance, so the fragment must be created through it before onCreate reads
    // this field.
    private lateinit var transitionBitmap: Bitmap
    private lateinit var fragmentUtil: LoadingDialogHelper
    // Placeholder that startEnterAnimation replaces whenever a context is available.
    private var imageHeight = 300f
    private var transitionAnimation: ImageTransition? = null
    private lateinit var rootView: View
    private lateinit var noteEditDialogComponent: NoteCardGraph
    // Set when back is pressed while the enter transition runs, so its end listener calls
    // showContent instead of the press acting at once.
    private var dismissPending: Boolean = false

    // Listener passed to the exit animation in showContent; its end dismisses the dialog.
    private var animationListener: Animator.AnimatorListener? = null

    override fun createPresenter(): NodeTextPresenter {
        return getEditComponent()
    }

    // Without a context this returns before building anything, so the graph, the presenter lookup
    // and fragmentUtil stay unset.
    private fun initComponent(contactId: Long) {
        if (context == null) return
        noteEditDialogComponent =  DaggerUserComponent.builder()
                .loadingDialogModule(LoadingDialogModule(this))
                .nodeTextModule(NodeTextModule(contactId))
                .networkModule(NetworkModule(context!!))
                .realmModule(RealmModule(context!!))
                .dbModule(DbModule(context!!))
                .build()
        fragmentUtil = noteEditDialogComponent.appComponent
    }
    fun getEditComponent(): NodeTextPresenter {
        return noteEditDialogComponent.component
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // ADJUST_RESIZE lets the keyboard shrink the layout instead of covering the save button,
        // and STATE_HIDDEN keeps the keyboard closed when the dialog opens.
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return dialog
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // With no arguments bundle the contact id stays 0.
        var contactId = 0L
        arguments?.let {
            contactId = it.getLong(ARG_CONTACT_ID)
        }
        // The graph is built before super.onCreate, so it exists before any presenter lookup
        // through getEditComponent.
        initComponent(contactId)
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
        // Prepares the transition here, before any view exists; onViewCreated attaches it to the
        // inflated root.
        startEnterAnimation(transitionBitmap) {}
        createAnimationListener()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_note_edit, parent, false)
        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null when no context was present in onCreate, in which case no transition plays and back
        // does nothing.
        transitionAnimation?.attachTo(rootView)
        setupButtonColors()
        setupClickListeners()
        presenter.loadNodes()
    }

    private fun setupButtonColors() {
        ViewColorizer.applyColor(ThemeColors.get("buttonBackgroundColor"), rootView)
        ViewColorizer.applyColor(ThemeColors.get("buttonBackgroundColor"), rootView.fakeEditingLayout)
        ViewColorizer.applyThemeToIds("DARK", rootView, R.id.saveButton,R.id.noteText)
    }

    private fun setupClickListeners() {
        updateTransitionImage()
        // Tapping the image and tapping save both hide the keyboard and send the current text to
        // the presenter.
        rootView.transitionImage.setOnClickListener {
            AppUtils.hideKeyboard(view)
            presenter.loadNodeText(rootView.noteText.text.toString())
        }
        rootView.saveButton.setOnClickListener {
            AppUtils.hideKeyboard(view)
            presenter.loadNodeText(rootView.noteText.text.toString())
        }
    }

    private fun updateTransitionImage() {
        val bitmap = transitionBitmap
        // Keeps the bitmap's aspect ratio at the current imageHeight: a 200×100 bitmap with
        // imageHeight 300 gets 600×300.
        rootView.transitionImage.layoutParams = FrameLayout.LayoutParams(
                (imageHeight * bitmap.width / bitmap.height).toInt(),
                imageHeight.toInt())
        rootView.transitionImage.setImageBitmap(bitmap)
    }

    private fun startEnterAnimation(bitmap: Bitmap, onEnd: () -> (Unit)) {
        context?.let {
            // Dividing by 0.5 doubles the bitmap height. With a 300×400 bitmap at density 1:
            // effectiveHeight is 800 and imageHeight is 800 − 266 = 534. Width is 534 × 300 / 400
            // = 400.5, truncated to 400. marginTop is 22 + 267 − 400 = −111.
            val effectiveHeight: Float = bitmap.height / 0.5f
            this.imageHeight = effectiveHeight - AppUtils.dpToPx(TOP_OFFSET + 3 * SPACING, it)
            val width = this.imageHeight * bitmap.width / bitmap.height

            val marginTop = (AppUtils.dpToPx(SPACING, it) + this.imageHeight / 2 - effectiveHeight / 2).toInt()
            transitionAnimation = ImageTransition(this,
                    bitmap,
                    0.5f,
                    width.toInt(),
                    this.imageHeight.toInt(),
                    0,
                    marginTop,
                    500)
            // isRunning marks the window in which the back key only sets dismissPending.
            transitionAnimation?.let { transition ->
                transition.setAnimatorListener(object : Animator.AnimatorListener {
                    // animation started
                    override fun onAnimationStart(animation: Animator?) {
                        transition.isRunning = true
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    // animation ended
                    override fun onAnimationEnd(animation: Animator?) {
                        transition.isRunning = false
                        // Hides the transition image once it has played, leaving the dialog
                        // content visible.
                        transition.imageView?.gone()
                        // A back press during the transition is replayed here as the exit
                        // animation.
                        if (dismissPending) {
                            showContent()
                        }
                        onEnd()
                    }
                })
            }
        }
    }
    private fun createAnimationListener() {
        animationListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The dialog is dismissed only after the exit animation ends, not when back is
                // pressed.
                dismiss()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Installed in onResume because the dialog exists by then.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val transition = transitionAnimation

                    // a running transition closes the dialog once it has finished
                    if (transition != null && transition.isRunning) {
                        dismissPending = true
                        return@OnKeyListener true
                    }

                    showContent()
                }
                // Both the down and up events of back are consumed, so the dialog's default back
                // dismissal never runs; closing goes only through showContent.
                return@OnKeyListener true
            }
            false
        })
    }

    override fun showContent() {
        val transition = transitionAnimation
        if (transition != null) {
            // Marking the transition as running before it starts makes further back presses only
            // set dismissPending instead of starting it again.
            transition.isRunning = true
            AppUtils.hideKeyboard(view)
            transition.animateFromThumbnail(transitionBitmap, animationListener)
        }
    }

    override fun showText(text: String) {
        // Fills the editor with the text the presenter loaded.
        rootView.noteText.setText(text)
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
    // Interface toast goes through AppUtils.showToast with the given type.
    override fun showToast(text: String?, duration: Int?, type: Int, vararg strParams: Any?) {
        AppUtils.showToast(context, text, duration, type, *strParams)
    }

    // Overload without a type shows a crouton inside rootView and vibrates; it does nothing while
    // the fragment is detached from its activity or context.
    fun showToast(text: String?, duration: Int?, vararg strParams: Any?) {
        activity?.let { activity ->
            context?.let {
                AppUtils.showCrouton(activity, text, duration, rootView as ViewGroup, *strParams)
                AppUtils.vibrate(it)

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    companion object {
        /**
         * SPACING and TOP_OFFSET are in dp and are converted with dpToPx in startEnterAnimation.
         */
        private val ARG_CONTACT_ID = "ARG_CONTACT_ID"
        private val SPACING = 22f
        private val TOP_OFFSET = 200f
        const val TAG = "NoteEditDialogFragment"

        /**
         * Only the contact id goes into the arguments bundle; the bitmap is held on the instance
         * itself.
         */
        fun newInstance(contactId: Long, bitmap: Bitmap): NoteEditDialogFragment {
            val fragment = NoteEditDialogFragment()
            fragment.transitionBitmap = bitmap
            val args = Bundle()
            args.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = args
            return fragment
        }
    }
}
