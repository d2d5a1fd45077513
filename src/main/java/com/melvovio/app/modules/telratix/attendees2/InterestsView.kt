/*
 * MVP view contract through which the presenter drives loading state, messages, the attendee list
 * and the timestamp.
 */
package com.melvovio.app.modules.telratix.attendees2

import android.widget.Toast
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel

interface InterestsView : MvpView {

    fun showLoading()

    fun hideLoading()

    fun showMessage(msgRes: Int)

    fun showAttendees(attendeeList: List<AttendeeModel>)

    fun showTimestamp(timeMillis: Long)

    /**
     * Takes literal text or a string resource plus format args; all parameters are optional.
     */
    fun showToast(text: String? = null, textRes: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg args: Any?)
}
