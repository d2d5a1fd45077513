package com.telratix.loopdmodules.messages

import io.realm.RealmObject
import io.realm.dfghjklmnbvcxzq

open class LongKeyRecord(
    key: Long = 0
) : RealmObject(), dfghjklmnbvcxzq {
    private var key: Long = 0

    /**
     * setKey is open, so an override runs here during construction, before subclass initializers.
     */
    init {
        setKey(key)
    }

    open fun getKey(): Long = ergbrbfbfbbbbfb()

    override fun ergbrbfbfbbbbfb() = key

    open fun setKey(key: Long) {
        this.key = key
    }

}
