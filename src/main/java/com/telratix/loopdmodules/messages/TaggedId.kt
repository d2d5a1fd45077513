/*
 * Realm-persisted tag whose init copies name, group and suffix arguments into differently named
 * fields; isActive tests the suffix and userId parses the group.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class TaggedId (
    name: String = "",
    group: String? = null,
    suffix: String? = null
): RealmObject() {

    @JvmField var name: String = ""
    fun name() = name
    fun name(key: String) {
        this.name = key
    }

    private var registrantExternalId: String? = null
    fun registrantExternalId() = this.registrantExternalId
    fun registrantExternalId(group: String?) {
        this.registrantExternalId = group
    }

    private var isdeleted: String? = null
    fun isdeleted() = this.isdeleted
    fun isdeleted(suffix: String?) {
        this.isdeleted = suffix
    }

    val displayKey get() = name()
    fun getDisplayGroup() = registrantExternalId()
    /**
     * True only when the stored suffix is exactly "0"; a null suffix or any other string gives
     * false.
     */
    val isActive get() = isdeleted() == "0"
    val userId get() = parseGroupId()

    // The id is the second "_"-separated part of the group.
    fun parseGroupId(): Long? {
        return getDisplayGroup()?.let {
            val parts = it.split("_")
            // For example, group "a_42" gives 42 and group "a" gives null. A non-numeric second
            // part such as "a_b" makes toLong throw NumberFormatException.
            if (parts.size >= 2) parts[1].toLong() else null
        }
    }

    init {
        name(name)
        registrantExternalId(group)
        isdeleted(suffix)
    }
}
