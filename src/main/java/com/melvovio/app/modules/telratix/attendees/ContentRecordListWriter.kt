/*
 * Realm transaction that replaces all stored ContentRecord rows with the given list.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.ContentRecord
import io.realm.Realm

internal class ContentRecordListWriter(private val list: List<ContentRecord>): Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.delete(ContentRecord::class.java)
        // After the delete, the only keys that can clash are repeats within the list itself, and
        // copyToRealmOrUpdate overwrites those.
        realm.copyToRealmOrUpdate(list)
    }
}
