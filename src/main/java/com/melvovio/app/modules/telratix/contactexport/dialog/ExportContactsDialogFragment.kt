/*
 * Shows a dialog where the user picks one export target, email or phone book, and passes the
 * choice to a presenter built from a dependency component. onCreate builds that component first;
 * it supplies both the presenter and a loading helper. onCreateView then inflates the layout,
 * colours it and wires the click listeners. Each target's state is only which of its checked or
 * unchecked marker views is visible. The presenter answers through the ToastView callbacks here:
 * sharing a CSV file, applying contact operations as a batch, toasts, croutons and loading state.
 */
package com.melvovio.app.modules.telratix.contactexport.dialog

import android.content.ContentProviderOperation
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.MvpViewFragment
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.utils.PrefsHelper
import com.melvovio.app.utils.ThemeColors
import kotlinx.android.synthetic.main.loopd_dialog_fragment_export_contacts.view.*
import timber.log.Timber
import java.io.File

internal class ExportContactsDialogFragment : MvpViewFragment<ToastView, ContactsExportPresenter>(), ToastView {
    override fun createPresenter(): ContactsExportPresenter {
        // Reads the component that initComponent sets, so it only works once onCreate has run
        // initComponent.
        return exportContactsComponent.sessionManager()
    }

    private lateinit var rootView: View
    private lateinit var exportContactsComponent: ContactsExportComponent
    private lateinit var fragmentUtil: LoadingDialogHelper

    private fun initComponent() {
        // Returns early without a context or activity, leaving the lateinit fields unset, so the
        // next read of them throws UninitializedPropertyAccessException.
        val context = this.context ?: return
        val activity = this.activity ?: return
        exportContactsComponent = SessionComponent.builder()
                .loadingDialogModule(LoadingDialogModule(this))
                .appModule(AppModule())
                .networkModule(NetworkModule(context))
                .realmModule(RealmModule(context))
                .dbModule(DbModule(context))
                .activityModule(ActivityModule(activity))
                .build()
        // The same component supplies the loading helper that showContent and showError drive.
        fragmentUtil = exportContactsComponent.repository()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the component that createPresenter reads is already built
        // when the base class's onCreate runs.
        initComponent()
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_export_contacts, container, false)
        applyThemeColors()
        bindClickListeners()
        return rootView
    }

    fun applyThemeColors() {
        // Both checked markers and the export button's background get the same theme colour.
        val viewsWithColorsList = arrayOf<View>(rootView.emailCheckedView, rootView.phoneBookCheckedView)
        val buttonBackgroundColor = ThemeColors.getColor("buttonBackgroundColor")
        ViewColorizer.applyColorToViews(buttonBackgroundColor, *viewsWithColorsList)
        ViewColorizer.tintBackground(rootView.exportButton, ThemeColors.getColor("buttonBackgroundColor"))
    }


    private fun bindClickListeners() {
        rootView.closeButton.setOnClickListener {
            dismiss()
        }

        bindEmailButton()
        bindPhoneBookButton()

        rootView.exportButton.setOnClickListener {
            when {
                // Email is tested first. After any tap the buttons below never leave both options
                // checked, so at most one branch fits.
                isEmailCheckedView() -> presenter.exportToCsv()

                isPhoneBookCheckedView() -> presenter.importContacts()

                else -> showToast(messageRes = R.string.select_one_to_export)
            }
        }
    }

    private fun bindPhoneBookButton() {
        rootView.phoneBookButton.setOnClickListener {
            // Tapping while checked hides the checked marker via selectPhoneBookView. Otherwise
            // switchToPhoneBook clears both options, then deselectPhoneBookView shows the
            // phone-book checked marker, so email ends unchecked.
            when (isPhoneBookCheckedView()) {
                true -> selectPhoneBookView()

                else -> {
                    switchToPhoneBook()
                    deselectPhoneBookView()
                }
            }
        }
    }

    private fun bindEmailButton() {
        rootView.emailButton.setOnClickListener {
            when (isEmailCheckedView()) {
                true -> deselectEmailView()

                else -> {
                    // Clears both options first, then checks email, so checking email always
                    // unchecks the phone book.
                    switchToPhoneBook()
                    selectEmailView()
                }
            }
        }
    }

    /**
     * Nothing else stores the selection; it is read back from view visibility.
     */
    private fun isEmailCheckedView() = rootView.emailCheckedView.visibility == View.VISIBLE


    private fun selectEmailView() {
        show(rootView.emailCheckedView)
        gone(rootView.emailUncheckedView)
    }

    private fun deselectEmailView() {
        gone(rootView.emailCheckedView)
        show(rootView.emailUncheckedView)
    }

    private fun isPhoneBookCheckedView() = rootView.phoneBookCheckedView.visibility == View.VISIBLE

    /**
     * Shows the phone-book checked marker and hides the unchecked one, the reverse of
     * selectPhoneBookView.
     */
    private fun deselectPhoneBookView() {
        show(rootView.phoneBookCheckedView)
        gone(rootView.phoneBookUncheckedView)
    }

    private fun selectPhoneBookView() {
        gone(rootView.phoneBookCheckedView)
        show(rootView.phoneBookUncheckedView)
    }

    /**
     * Leaves both options unchecked: email through deselectEmailView and phone book through
     * selectPhoneBookView.
     */
    private fun switchToPhoneBook() {
        deselectEmailView()
        selectPhoneBookView()
    }

    /**
     * The presenter's loading signal closes the dialog.
     */
    override fun showLoading() = dismiss()

    override fun showFile(file: File) {
        val context = this.context ?: return

        val uri = when {
            // From API 24 the file is shared as a FileProvider content URI with authority
            // "<package>.fileprovider", because file URIs sent to other apps fail on those
            // versions.
            Build.VERSION_CODES.N <= Build.VERSION.SDK_INT ->
                FileProvider.getUriForFile(context, context.applicationContext.packageName + ".fileprovider", file)

            else -> Uri.fromFile(file)
        }

        val emailIntent = Intent(Intent.ACTION_SEND)

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, EXPORT_SUBJECT)
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        emailIntent.type = "text/csv"
        // Lets the receiving app read the content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(emailIntent)
    }

    override fun showToast(message: String?, messageRes: Int?, duration: Int, vararg strParams: Any?) {
        val context = this.context ?: return

        AppUtils.showToast(context, message, messageRes, duration, *strParams)
    }

    override fun logEvent(message: String?, messageRes: Int?, vararg strParams: Any?) {
        val activity = this.activity ?: return
        val context = this.context ?: return
        // Needs both an activity and a context. The crouton is attached to the root view, cast to
        // ViewGroup, and then the device vibrates.
        AppUtils.showCrouton(activity, message, messageRes, rootView as ViewGroup, *strParams)
        AppUtils.vibrate(context)
    }

    override fun applyOperations(operations: ArrayList<ContentProviderOperation>) {
        try {
            val context = this.context ?: return
            // All operations go to the contacts provider in one applyBatch call.
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        } catch (e: Exception) {
            // Any failure is logged and shown as a toast with the mapped message; nothing is
            // rethrown.
            Timber.e(e)
            showToast(message = ErrorMessageMapper.getErrorMessage(e))
        }
    }

    override fun showContent() {
        // Content state shows the loading helper, while showError hides it.
        fragmentUtil.showLoading()
    }

    override fun showError() {
        fragmentUtil.hideLoading()
    }

    override fun showOffline() {
        val context = this.context ?: return
        // Sets the stored skip-next-logout flag before leaving the app to view the system contacts
        // list.
        PrefsHelper.LoginCredentialStore.setSkipNextLogout(context, true)
        val viewIntent = Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI)
        startActivity(viewIntent)
    }

    companion object {
        const val TAG = "ExportContactsDialogFragment"
        const val EXPORT_SUBJECT = "Telratix contacts export"
    
        fun newInstance() : ExportContactsDialogFragment{
            // No arguments bundle is set; the fragment reads none.
            val contactsDialogFragment = ExportContactsDialogFragment()
            return contactsDialogFragment
        }
    }
}
