/*
 * Shows pending contact requests and lets the user accept, reject or open one. The repository's
 * request stream is mapped to Booking items and delivered to the view on the main thread, and a
 * copy of each list is kept so that list positions can be turned into request timestamps. Accept
 * and reject calls run on an io thread and, on success, delete the local request and remove the
 * item from the copy. attachView opens the realm before any loading, and detachView closes it and
 * cancels the stream.
 */
package com.melvovio.app.modules.telratix.contactrequests

import android.os.Handler
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.errormessage.ErrorMessageMapper
import com.telratix.loopdmodules.messages.MessageDetail
import com.melvovio.app.modules.telratix.api.session.Placeholder
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.api.session.model.Schedule
import com.melvovio.app.modules.telratix.attendees.ConnectionsRepository
import com.melvovio.app.modules.telratix.booking.mapper.Booking
import io.realm.RealmResults
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers
import timber.log.Timber

class UserContactsPresenter(private val userService: ConnectionsRepository) :
	MvpBasePresenter<ContactRequestsView>() {


	/**
	 * Cancelled before each resubscribe and on detach, so only one request stream updates the view
	 * at a time.
	 */
	private var contactItems: Subscription? = null
	/**
	 * Last list shown to the view; confirmContact and deleteContact index it by position, so it
	 * has to follow the view's order.
	 */
	private var contactItems2: ArrayList<Booking>? = null

	override fun attachView(view: ContactRequestsView) {
		super.attachView(view)
		userService.openRealm()
	}

	override fun detachView(retainInstance: Boolean) {
		super.detachView(retainInstance)
		userService.closeRealm()
		contactItems?.unsubscribe()

	}


	fun refreshContacts() {
		loadContacts()
	}


	private fun loadContacts() {
		contactItems?.unsubscribe()
		// onBackpressureLatest keeps only the newest result when emissions outpace the main
		// thread.
		contactItems = userService.observeRequesters()
			.onBackpressureLatest()
			.serialize()
			.map(RelationshipMapper)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				// A copy is stored because successful actions later remove items from it.
				contactItems2 = ArrayList(it)
				view?.showContactRequests(it)
			})
	}


	fun confirmContact(position: Int) {
		runIfNotLoading {
			// Null only before the first list arrives; an out-of-range position makes
			// ArrayList.get throw.
			val booking = contactItems2?.get(position)

			if (booking != null) {
				val timestamp = booking.timestamp
				view?.showLoading()
				userService.acceptContactRequest(timestamp)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(object : SingleSubscriber<Placeholder>() {
						override fun onSuccess(t: Placeholder) {
							userService.deleteLocalRequest(timestamp)
							// Only accepting refreshes the contacts list; rejecting skips this.
							loadRelationships()
							contactItems2?.remove(booking)

							val itemPosition = view?.getPositionForItem(position)
							// A negative position from the view switches it to the empty state.
							if (itemPosition != null && itemPosition < 0) {
								view?.showEmptyState()
							}
							// hideLoading waits 100 ms; until then isLoading can keep
							// runIfNotLoading rejecting further taps.
							Handler().postDelayed({
								view?.hideLoading()
							}, 100)
						}

						override fun onError(e: Throwable) {
							Timber.e(e)
							view?.showToast(ErrorMessageMapper.getErrorMessage(e))
							view?.hideLoading()
						}
					})
			}
		}
	}

	fun deleteContact(position: Int) {
		runIfNotLoading {
			val booking = contactItems2?.get(position)
			if (booking != null) {
				val timestamp = booking.timestamp
				view?.showLoading()
				userService.rejectContactRequest(timestamp)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(object : SingleSubscriber<Placeholder>() {
						override fun onSuccess(t: Placeholder) {
							userService.deleteLocalRequest(timestamp)
							contactItems2?.remove(booking)

							val itemPosition = view?.getPositionForItem(position)
							if (itemPosition != null && itemPosition < 0) {
								view?.showEmptyState()
							}

							Handler().postDelayed({
								view?.hideLoading()
							}, 100)
						}

						override fun onError(e: Throwable) {
							Timber.e(e)
							view?.showToast(ErrorMessageMapper.getErrorMessage(e))
							view?.hideLoading()
						}
					})
			}
		}
	}


	private fun loadRelationships() {
		userService.getContactsRx()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(object : SingleSubscriber<Response<Schedule>>() {
				override fun onSuccess(response: Response<Schedule>) {
					// Nothing to do on success, only errors are reported
				}

				override fun onError(e: Throwable) {
					Timber.e(e)
					view?.showToast(ErrorMessageMapper.getErrorMessage(e))
				}
			})
	}

	fun openContact(position: Int) {
		runIfNotLoading {
			view?.showMessage(position)
		}
	}

	private fun runIfNotLoading(block: () -> Unit) {
		// With no view attached, the comparison is false, so the block still runs and its view
		// calls do nothing.
		if (view?.isLoading() == true) {
			Timber.d("Is loading... ignore action")
		} else {
			block.invoke()
		}
	}


	/**
	 * Converts each realm result set with Booking.fromRequests for the map step in loadContacts.
	 */
	private object RelationshipMapper : Func1<RealmResults<MessageDetail>, List<Booking>> {
		override fun call(t: RealmResults<MessageDetail>): List<Booking> {
			return Booking.fromRequests(t)

		}
	}


}
