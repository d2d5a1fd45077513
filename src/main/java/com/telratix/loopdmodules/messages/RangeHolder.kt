package com.telratix.loopdmodules.messages

import com.google.gson.annotations.SerializedName

/**
 * All getters may return null, and callers must handle each one separately.
 */
class RangeHolder {
    @SerializedName("error")
    private var bounds: Bounds? = null

    fun getBounds() = bounds

    class Bounds {
        @SerializedName("code")
        private var min: Int? = null
        @SerializedName("message")
        private var label: String? = null
        @SerializedName("statusCode")
        private var max: Int? = null

        fun getMin() = min

        fun getLabel() = label

        fun getMax() = max
    }
}
