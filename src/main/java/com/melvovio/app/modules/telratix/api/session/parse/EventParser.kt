/*
 * Maps data rows to MessageRecord objects by reading named columns.
 */
package com.melvovio.app.modules.telratix.api.session.parse

import com.telratix.loopdmodules.messages.MessageRecord
import com.melvovio.app.utils.DataRow

/**
 * Converts data rows into profile records
 */

object EventParser {
    /**
     * The last argument is the segment after the first underscore in external_id, so "ev_42" gives
     * 42; it is null when there is no underscore.
     */
    fun parseEvent(tcObject: DataRow) =
        MessageRecord(
            tcObject["id", "0"].toLong(),
            tcObject["eventid"],
            tcObject["name"],
            tcObject["firstname"],
            tcObject["company"],
            tcObject["function"],
            tcObject["email"],
            tcObject["phonenr"],
            tcObject["imageurl"],
            tcObject["external_id"]?.split("_")?.let { if (it.size >= 2) it[1].toLong() else null }
        )

    /**
     * Keeps the input order and size.
     */
    fun parseEvents(tcObjects: List<DataRow>) = tcObjects.map(::parseEvent)
}
