/*
 * Realm transaction that deletes the first ArticleRecord whose externalId equals the given value.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.ArticleRecord
import io.realm.Realm

internal class ExternalIdDeleteWriter(private val externalId: Long): Realm.Transaction {
    override fun execute(realm: Realm) {
        // Because of the !!, the transaction throws when no record matches.
        realm.where(ArticleRecord::class.java).equalTo("externalId", externalId).findFirst()!!.deleteFromRealm()
    }
}
