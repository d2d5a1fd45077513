/*
 * Fills a ProfileView from a contact record and answers the view's actions on it. attachView opens
 * the repository's realm; detachView closes it and cancels the subscription made by loadUser.
 * loadUser stores each emitted record in user, and showEmail, share and showPhone read that stored
 * record. The messaging methods instead query the attendees row whose external_id is "etouches_"
 * plus userId.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.messages.ArticleRecord
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.melvovio.app.utils.database.DatabaseHelper
import com.tbruyelle.rxpermissions.RxPermissions
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ProfilePresenter(private val userId: Long,
                       private val userService: ConnectionsRepository,
                       private val rxPermissions: RxPermissions) : MvpBasePresenter<ProfileView>() {

    /**
     * Set by loadUser and cancelled in detachView.
     */
    private var subscription: Subscription? = null
    /**
     * Null until the first emission, or after a null one; the show and share methods then do
     * nothing.
     */
    private var user: ArticleRecord? = null

    override fun attachView(view: ProfileView) {
        super.attachView(view)
        userService.openRealm()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.closeRealm()

        subscription?.unsubscribe()
    }

    /**
     * When canSendMessage is false, nothing reaches the view.
     */
    fun onMessageClicked() {
        if (canSendMessage()) {
            view?.enableMessaging()
        }
    }

    fun loadUser() {
        subscription = userService.observeContactByExternalId(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { user ->
                    this.user = user
                    // A null record is still stored, but the view is left as it was.
                    if (user != null) {
                        val rating = user.tags
                        // Null or empty tags fall back to the bundled default image.
                        if (rating.isNullOrEmpty()) {
                            view?.showDefaultAvatar(R.drawable.default_profile_image)
                        } else {
                            view?.showAvatar(rating)
                        }
                        view?.showTitle(user.fullLocation)

                        // A null label is shown as an empty string.
                        view?.showLocation(user.locationLabel ?: "")

                        // The same city value is what showEmail later passes on.
                        if (user.city.isNullOrEmpty()) {
                            view?.hideCompany()
                        } else {
                            view?.showCompany()
                        }

                        // The same author value is what showPhone later passes on.
                        if (user.author.isNullOrEmpty()) {
                            view?.hideSubtitle()
                        } else {
                            view?.showSubtitle()
                        }
                    }
                }
    }

    fun showEmail() {
        val email = user?.city
        if (!email.isNullOrEmpty()) {
            view?.showEmail(email!!)
        }
    }

    fun share() {
        val text = user?.fullLocation
        if (!text.isNullOrEmpty()) {
            view?.share(text!!)
        }
    }

    fun showPhone() {
        val phone = user?.author
        if (!phone.isNullOrEmpty()) {
            view?.showPhone(phone!!)
        }
    }

    fun sendMessage() {
        view?.run {
            // Inside view.run, getString resolves to the view's method; for userId 42 the lookup
            // key is "etouches_42", and a null id sends nothing.
            val id: String? = DatabaseHelper.queryFirst("attendees", "external_id", "etouches_$userId").getString("id")
            val text: String = getString("attendee_action_send_message")

            if (id != null) {
                sendMessage(id, text)
            }
        }
    }

    fun canSendMessage(): Boolean {
        val eventId = DatabaseHelper.queryFirst("attendees", "external_id", "etouches_$userId").getString("eventid")

        // The event needs a launcher of module type 64 and the attendee must allow messaging
        val launchers = DatabaseHelper.countRows("launchers", "eventid == '$eventId' AND moduletypeid", "64")
        // The flag defaults to "0", so only an exact "1" allows messaging.
        val allowMessaging = DatabaseHelper.queryFirst("attendees", "external_id", "etouches_$userId").getString("allowmessaging", "0") == "1"

        // For example, 2 launchers with "1" gives true, while 0 launchers gives false.
        return (launchers > 0) and allowMessaging
    }
}
