/*
 * Realm-persisted full message whose init copies constructor arguments into fields, each with a
 * no-arg reader and a one-arg setter. Read-only display properties forward to those readers. The
 * timestamp argument lands in externalId and readAt lands in requestId. As a result,
 * displayTimestamp and displayReadAt read those two fields, and updateReadAt writes requestId.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class MessageDetail(
    recordId: Long = 0,
    body: String? = null,
    subject: String? = null,
    sender: String? = null,
    recipient: String? = null,
    category: String? = null,
    status: String? = null,
    source: String? = null,
    label: String? = null,
    timestamp: Long? = null,
    readAt: Long? = null
): RealmObject() {

    private var recordId: Long = 0
    fun recordId() = recordId
    fun setRecordId(recordId: Long) {
        this.recordId = recordId
    }

    private var body: String? = null
    fun body() = body
    fun body(body: String?) {
        this.body = body
    }

    private var subject: String? = null
    fun subject() = subject
    fun subject(subject: String?) {
        this.subject = subject
    }

    private var sender: String? = null
    fun sender() = sender
    fun sender(sender: String?) {
        this.sender = sender
    }

    private var recipient: String? = null
    fun recipient() = recipient
    fun recipient(recipient: String?) {
        this.recipient = recipient
    }

    private var category: String? = null
    fun category() = category
    fun category(category: String?) {
        this.category = category
    }

    private var status: String? = null
    fun status() = status
    fun status(status: String?) {
        this.status = status
    }

    private var source: String? = null
    fun source() = source
    fun source(source: String?) {
        this.source = source
    }

    private var label: String? = null
    fun label() = label
    fun label(label: String?) {
        this.label = label
    }

    /**
     * Receives the constructor's timestamp argument; displayTimestamp reads it back through
     * externalId().
     */
    @JvmField var externalId: Long? = null
    fun externalId() = externalId
    fun externalId(timestamp: Long?) {
        this.externalId = timestamp
    }

    /**
     * Each display property has no backing field and re-reads the current stored value on every
     * access.
     */
    val displaySubject get() = subject()
    val displaySender get() = sender()
    val displayRecipient get() = recipient()
    val displayCategory get() = category()
    val displayLabel get() = label()
    val displayTimestamp get() = externalId()

    /**
     * Set from the constructor's readAt and again by updateReadAt; for example, updateReadAt(5)
     * makes displayReadAt return 5, and updateReadAt(null) clears it.
     */
    @JvmField var requestId: Long? = null
    fun requestId() = requestId
    fun requestId(readAt: Long?) {
        this.requestId = readAt
    }
    val displayReadAt get() = requestId()
    fun updateReadAt(readAt: Long?) {
        requestId(readAt)
    }

    /**
     * Runs after the field initializers above, so each call replaces a null or 0 default with the
     * matching argument; constructor parameters shadow the same-named fields inside this block.
     */
    init {
        setRecordId(recordId)
        body(body)
        subject(subject)
        sender(sender)
        recipient(recipient)
        category(category)
        status(status)
        source(source)
        label(label)
        externalId(timestamp)
        requestId(readAt)
    }
}
