/*
 * Rx filter that lets MessageSummary results through only when isLoaded is true, which skips
 * asynchronous queries still in progress.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.MessageSummary
import io.realm.RealmResults
import rx.functions.Func1

internal object LoadedSummaryFilter: Func1<RealmResults<MessageSummary>, Boolean> {
    override fun call(realmResults: RealmResults<MessageSummary>): Boolean {
        return realmResults.isLoaded
    }
}
