package com.melvovio.app.modules.telratix.api.session

/**
 * Data class for login info
 */
data class LoginInfo(
    val timestamp: Long,
    val attendeeId: Long,                       // etouches attendee identifier
    val userId: Long,                           // user identifier
    val login: String,
    val hash: String,
    val eventId: Long)                          // event id
{
    /**
     * The output labels attendeeId as etouchesAttendeeId, so log searches must use that label.
     */
    override fun toString(): String {
        return "LoginInfo(timestamp=$timestamp, etouchesAttendeeId=$attendeeId, userId=$userId, login=$login, hash=$hash, eventId=$eventId)"
    }
}
