/*
 * Rx filter that holds back ArticleRecord query results until isLoaded reports them ready, so
 * subscribers never see an unfinished query.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.ArticleRecord
import io.realm.RealmResults
import rx.functions.Func1

internal object LoadedRealmFilter: Func1<RealmResults<ArticleRecord>, Boolean> {
    override fun call(realmResults: RealmResults<ArticleRecord>): Boolean {
        return realmResults.isLoaded
    }
}
