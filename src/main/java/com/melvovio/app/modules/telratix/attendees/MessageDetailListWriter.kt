/*
 * Realm transaction that replaces every stored MessageDetail with the given list by deleting all
 * rows first.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.MessageDetail
import io.realm.Realm

internal class MessageDetailListWriter(private val list: List<MessageDetail>): Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.delete(MessageDetail::class.java)
        realm.copyToRealm(list)
    }
}
