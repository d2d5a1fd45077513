/*
 * Realm-persisted record of an id, title, summary and url, filled from the constructor arguments
 * through setters in init. getLabel returns the url, not the title.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class ContentRecord(
    id: Long? = null,
    title: String? = null,
    summary: String? = null,
    url: String? = null
) : RealmObject() {
    /**
     * Nullable and null by default, unlike the Long keys of the other records, which default to 0.
     */
    private var id: Long? = null
    private var title: String? = null
    @JvmField var summary: String? = null
    /**
     * The constructor never sets this, so it stays null until assigned.
     */
    @JvmField var attendeeId: Long? = null
    private var url: String? = null

    init {
        setId(id)
        title(title)
        summary(summary)
        url(url)
    }

    fun title() = title

    open fun getSummary(): String? = summary()

    open fun getLabel(): String? = url()

    fun url() = url

    fun summary() = summary

    fun id() = id

    open fun setId(id: Long?) {
        this.id = id
    }

    fun title(title: String?) {
        this.title = title
    }

    fun summary(summary: String?) {
        this.summary = summary
    }

    fun url(url: String?) {
        this.url = url
    }

}
