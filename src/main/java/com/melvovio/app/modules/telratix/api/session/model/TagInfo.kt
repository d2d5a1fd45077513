/*
 * Named tag with an enabled flag that starts out false.
 */
package com.melvovio.app.modules.telratix.api.session.model

open class TagInfo {
    lateinit var name: String
    var enabled: Boolean = false
}
