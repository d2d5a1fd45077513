/*
 * Realm transaction that replaces every stored ArticleRecord with the given list.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.ArticleRecord
import io.realm.Realm

internal class ArticleRecordListWriter(private val list: List<ArticleRecord>): Realm.Transaction {
    override fun execute(realm: Realm) {
        // Clearing first means the stored table ends up holding only the given list.
        realm.delete(ArticleRecord::class.java)
        realm.copyToRealm(list)
    }
}
