package com.telratix.loopdmodules.util

import com.google.gson.Gson
import com.telratix.loopdmodules.errormessage.ResponseParser
import com.telratix.loopdmodules.messages.RangeHolder

class GsonResponseParser : ResponseParser {

    private val gson = Gson()

    override fun parseStatusCode(responseBody: String): Int? {
        val rangeHolder = gson.fromJson(responseBody, RangeHolder::class.java)
        // statusCode wins over code: a body with statusCode 404 and code 1 yields 404.
        return rangeHolder.bounds.statusCode ?: rangeHolder.bounds.code
    }

    override fun parseMessage(responseBody: String): String? {
        val rangeHolder = gson.fromJson(responseBody, RangeHolder::class.java)
        return rangeHolder.bounds.message
    }
}
