/*
 * Realm-persisted on/off flag; every accessor and updater reads or writes the one private enabled
 * field.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class EnabledFlag (
    enabled: Boolean = true
) : RealmObject() {

    /**
     * Starts false, but init then overwrites it with the constructor argument, which defaults to
     * true.
     */
    private var enabled: Boolean = false

    val isEnabled: Boolean
        get() = enabled()

    init {
        enabled(enabled)
    }

    fun updateEnabled(enabled: Boolean) {
        enabled(enabled)
    }

    fun enabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun enabled(): Boolean {
        return this.enabled
    }
}
