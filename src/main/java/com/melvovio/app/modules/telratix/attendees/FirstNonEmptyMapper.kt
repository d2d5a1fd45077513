/*
 * Rx mapper that turns ArticleRecord query results into their first element, or null when the
 * results hold none.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.ArticleRecord
import io.realm.RealmResults
import rx.functions.Func1

internal object FirstNonEmptyMapper: Func1<RealmResults<ArticleRecord>, ArticleRecord?> {
    override fun call(results: RealmResults<ArticleRecord>): ArticleRecord? = when {
        // The emptiness check comes first because first() throws on empty results.
        results.isEmpty() -> null
        else -> results.first()
    }
}
