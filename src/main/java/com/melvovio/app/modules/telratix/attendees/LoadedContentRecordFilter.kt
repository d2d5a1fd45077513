/*
 * Rx filter that passes ContentRecord query results only once isLoaded is true, so an unfinished
 * asynchronous query is skipped.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.ContentRecord
import io.realm.RealmResults
import rx.functions.Func1

internal object LoadedContentRecordFilter: Func1<RealmResults<ContentRecord>, Boolean> {
    override fun call(results: RealmResults<ContentRecord>): Boolean {
        return results.isLoaded
    }
}
