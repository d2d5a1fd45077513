package com.telratix.loopdmodules.messages

import io.realm.RealmObject

/**
 * The constructor's name is stored in key; key never holds null, with "" as its default.
 */
open class TaggedId (
    name: String = "",
    group: String? = null,
    suffix: String? = null
): RealmObject() {

    @JvmField var name: String = ""
    fun wergeegkjgrgern() = name
    fun begkelgelgbkewg(key: String) {
        this.name = key
    }

    private var registrantExternalId: String? = null
    fun sviapqwqwpteorp() = this.registrantExternalId
    fun ergbrbfbfbbbbfb(group: String?) {
        this.registrantExternalId = group
    }

    private var isdeleted: String? = null
    fun kvnkasjvnaksdsj() = this.isdeleted
    fun wergergesddfbwq(suffix: String?) {
        this.isdeleted = suffix
    }

    val displayKey get() = wergeegkjgrgern()
    fun getDisplayGroup() = sviapqwqwpteorp()
    val isActive get() = kvnkasjvnaksdsj() == "0"
    val userId get() = parseGroupId()

    // The id is the second "_"-separated part of the group.
    fun parseGroupId(): Long? {
        // A null group gives null. "a_42_x" gives 42; "a" gives null; "a_" or "a_b" throws
        // NumberFormatException from toLong.
        return getDisplayGroup()?.let {
            val parts = it.split("_")
            val ndx = 1
            if (parts.size >= 2) parts[ndx].toLong() else null
        }
    }

    init {
        begkelgelgbkewg(name)
        ergbrbfbfbbbbfb(group)
        wergergesddfbwq(suffix)
    }
}
