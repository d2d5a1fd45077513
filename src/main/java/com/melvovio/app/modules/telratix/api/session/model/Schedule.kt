/*
 * Schedule entry with a date, a venue location and a connection status; only the connection source
 * may be null.
 */
package com.melvovio.app.modules.telratix.api.session.model

import com.telratix.loopdmodules.messages.GeoPoint
import java.util.Date

open class Schedule {
    lateinit var id: String
    lateinit var connectionDate: Date
    lateinit var venue: GeoPoint
    lateinit var connectionStatus: String
    var connectionSource: String? = null
}
