/*
 * Realm transaction that wipes all MessageSummary rows and inserts the given list, so only that
 * list remains.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.MessageSummary
import io.realm.Realm

internal class MessageSummaryListWriter(private val list: List<MessageSummary>): Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.delete(MessageSummary::class.java)
        realm.copyToRealm(list)
    }
}
