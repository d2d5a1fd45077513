/*
 * Reads stored contact records through the repository and either writes them to a CSV file on
 * external storage or inserts them into the device address book. Each public action requests
 * runtime permissions and drops denied results. It then loads and maps the records, does the file
 * or provider work after switching to the io scheduler, and reports to the view on the main
 * thread. attachView opens the repository's realm and detachView closes it, so both actions must
 * run between those two calls. Which columns and fields are used depends on the two companion
 * flags: email is on and phone is off.
 */
package com.melvovio.app.modules.telratix.contactexport.dialog

import android.Manifest
import android.content.ContentProviderOperation
import android.os.Environment
import android.provider.ContactsContract
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.messages.ArticleRecord
import com.opencsv.CSVWriter
import com.melvovio.advanceautoparts300001064.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import rx.Subscription
import rx.schedulers.Schedulers

class ContactsExportPresenter(
    private val userService: com.melvovio.app.modules.telratix.attendees.ConnectionsRepository,
    private val rxPermissions: com.tbruyelle.rxpermissions.RxPermissions


) : MvpBasePresenter<ToastView>() {
    /**
     * Only the most recent action's subscription is kept, and detachView cancels that one.
     */
    private var subscription: Subscription? = null

    override fun attachView(view: ToastView) {
        super.attachView(view)
        // loadContacts and the status and note lookups in toRow query the repository, so they rely
        // on this realm being open.
        userService.openRealm()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        // Releases the realm opened in attachView and stops any export or import still in flight.
        userService.closeRealm()
        subscription?.unsubscribe()
    }

    /**
     * A denied storage permission is filtered out, so the chain ends with no view callback.
     * writeCsv returns null on any failure, and that null becomes the unknown-error toast below.
     */
    fun exportToCsv() {
        subscription = rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .filter(StorageGrantedFilter)
            .doOnNext { view?.showContent() }
            .map { loadContacts() }
            .map { toRows(it) }
            .observeOn(Schedulers.io())
            .map { rows -> writeCsv(rows, includeEmail, includePhone) }
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe { file ->
                view?.showError()
                // A null file means writeCsv caught an exception and already logged it.
                if (file != null) {
                    view?.showLoading()
                    view?.showFile(file)
                } else {
                    view?.showToast(resId = R.string.message_unknown_error)
                }
            }
    }

    /**
     * RxPermissions emits one combined result for both permissions, so the filter passes only when
     * both are granted.
     */
    fun importContacts() {
        subscription = rxPermissions.request(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
        )
            .filter(ContactsGrantedFilter)
            .doOnNext { view?.showContent() }
            .map {
                // Uses the same record-to-field mapping as toRow (name from fullLocation, phone
                // from author, email from city), so exported CSV columns and imported address-book
                // fields match.
                loadContacts().map { article ->
                    PhoneBookContactItem(
                        name = article.fullLocation,
                        phone = article.author,
                        email = article.city,
                        company = article.category,
                        title = article.location
                    )
                }
            }
            .observeOn(Schedulers.io())
            .map { saveContacts(it) }
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe {
                view?.showError()
                view?.showToast(resId = R.string.message_export_complete)
                view?.showOffline()
            }
    }

    private fun loadContacts(): List<ArticleRecord> {
        return userService.getContacts()
    }

    /**
     * Builds every row with the same flags writeCsv uses to pick its header, so row width matches
     * header width. With email on and phone off, each row has 6 columns.
     */
    private fun toRows(list: List<ArticleRecord>): List<Array<String>> {
        return list.map { toRow(it, includeEmail, includePhone) }
    }

    private fun writeCsv(
        contacts: List<Array<String>>,
        includeEmail: Boolean,
        includePhoneNumber: Boolean
    ): File? {
        // The file has a fixed name at the storage root, and FileOutputStream opened without
        // append truncates it, so each export replaces the previous one.
        val file =
            File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "ContactsExport.csv")
        // Nullable so the finally block can close the writer only if it was created.
        var writer: CSVWriter? = null
        try {
            val fos = FileOutputStream(file)

            // Write the byte order mark sequence
            fos.write(0xef.toInt())
            fos.write(0xbb.toInt())
            fos.write(0xbf.toInt())
            // The writer is created after the leading bytes are written, so those bytes come
            // before the header row.
            writer = CSVWriter(OutputStreamWriter(fos))
            // Picks one of four headers from the two flags. For example, includeEmail true and
            // includePhoneNumber false select the second branch: NAME, EMAIL, TITLE, COMPANY,
            // STATUS, NOTE.
            val header =
                when {
                    includeEmail && includePhoneNumber -> arrayOf(
                        "NAME",
                        "EMAIL",
                        "PHONE",
                        "TITLE",
                        "COMPANY",
                        "STATUS",
                        "NOTE"
                    )

                    includeEmail -> arrayOf(
                        "NAME",
                        "EMAIL",
                        "TITLE",
                        "COMPANY",
                        "STATUS",
                        "NOTE"
                    )

                    includePhoneNumber -> arrayOf(
                        "NAME",
                        "PHONE",
                        "TITLE",
                        "COMPANY",
                        "STATUS",
                        "NOTE"
                    )

                    else -> arrayOf("NAME", "TITLE", "COMPANY", "STATUS", "NOTE")
                }

            writer.writeNext(header)
            // An empty contact list still produces a header-only file, and that file is returned
            // as a success.
            for (row in contacts) {
                writer?.writeNext(row)
            }
        } catch (e: Exception) {
            // Any exception from opening or writing is logged and turned into a null result. The
            // finally block still runs.
            timber.log.Timber.e(
                e,
                "exportContactsToEmail error: ${e.message}"
            )
            return null
        } finally {
            // Closing flushes the buffered CSV output. It runs on both the success and failure
            // paths.
            writer?.close()
        }
        return file
    }

    /**
     * Column order must mirror writeCsv's header: name, optional email, optional phone, title,
     * company, status, note.
     */
    private fun toRow(article: ArticleRecord, includeEmail: Boolean, includePhone: Boolean): Array<String> {
        val name = article.fullLocation
        val email = article.city
        val phone = article.author
        val company = article.category
        val title = article.location

        // Status is looked up by the contact's registrant external id ("etouches_<id>") and the
        // note by id. A missing entry becomes an empty column.
        val status = userService.getContactStatuses("etouches_${article.externalId}").first(null)?.status
        val note = userService.getNotesForAttendee(article.getId()).first(null)?.summary

        // Null optional values become empty strings, so every row keeps the header's column count.
        return mutableListOf<String>().apply {
            add(name)
            if (includeEmail) {
                add(email ?: "")
            }
            if (includePhone) {
                add(phone ?: "")
            }
            add(title ?: "")
            add(company ?: "")
            add(status ?: "")
            add(note ?: "")
        }.toTypedArray()
    }

    /**
     * Inserts contacts one at a time, with each contact applied as its own batch.
     */
    private fun saveContacts(it: List<PhoneBookContactItem>) =
        it.forEach(::insertContact)

    private fun insertContact(contact: PhoneBookContactItem) {
        // The first operation creates the raw contact. Every later insert uses a back reference to
        // index 0, which supplies that new raw contact's id as RAW_CONTACT_ID.
        val operations = arrayListOf<ContentProviderOperation>()
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )
        // A name row is always added, even when contact.name is null.
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )
                .withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    contact.name
                )
                .build()
        )
        // Phone rows need both the flag and a non-null phone. With the companion flag set to
        // false, no phone row is ever added.
        if (includePhone && contact.phone != null) {
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.phone)
                    .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    )
                    .build()
            )
        }
        // An email row is added only when email is enabled and the value is non-null, and it is
        // stored as a work address.
        if (includeEmail && contact.email != null) {
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.email)
                    .withValue(
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK
                    )
                    .build()
            )
        }
        // Company and title share one Organization row, which is skipped only when both are null.
        // If only the title is present, the row carries TITLE and TYPE without DATA.
        if (contact.company != null || contact.title != null) {
            val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                )
            contact.company?.let {
                builder.withValue(ContactsContract.CommonDataKinds.Organization.DATA, it)
                    .withValue(
                        ContactsContract.CommonDataKinds.Organization.TYPE,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK
                    )
            }
            contact.title?.let {
                builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, it)
                    .withValue(
                        ContactsContract.CommonDataKinds.Organization.TYPE,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK
                    )
            }
            operations.add(builder.build())
        }
        // The presenter builds the batch and the view applies it. Because saveContacts runs after
        // observeOn(Schedulers.io()), this call arrives on an io thread.
        view?.applyOperations(operations)
    }


    // Lets only granted permission results through
    private object StorageGrantedFilter : rx.functions.Func1<Boolean, Boolean> {
        /**
         * A null result is treated the same as a denial.
         */
        override fun call(t: Boolean?): Boolean {
            return t == true
        }

    }

    // Lets only granted permission results through
    private object ContactsGrantedFilter : rx.functions.Func1<Boolean, Boolean> {
        override fun call(t: Boolean?): Boolean {
            return t == true
        }

    }

    /**
     * Carries one contact's fields from importContacts to insertContact. Every field is nullable,
     * and each insert step checks for null before writing a value.
     */
    data class PhoneBookContactItem(
        val name: String?,
        val phone: String?,
        val email: String?,
        val company: String?,
        val title: String?,
    )

    /**
     * Both flags are fixed constants shared by the export and import paths.
     */
    companion object {
        private val includeEmail = true
        private val includePhone = false
    }

}
