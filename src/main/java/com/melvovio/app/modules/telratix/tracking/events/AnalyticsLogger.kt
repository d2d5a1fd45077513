package com.melvovio.app.modules.telratix.tracking.events

interface AnalyticsLogger {

    /**
     * Extra properties are a vararg of any type, and null entries are allowed.
     */
    fun logEvent(event: String, moduleId: Int?, vararg properties: Any?)

}
