/*
 * User record whose fields must all be assigned before toProfile turns it into a ContentRecord.
 */
package com.melvovio.app.modules.telratix.api.session.model

import com.telratix.loopdmodules.messages.ContentRecord

open class UserRecord {
    lateinit var id: String
    lateinit var firstName: String
    lateinit var lastName: String
    lateinit var email: String

    /**
     * Throws NumberFormatException if id is not numeric.
     */
    fun toProfile() = ContentRecord(
        id.toLong(),
        firstName,
        email,
        lastName
    )
}
