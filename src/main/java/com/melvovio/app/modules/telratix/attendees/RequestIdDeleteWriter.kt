/*
 * Realm transaction that deletes the first MessageDetail whose requestId equals the given value.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.MessageDetail
import io.realm.Realm

internal class RequestIdDeleteWriter(private val requestId: Long): Realm.Transaction {
    override fun execute(realm: Realm) {
        // Because of the !!, the transaction throws when no detail matches.
        realm.where(MessageDetail::class.java).equalTo("requestId", requestId).findFirst()!!.deleteFromRealm()
    }
}
