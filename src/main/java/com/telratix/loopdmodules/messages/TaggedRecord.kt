/*
 * Realm-persisted record of a key, name and path, filled through setters in init. The key defaults
 * to 0 and the other fields to null.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class TaggedRecord(
    key: Long = 0,
    name: String? = null,
    path: String? = null
) : RealmObject() {
    private var key: Long = 0
    private var name: String? = null
    private var path: String? = null

    init {
        setKey(key)
        name(name)
        path(path)
    }

    fun path() = path

    fun name() = name

    /**
     * Only path has a get-prefixed accessor; name is read through name().
     */
    open fun getPath(): String? = path()

    fun key() = key

    open fun setKey(key: Long) {
        this.key = key
    }

    fun name(name: String?) {
        this.name = name
    }

    fun path(path: String?) {
        this.path = path
    }

}
