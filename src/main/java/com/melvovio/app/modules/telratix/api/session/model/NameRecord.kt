/*
 * Holder for one name, which must be set before it is read.
 */
package com.melvovio.app.modules.telratix.api.session.model

open class NameRecord {
    lateinit var name: String
}
