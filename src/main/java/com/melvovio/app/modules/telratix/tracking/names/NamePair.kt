package com.melvovio.app.modules.telratix.tracking.names

open class NamePair(var firstName: String? = null,
                    var lastName: String? = null)
{
    /**
     * Both parts are joined with one space, so "Ann" and "Lee" give "Ann Lee"; a null part is left out.
     */
    val fullName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ")
}
