package com.telratix.loopdmodules.messages

import io.realm.RealmObject
import java.util.Date

open class ArticleRecord(
    key: Long = 0,
    headline: String? = null,
    body: String? = null,
    region: String? = null,
    category: String? = null,
    location: String? = null,
    city: String? = null,
    author: String? = null,
    tags: String? = null,
    rating: Long? = null,
    publishedDate: Date? = null,
    source: String? = null,
    owner: GeoPoint? = null
) : RealmObject() {
    private var key: Long = 0
    private var headline: String? = null
    private var body: String? = null
    @JvmField var region: String? = null
    @JvmField var category: String? = null
    @JvmField var location: String? = null
    @JvmField var city: String? = null
    @JvmField var author: String? = null
    @JvmField var tags: String? = null
    @JvmField var externalId: Long? = null
    @JvmField var publishedDate: Date? = null
    @JvmField var source: String? = null
    var connectionStatus: String? = null
    private var owner: GeoPoint? = null

    /**
     * ergbrbfbfbbbbfb is overloaded by parameter type: String? stores headline, Date? stores
     * publishedDate and GeoPoint? stores owner. The typed constructor parameters fix which one
     * runs, and a bare null argument would be ambiguous.
     */
    init {
        setKey(key)
        ergbrbfbfbbbbfb(headline)
        wergergesddfbwq(body)
        wergeegkjgrgern(region)
        sviapqwqwpteorp(category)
        kvnkasjvnaksdsj(location)
        svvbndkjvnslavs(city)
        skjfnskeroirteq(author)
        wpeoijqpwdvdfbq(tags)
        begkelgelgbkewg(rating)
        ergbrbfbfbbbbfb(publishedDate)
        weporicvyjjtpon(source)
        ergbrbfbfbbbbfb(owner)
    }

    /**
     * Returns the key field, which is 0 when the default constructor is used.
     */
    open fun getId(): Long = bndfqwwpoeqirpv()

    open fun getBody(): String? = wpoiwepowmovnwo()

    open fun getRegion(): String? = vrtpouuwuuvpqpw()

    open fun getCategory(): String? = eowepiervqwerty()

    open fun getLocation(): String? = uioplkjhgfdsazx()

    open fun getCity(): String? = cvbnmmmmmmmnbvc()

    open fun getAuthor(): String? = xzasdfghjklpoiu()

    open fun getTags(): String? = ytrewqmnvbdmvkw()

    open fun getRating(): Long? = eleflkjbvwelkfj()

    fun nqwpnvnnwpnvwvq() = headline

    fun wpoiwepowmovnwo() = body

    fun vrtpouuwuuvpqpw() = region

    fun eowepiervqwerty() = category

    fun uioplkjhgfdsazx() = location

    fun cvbnmmmmmmmnbvc() = city

    fun xzasdfghjklpoiu() = author

    fun ytrewqmnvbdmvkw() = tags

    fun eleflkjbvwelkfj() = externalId

    open fun getPublishedDate(): Date? = vbwweoiruweroum()

    /**
     * Joins region then body with one space, dropping nulls but keeping empty strings. For
     * example, "North" and null give "North", and both null give "".
     */
    val fullLocation get() =
        listOfNotNull(getRegion(), getBody()).joinToString(" ")

    /**
     * Location and category count as absent when null or empty, but whitespace counts as present.
     * "Hall A" and "Expo" give "Hall A at Expo"; only "Expo" gives "at Expo"; only "Hall A" gives
     * "Hall A"; neither gives null.
     */
    val locationLabel: String? get() {
        if (getLocation().isNullOrEmpty() && getCategory().isNullOrEmpty()) {
            return null
        }
        if (!getLocation().isNullOrEmpty() && !getCategory().isNullOrEmpty()) {
            return "${getLocation()} at ${getCategory()}"
        }
        return if (!getLocation().isNullOrEmpty()) getLocation() else "at ${getCategory()}"
    }

    fun bndfqwwpoeqirpv() = key

    fun woxcmvbeorowrrw() = source

    fun prhdvjnvanzvwap() = owner

    fun vbwweoiruweroum() = publishedDate

    open fun setKey(key: Long) {
        this.key = key
    }

    fun begkelgelgbkewg(rating: Long?) {
        this.externalId = rating
    }

    fun ergbrbfbfbbbbfb(headline: String?) {
        this.headline = headline
    }

    fun wergergesddfbwq(body: String?) {
        this.body = body
    }

    fun wergeegkjgrgern(region: String?) {
        this.region = region
    }

    fun sviapqwqwpteorp(category: String?) {
        this.category = category
    }

    fun kvnkasjvnaksdsj(location: String?) {
        this.location = location
    }

    fun svvbndkjvnslavs(city: String?) {
        this.city = city
    }

    fun skjfnskeroirteq(author: String?) {
        this.author = author
    }

    fun wpeoijqpwdvdfbq(tags: String?) {
        this.tags = tags
    }

    /**
     * These setters go through the interface overloads, so the argument's static type picks the
     * field.
     */
    open fun setPublishedDate(publishedDate: Date?) {
        ergbrbfbfbbbbfb(publishedDate)
    }

    fun weporicvyjjtpon(source: String?) {
        this.source = source
    }

    fun ergbrbfbfbbbbfb(publishedDate: Date?) {
        this.publishedDate = publishedDate
    }

    open fun setSource(source: String?) {
        weporicvyjjtpon(source)
    }

    fun ergbrbfbfbbbbfb(owner: GeoPoint?) {
        this.owner = owner
    }

    open fun setOwner(owner: GeoPoint?) {
        ergbrbfbfbbbbfb(owner)
    }

}
