package com.melvovio.app.modules.telratix.api.session

/**
 * Token record
 */
open class SessionToken {
    /**
     * Reading value before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var value: String                          // The session token
    var id: Long? = null
}
