/*
 * Realm transaction that deletes all stored LongKeyRecord rows, then inserts the given list in
 * their place.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.LongKeyRecord
import io.realm.Realm

internal class LongKeyRecordListWriter(private val list: List<LongKeyRecord>): Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.delete(LongKeyRecord::class.java)
        realm.copyToRealm(list)
    }
}
