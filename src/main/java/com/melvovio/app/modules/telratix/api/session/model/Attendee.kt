package com.melvovio.app.modules.telratix.api.session.model

open class Attendee {
    var requestId: Long = 0
    lateinit var externalUserId: String
    /**
     * respondedAt stays null until the request is answered.
     */
    var respondedAt: Long? = null
}
