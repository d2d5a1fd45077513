/*
 * Instances log an event with an optional module id and properties; the companion helpers pass
 * messages and throwables directly to Logger.log.
 */
package com.melvovio.app.modules.telratix.tracking.events

import com.telratix.loopdmodules.util.Logger

interface AnalyticsLogger {

    fun logEvent(event: String?, moduleId: Int?, vararg properties: Any?)

    companion object {
        fun logEvent(message: String) = Logger.log(message)

        fun logEvent(e: Throwable) = Logger.log(e)

        fun logError(e: Throwable) = Logger.log(e)
    }
}
