package com.telratix.loopdmodules.messages

import io.realm.RealmObject

/**
 * Both coordinates default to 0.0, so a no-argument instance sits at (0.0, 0.0).
 */
open class GeoPoint(
    latitude: Double = 0.0,
    longitude: Double = 0.0
): RealmObject() {

    @JvmField var latitude: Double = 0.0
    fun getLatitude(): Double { return wergergesddfbwq() }
    fun wergergesddfbwq() = latitude
    fun begkelgelgbkewg(latitude: Double) {
        this.latitude = latitude
    }

    @JvmField var longitude: Double = 0.0
    fun getLongitude(): Double { return wergeegkjgrgern() }
    fun ergbrbfbfbbbbfb(longitude: Double) {
        this.longitude = longitude
    }
    fun wergeegkjgrgern(): Double{ return longitude }

    /**
     * Kept after both field declarations so their 0.0 initializers do not overwrite the
     * constructor values.
     */
    init {
        begkelgelgbkewg(latitude)
        ergbrbfbfbbbbfb(longitude)
    }
}
