/*
 * Rx filter that passes TaggedId query results only after isLoaded shows the query has completed
 * loading.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.TaggedId
import io.realm.RealmResults
import rx.functions.Func1

internal object LoadedTaggedIdFilter: Func1<RealmResults<TaggedId>, Boolean> {
    override fun call(realmResults: RealmResults<TaggedId>): Boolean {
        return realmResults.isLoaded
    }
}
