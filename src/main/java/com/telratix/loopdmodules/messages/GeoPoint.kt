/*
 * Realm-persisted latitude and longitude pair, both defaulting to 0.0; each coordinate's public
 * field, getter, reader and setter all touch that one field.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class GeoPoint(
    latitude: Double = 0.0,
    longitude: Double = 0.0
): RealmObject() {

    @JvmField var latitude: Double = 0.0
    fun getLatitude(): Double { return latitude() }
    fun latitude() = latitude
    fun latitude(latitude: Double) {
        this.latitude = latitude
    }

    @JvmField var longitude: Double = 0.0
    fun getLongitude(): Double { return longitude() }
    fun longitude(longitude: Double) {
        this.longitude = longitude
    }
    fun longitude(): Double{ return longitude }

    /**
     * Field initializers run first, so these calls replace the 0.0 defaults with the constructor
     * arguments.
     */
    init {
        latitude(latitude)
        longitude(longitude)
    }
}
