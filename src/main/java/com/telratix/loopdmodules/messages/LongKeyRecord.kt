/*
 * Realm-persisted record holding only a Long key, which defaults to 0 and is applied through
 * setKey in init.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class LongKeyRecord(
    key: Long = 0
) : RealmObject() {
    @JvmField var key: Long = 0

    init {
        setKey(key)
    }

    open fun getKey(): Long = key()

    fun key() = key

    open fun setKey(key: Long) {
        this.key = key
    }

}
