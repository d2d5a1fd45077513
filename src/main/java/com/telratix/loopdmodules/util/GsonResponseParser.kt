/*
 * Reads the error code or message from a response body, deserialized as a RangeHolder with one
 * shared Gson instance.
 */
package com.telratix.loopdmodules.util

import com.google.gson.Gson
import com.telratix.loopdmodules.errormessage.InterestsComponent
import com.telratix.loopdmodules.messages.RangeHolder

class GsonResponseParser : InterestsComponent {

    private val gson = Gson()

    override fun parseErrorCode(responseBody: String): Int? {
        // If rangeHolder or its error is null, the safe calls make the result null.
        val rangeHolder = gson.fromJson(responseBody, RangeHolder::class.java)
        // code wins over statusCode: a body with statusCode 409 and code 1002 yields 1002.
        return rangeHolder?.getError()?.getCode() ?: rangeHolder?.getError()?.getStatusCode()
    }

    override fun parseErrorMessage(responseBody: String): String? {
        // Parses the body again on its own, so code and message lookups each deserialize from
        // scratch.
        val rangeHolder = gson.fromJson(responseBody, RangeHolder::class.java)
        return rangeHolder?.getError()?.getMessage()
    }
}
