package com.melvovio.app.modules.telratix.api.session.model

import com.telratix.loopdmodules.messages.GeoPoint
import java.util.Date

/**
 * All fields are lateinit, so reading any before assignment throws.
 */
open class Schedule {
    lateinit var title: String
    lateinit var date: Date
    lateinit var venue: GeoPoint
    lateinit var description: String
}
