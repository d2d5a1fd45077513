/*
 * Extracts an optional error code and message from a string; both may throw.
 */
package com.telratix.loopdmodules.errormessage

interface InterestsComponent {
    @Throws(Exception::class)
    fun parseErrorCode(message: String): Int?

    @Throws(Exception::class)
    fun parseErrorMessage(message: String): String?
}
