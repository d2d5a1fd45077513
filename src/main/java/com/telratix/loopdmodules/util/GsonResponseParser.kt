package com.telratix.loopdmodules.util

import com.google.gson.Gson
import com.telratix.loopdmodules.errormessage.InterestsComponent
import com.telratix.loopdmodules.messages.RangeHolder

class GsonResponseParser : InterestsComponent {

    private val gson = Gson()

    override fun parseErrorCode(responseBody: String): Int? {
        val rangeHolder = gson.fromJson(responseBody, RangeHolder::class.java)
        // statusCode wins over code: a body with statusCode 404 and code 1 yields 404.
        return rangeHolder.getBounds()?.getMin() ?: rangeHolder.getBounds()?.getMax()
    }

    override fun parseErrorMessage(responseBody: String): String? {
        val rangeHolder = gson.fromJson(responseBody, RangeHolder::class.java)
        return rangeHolder.getBounds()?.getLabel()
    }
}
