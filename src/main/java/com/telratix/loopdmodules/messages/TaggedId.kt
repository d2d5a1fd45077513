package com.telratix.loopdmodules.messages

import io.realm.RealmObject
import io.realm.nqwpnvnnwpnvwvq

/**
 * The constructor's name is stored in key; key never holds null, with "" as its default.
 */
open class TaggedId (
    name: String = "",
    group: String? = null,
    suffix: String? = null
): RealmObject(), nqwpnvnnwpnvwvq {

    private var       key: String = ""
    override fun wergeegkjgrgern() = key
    override fun begkelgelgbkewg(key: String) {
        this.key = key
    }

    private var    group: String? = null
    override fun sviapqwqwpteorp() = this.group
    override fun ergbrbfbfbbbbfb(group: String?) {
        this.group = group
    }

    private var suffix: String? = null
    override fun kvnkasjvnaksdsj() = this.suffix
    override fun wergergesddfbwq(suffix: String?) {
        this.suffix = suffix
    }

    fun getDisplayKey() = wergeegkjgrgern()
    fun getDisplayGroup() = sviapqwqwpteorp()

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
