package com.telratix.loopdmodules.messages

import io.realm.RealmObject
import io.realm.sviapqwqwpteorp_2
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
) : RealmObject(), sviapqwqwpteorp_2 {
    private var key: Long = 0
    private var headline: String? = null
    private var body: String? = null
    private var region: String? = null
    private var category: String? = null
    private var location: String? = null
    private var city: String? = null
    private var author: String? = null
    private var tags: String? = null
    private var rating: Long? = null
    private var publishedDate: Date? = null
    private var source: String? = null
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

    override fun nqwpnvnnwpnvwvq() = headline

    override fun wpoiwepowmovnwo() = body

    override fun vrtpouuwuuvpqpw() = region

    override fun eowepiervqwerty() = category

    override fun uioplkjhgfdsazx() = location

    override fun cvbnmmmmmmmnbvc() = city

    override fun xzasdfghjklpoiu() = author

    override fun ytrewqmnvbdmvkw() = tags

    override fun eleflkjbvwelkfj() = rating

    open fun getPublishedDate(): Date? = vbwweoiruweroum()

    /**
     * Joins region then body with one space, dropping nulls but keeping empty strings. For
     * example, "North" and null give "North", and both null give "".
     */
    fun getFullLocation() =
        listOfNotNull(getRegion(), getBody()).joinToString(" ")

    /**
     * Location and category count as absent when null or empty, but whitespace counts as present.
     * "Hall A" and "Expo" give "Hall A at Expo"; only "Expo" gives "at Expo"; only "Hall A" gives
     * "Hall A"; neither gives null.
     */
    fun getLocationLabel(): String? {
        if (getLocation().isNullOrEmpty() && getCategory().isNullOrEmpty()) {
            return null
        }
        if (!getLocation().isNullOrEmpty() && !getCategory().isNullOrEmpty()) {
            return "${getLocation()} at ${getCategory()}"
        }
        return if (!getLocation().isNullOrEmpty()) getLocation() else "at ${getCategory()}"
    }

    override fun bndfqwwpoeqirpv() = key

    override fun woxcmvbeorowrrw() = source

    override fun prhdvjnvanzvwap() = owner

    override fun vbwweoiruweroum() = publishedDate

    open fun setKey(key: Long) {
        this.key = key
    }

    override fun begkelgelgbkewg(rating: Long?) {
        this.rating = rating
    }

    override fun ergbrbfbfbbbbfb(headline: String?) {
        this.headline = headline
    }

    override fun wergergesddfbwq(body: String?) {
        this.body = body
    }

    override fun wergeegkjgrgern(region: String?) {
        this.region = region
    }

    override fun sviapqwqwpteorp(category: String?) {
        this.category = category
    }

    override fun kvnkasjvnaksdsj(location: String?) {
        this.location = location
    }

    override fun svvbndkjvnslavs(city: String?) {
        this.city = city
    }

    override fun skjfnskeroirteq(author: String?) {
        this.author = author
    }

    override fun wpeoijqpwdvdfbq(tags: String?) {
        this.tags = tags
    }

    /**
     * These setters go through the interface overloads, so the argument's static type picks the
     * field.
     */
    open fun setPublishedDate(publishedDate: Date?) {
        ergbrbfbfbbbbfb(publishedDate)
    }

    override fun weporicvyjjtpon(source: String?) {
        this.source = source
    }

    override fun ergbrbfbfbbbbfb(publishedDate: Date?) {
        this.publishedDate = publishedDate
    }

    open fun setSource(source: String?) {
        weporicvyjjtpon(source)
    }

    override fun ergbrbfbfbbbbfb(owner: GeoPoint?) {
        this.owner = owner
    }

    open fun setOwner(owner: GeoPoint?) {
        ergbrbfbfbbbbfb(owner)
    }

}
