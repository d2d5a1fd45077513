/*
 * Gson target for a JSON body whose "error" object carries code, message and statusCode. The
 * fields have only getters, so Gson fills them, and any key absent from the JSON reads as null.
 */
package com.telratix.loopdmodules.messages

import com.google.gson.annotations.SerializedName

class RangeHolder {
    @SerializedName("error")
    private var error: Bounds? = null

    fun getError() = error

    class Bounds {
        @SerializedName("code")
        private var code: Int? = null
        @SerializedName("message")
        private var message: String? = null
        @SerializedName("statusCode")
        private var statusCode: Int? = null

        fun getCode() = code

        fun getMessage() = message

        fun getStatusCode() = statusCode
    }
}
