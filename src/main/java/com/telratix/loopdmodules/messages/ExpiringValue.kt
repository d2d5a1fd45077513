/*
 * Holds an optional string value; hasNoExpiry is true only when expiresAt is null.
 */
package com.telratix.loopdmodules.messages

import java.util.Date

class ExpiringValue {
    val value: String? = null
    private val expiresAt: Date? = null

    val hasNoExpiry: Boolean
        get() {
            return expiresAt == null
        }
}
