package com.melvovio.app.modules.telratix.tracking.names

open class NamePair(var firstName: String? = null,
                    var lastName: String? = null)
{
    /**
     * Both parts are joined with one space, so "Ann" and "Lee" give "Ann Lee".
     */
    val fullName: String
        get() = listOf(firstName, lastName).joinToString(" ")
}
