package com.telratix.loopdmodules.messages

/**
 * All getters may return null, and callers must handle each one separately.
 */
class RangeHolder {
    private var bounds: Bounds? = null

    fun getBounds() = bounds

    class Bounds {
        private var min: Int? = null
        private var label: String? = null
        private var max: Int? = null

        fun getMin() = min

        fun getLabel() = label

        fun getMax() = max
    }
}
