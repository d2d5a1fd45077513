/*
 * Turns a MessageDetail into a Booking, storing sender and subject in the inherited first and last
 * name fields, and gives a short text built from title and location. fromRequest copies one field
 * at a time, and fromRequests calls it for each input in order. Read time, label and timestamp are
 * the only values copied conditionally or as given.
 */
package com.melvovio.app.modules.telratix.booking.mapper

import com.telratix.loopdmodules.messages.MessageDetail
import com.melvovio.app.modules.telratix.tracking.names.NamePair

class Booking : NamePair() {

    var requestId: Long? = null
    var location: String? = null
    var title: String? = null
    var tags: List<String>? = null
    var note: String? = null
    var timestamp: Long = 0
    val displayName get() = fullName
    val imageUrl get() = note

    /**
     * Gives null when both fields are null or empty. Title "Lunch" with location "Hall" gives
     * "Lunch at Hall", and location alone gives "at Hall".
     */
    fun describe(): String? {
        return when {
            title.isNullOrEmpty() && location.isNullOrEmpty() -> null
            !title.isNullOrEmpty() && !location.isNullOrEmpty() -> "$title at $location"
            !title.isNullOrEmpty() -> title
            else -> "at $location"
        }
    }

    companion object Factory {

        fun fromRequest(requester: MessageDetail): Booking {
            val booking = Booking()
            booking.firstName = requester.displaySender
            // When displayReadAt is null, timestamp stays 0.
            requester.displayReadAt?.let { booking.timestamp = it }
            // Skipping empty labels keeps note, and so imageUrl, null rather than "".
            if (!requester.displayLabel.isNullOrEmpty()) {
                booking.note = requester.displayLabel
            }
            booking.requestId = requester.displayTimestamp
            booking.lastName = requester.displaySubject ?: ""
            // These fall back to "", so describe returns null when both are missing.
            booking.title = requester.displayCategory ?: ""
            booking.location = requester.displayRecipient ?: ""

            return booking
        }

        fun fromRequests(requesters: List<MessageDetail>): List<Booking> {
            val items: MutableList<Booking> =
                java.util.ArrayList(requesters.size)
            for (item in requesters) {
                items.add(Factory.fromRequest(item))
            }
            return items
        }

    }
}
