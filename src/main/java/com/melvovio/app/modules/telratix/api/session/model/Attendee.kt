package com.melvovio.app.modules.telratix.api.session.model

open class Attendee {
    var id: Long = 0
    lateinit var name: String
    /**
     * checkedIn stays null until assigned, which is not the same as false.
     */
    var checkedIn: Boolean? = null
}
