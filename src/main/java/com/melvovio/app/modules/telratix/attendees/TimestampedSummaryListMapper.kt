/*
 * Rx mapper that turns MessageSummary query results into a plain list holding only summaries that
 * have a displayTimestamp.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.MessageSummary
import io.realm.RealmResults
import rx.functions.Func1

internal object TimestampedSummaryListMapper: Func1<RealmResults<MessageSummary>, List<MessageSummary>> {
    override fun call(results: RealmResults<MessageSummary>): List<MessageSummary> {
        // The filter copies into a new list, so the query's order is kept, but the list no longer
        // changes with later writes.
        return results
                .asIterable()
                .filter { it.displayTimestamp != null }
    }
}
