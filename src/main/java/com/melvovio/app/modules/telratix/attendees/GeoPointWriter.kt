/*
 * Realm transaction that keeps a single stored GeoPoint. It deletes all existing ones, then saves
 * the given point.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.GeoPoint
import io.realm.Realm

internal class GeoPointWriter(private val geoPoint: GeoPoint): Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.delete(GeoPoint::class.java)
        realm.copyToRealmOrUpdate(geoPoint)
    }
}
