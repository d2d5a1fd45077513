/*
 * Turns a Gson JsonElement into an ApiPayload by re-serializing it to a string and letting Gson
 * fill the nullable message.
 */
package com.telratix.loopdmodules.messages

import com.google.gson.Gson
import com.google.gson.JsonElement

class ApiPayload {
    val message: String? = null

    companion object {
        fun fromJson(jsonElement: JsonElement): ApiPayload {
            val gson = Gson()
            val jsonString = jsonElement.toString()
            return gson.fromJson(jsonString, ApiPayload::class.java)
        }
    }
}
