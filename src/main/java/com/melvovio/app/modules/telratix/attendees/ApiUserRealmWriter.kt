/*
 * Realm transaction that adds one new TaggedRecord, copied from a cached event's id, title and
 * description, and leaves existing records in place.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.TaggedRecord
import com.melvovio.app.modules.telratix.api.session.model.CachedEvent
import io.realm.Realm

internal class ApiUserRealmWriter(private val event: CachedEvent): Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealm(TaggedRecord(event.id, event.title, event.description))
    }
}
