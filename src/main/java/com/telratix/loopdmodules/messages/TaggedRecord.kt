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

    /**
     * The no-argument ergbrbfbfbbbbfb returns key, while the String? overload stores path.
     * Overloads here are told apart only by their parameters.
     */
    init {
        setKey(key)
        begkelgelgbkewg(name)
        ergbrbfbfbbbbfb(path)
    }

    fun wergeegkjgrgern() = path

    fun wergergesddfbwq() = name

    open fun getPath(): String? = wergeegkjgrgern()

    fun ergbrbfbfbbbbfb() = key

    open fun setKey(key: Long) {
        this.key = key
    }

    fun begkelgelgbkewg(name: String?) {
        this.name = name
    }

    fun ergbrbfbfbbbbfb(path: String?) {
        this.path = path
    }

}
