/*
 * Holds one attendee's profile on top of the Attendee base type and builds instances from
 * DiscoveredAttendee records. fromDiscovered copies the record field by field, and
 * fromDiscoveredList applies it to each element in order. The rank and subtitle properties are
 * derived from the stored fields rather than stored themselves.
 */
package com.melvovio.app.modules.telratix.beacon.attendee

import com.telratix.loopdmodules.messages.MessageSummary as DiscoveredAttendee
import com.melvovio.app.modules.telratix.tracking.names.NamePair as Attendee

class AttendeeModel : Attendee() {
    var starred = false
    var photoUrl: String? = null
    var firstName2: String? = null
    var jobTitle: String? = null
    var company: String? = null
    var interests: List<String>? = null
    var position = 0
    var connected = false
    var nearby = false
    var lastSeenMillis: Long? = 0
    /**
     * Reads and writes position, so rank and position always hold the same value.
     */
    var rank: Int
        get() = position
        set(value) { position = value }
    val isConnected get() = connected
    val isNearby get() = nearby
    val isStarred get() = starred

    /**
     * Empty strings count as missing: both missing gives null, both set gives "Engineer at X",
     * only a job title gives "Engineer", and only a company gives "at X".
     */
    val subtitle: String?
        get() {
            if (jobTitle.isNullOrEmpty() && company.isNullOrEmpty()) {
                return null
            } else if (jobTitle.isNullOrEmpty().not() && company.isNullOrEmpty().not()) {
                return "$jobTitle at $company"
            } else if (jobTitle.isNullOrEmpty().not()) {
                return jobTitle
            } else {
                return "at $company"
            }
        }



    companion object {
        fun fromDiscovered(discoveredAttendee: DiscoveredAttendee): AttendeeModel {
            val attendee = AttendeeModel()
            // lastSeenMillis is taken straight from externalId, with no null check.
            attendee.lastSeenMillis = discoveredAttendee.externalId
            // Null source fields are skipped, so the new instance keeps whatever value it already
            // holds for that field.
            if (discoveredAttendee.displayLabel != null) {
                attendee.photoUrl = discoveredAttendee.displayLabel
            }
            // Interests are copied without a null check, so a null list stays null.
            attendee.interests = discoveredAttendee.interests
            if (discoveredAttendee.displaySender != null) {
                attendee.firstName = discoveredAttendee.displaySender
            }
            if (discoveredAttendee.subject != null) {
                attendee.lastName = discoveredAttendee.subject
            }
            if (discoveredAttendee.recipient != null) {
                attendee.jobTitle = discoveredAttendee.recipient
            }
            if (discoveredAttendee.category != null) {
                attendee.company = discoveredAttendee.category
            }
            return attendee
        }

        fun fromDiscoveredList(discoveredAttendees: List<DiscoveredAttendee>): List<AttendeeModel> {
            return discoveredAttendees.map { fromDiscovered(it) }
        }
    }
}
