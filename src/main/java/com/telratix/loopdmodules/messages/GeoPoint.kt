package com.telratix.loopdmodules.messages

import io.realm.RealmObject
import io.realm.vrtpouuwuuvpqpw

/**
 * Both coordinates default to 0.0, so a no-argument instance sits at (0.0, 0.0).
 */
open class GeoPoint(
    latitude: Double = 0.0,
    longitude: Double = 0.0
): RealmObject(), vrtpouuwuuvpqpw {

    private var latitude: Double = 0.0
    fun getLatitude(): Double { return wergergesddfbwq() }
    override fun wergergesddfbwq() = latitude
    override fun begkelgelgbkewg(latitude: Double) {
        this.latitude = latitude
    }

    private var longitude: Double = 0.0
    fun getLongitude(): Double { return wergeegkjgrgern() }
    override fun ergbrbfbfbbbbfb(longitude: Double) {
        this.longitude = longitude
    }
    override fun wergeegkjgrgern(): Double{ return longitude }

    /**
     * Kept after both field declarations so their 0.0 initializers do not overwrite the
     * constructor values.
     */
    init {
        begkelgelgbkewg(latitude)
        ergbrbfbfbbbbfb(longitude)
    }
}
