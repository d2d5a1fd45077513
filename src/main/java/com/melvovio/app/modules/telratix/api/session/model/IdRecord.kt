/*
 * Mutable holder for a single numeric id, which defaults to zero.
 */
package com.melvovio.app.modules.telratix.api.session.model

open class IdRecord {
    var id: Long = 0
}
