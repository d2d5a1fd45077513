/*
 * Realm-persisted compact message whose constructor takes category before recipient. Init copies
 * each argument into its field, and display properties forward to the no-arg readers. The body
 * argument is stored in eventId and the timestamp in externalId. The interests list is the one
 * field the constructor never sets.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class MessageSummary(
    recordId: Long = 0,
    body: String? = null,
    subject: String? = null,
    sender: String? = null,
    category: String? = null,
    recipient: String? = null,
    status: String? = null,
    source: String? = null,
    label: String? = null,
    timestamp: Long? = null,
): RealmObject() {
    private var recordId: Long = 0
    fun recordId() = recordId
    fun setRecordId(recordId: Long) {
        this.recordId = recordId
    }

    /**
     * Receives the constructor's body argument; the class has no separate body field, so body text
     * is read back through eventId().
     */
    @JvmField var eventId: String? = null
    fun eventId() = eventId
    fun eventId(body: String?) {
        this.eventId = body
    }

    @JvmField var subject: String? = null
    fun subject() = subject
    fun subject(subject: String?) {
        this.subject = subject
    }

    private var sender: String? = null
    fun sender() = sender
    fun sender(sender: String?) {
        this.sender = sender
    }

    @JvmField var category: String? = null
    fun category() = category
    fun category(category: String?) {
        this.category = category
    }

    @JvmField var recipient: String? = null
    fun recipient() = recipient
    fun recipient(recipient: String?) {
        this.recipient = recipient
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
     * Holds the constructor's timestamp; displayTimestamp reads it.
     */
    @JvmField var externalId: Long? = null
    fun externalId() = externalId
    fun externalId(timestamp: Long?) {
        this.externalId = timestamp
    }

    val displaySubject get() = subject()
    val displaySender get() = sender()
    val displayCategory get() = category()
    val displayRecipient get() = recipient()
    val displayLabel get() = label()
    val displayTimestamp get() = externalId()
    /**
     * Starts null and is left untouched by init, so it stays null until assigned after
     * construction.
     */
    var interests: List<String>? = null

    /**
     * Field initializers run before this block, so each null or 0 default is replaced by its
     * argument. Parameters shadow the fields here. Because arguments are positional,
     * MessageRecord.toSummary passes category then recipient to match.
     */
    init {
        setRecordId(recordId)
        eventId(body)
        subject(subject)
        sender(sender)
        category(category)
        recipient(recipient)
        status(status)
        source(source)
        label(label)
        externalId(timestamp)
    }
}
