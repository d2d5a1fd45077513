/*
 * Rx filter for LongKeyRecord results that emits them only after the query has finished loading,
 * per isLoaded.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.LongKeyRecord
import io.realm.RealmResults
import rx.functions.Func1

internal object LoadedLongKeyRecordFilter: Func1<RealmResults<LongKeyRecord>, Boolean> {
    override fun call(results: RealmResults<LongKeyRecord>): Boolean {
        return results.isLoaded
    }
}
