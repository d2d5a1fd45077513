/*
 * Holds one article as a Realm-persisted object. The constructor passes every argument through its
 * one-argument setter in init, and the get-prefixed accessors wrap the bare-name getters. Two
 * derived properties, fullLocation and locationLabel, rebuild display strings from the stored
 * fields on each read. The rating argument is stored in externalId and read back by getRating, so
 * both names refer to one value.
 */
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
    /**
     * Stays 0 when no key is passed to the constructor.
     */
    private var key: Long = 0
    private var headline: String? = null
    private var body: String? = null
    @JvmField var region: String? = null
    @JvmField var category: String? = null
    @JvmField var location: String? = null
    @JvmField var city: String? = null
    @JvmField var author: String? = null
    @JvmField var tags: String? = null
    /**
     * Holds the constructor's rating argument, which getRating returns.
     */
    @JvmField var externalId: Long? = null
    @JvmField var publishedDate: Date? = null
    @JvmField var source: String? = null
    /**
     * No constructor argument or setter here touches this field, so it stays null until assigned
     * directly.
     */
    var connectionStatus: String? = null
    private var owner: GeoPoint? = null

    /**
     * Runs after the property initializers above, so each null or 0 default is replaced by the
     * constructor argument.
     */
    init {
        setKey(key)
        headline(headline)
        body(body)
        region(region)
        category(category)
        location(location)
        city(city)
        author(author)
        tags(tags)
        externalId(rating)
        publishedDate(publishedDate)
        source(source)
        owner(owner)
    }

    open fun getId(): Long = key()

    open fun getBody(): String? = body()

    open fun getRegion(): String? = region()

    open fun getCategory(): String? = category()

    open fun getLocation(): String? = location()

    open fun getCity(): String? = city()

    open fun getAuthor(): String? = author()

    open fun getTags(): String? = tags()

    open fun getRating(): Long? = externalId()

    fun headline() = headline

    fun body() = body

    fun region() = region

    fun category() = category

    fun location() = location

    fun city() = city

    fun author() = author

    fun tags() = tags

    fun externalId() = externalId

    open fun getPublishedDate(): Date? = publishedDate()

    /**
     * Joins region and body with one space, skipping nulls but not empty strings. For example,
     * region "North" with body null gives "North", and both null give "".
     */
    val fullLocation get() =
        listOfNotNull(getRegion(), getBody()).joinToString(" ")

    /**
     * Null or empty counts as missing. The result is null when location and category are both
     * missing, "Pier at Harbour" when both are present, the location alone when only it is
     * present, and "at Harbour" when only the category is.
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

    fun key() = key

    fun source() = source

    fun owner() = owner

    fun publishedDate() = publishedDate

    open fun setKey(key: Long) {
        this.key = key
    }

    fun externalId(rating: Long?) {
        this.externalId = rating
    }

    fun headline(headline: String?) {
        this.headline = headline
    }

    fun body(body: String?) {
        this.body = body
    }

    fun region(region: String?) {
        this.region = region
    }

    fun category(category: String?) {
        this.category = category
    }

    fun location(location: String?) {
        this.location = location
    }

    fun city(city: String?) {
        this.city = city
    }

    fun author(author: String?) {
        this.author = author
    }

    fun tags(tags: String?) {
        this.tags = tags
    }

    open fun setPublishedDate(publishedDate: Date?) {
        publishedDate(publishedDate)
    }

    fun source(source: String?) {
        this.source = source
    }

    fun publishedDate(publishedDate: Date?) {
        this.publishedDate = publishedDate
    }

    open fun setSource(source: String?) {
        source(source)
    }

    fun owner(owner: GeoPoint?) {
        this.owner = owner
    }

    open fun setOwner(owner: GeoPoint?) {
        owner(owner)
    }

}
