/*
 * Loads attendee rows from the local database through DatabaseHelper and turns them into
 * MessageRecord lists with EventParser. One lookup matches rows to the current event's id, another
 * to a list of external ids, and a third reuses the first and drops records whose timestamp equals
 * the external user id from LoginChecker.
 */
package com.melvovio.app.modules.telratix.attendees

import android.content.Context
import com.telratix.loopdmodules.messages.MessageRecord
import com.melvovio.app.modules.telratix.api.session.parse.EventParser
import com.melvovio.app.utils.CurrentEvent
import com.melvovio.app.utils.database.DatabaseHelper
import com.melvovio.app.utils.LoginChecker

class AttendeeDataSource(private val context: Context) {

    fun getAttendees(): List<MessageRecord> {
        val events = DatabaseHelper.queryAll(
                "attendees",
                "eventid",
                CurrentEvent.getInstance().eventId)
        return EventParser.parseEvents(events)
    }

    fun getAttendeesByExternalIds(ids: List<Long>): List<MessageRecord> {
        // External ids are stored with an "etouches_" prefix
        val internalIds = StringBuilder()
        // Builds a comma-separated list of quoted ids for the IN clause, so ids [7, 9] become
        // 'etouches_7','etouches_9'.
        var i = 0
        while (i < ids.size) {
            if (i > 0) internalIds.append(",")
            internalIds.append("'").append("etouches_").append(ids[i]).append("'")
            i++
        }

        val events = DatabaseHelper.queryRaw(
                "SELECT * FROM attendees WHERE external_id IN (" + internalIds + ")")

        return EventParser.parseEvents(events)
    }

    fun getOtherAttendees(): List<MessageRecord> {
        // Read once before filtering, so every record is compared with the same value.
        val myUserId = LoginChecker.getExternalUserId(context)
        // Keeps attendees without an id and everyone except the logged-in user
        return getAttendees().filter {
            val id = it.timestamp
            id == null || id != myUserId
        }
    }
}
