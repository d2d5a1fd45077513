/*
 * Plain holder of message values that converts into ArticleRecord, MessageDetail or MessageSummary
 * by passing the same values positionally.
 */
package com.telratix.loopdmodules.messages

class MessageRecord (
    private val recordId: Long = 0,
    private val body: String? = null,
    private val subject: String? = null,
    private val sender: String? = null,
    private val recipient: String? = null,
    private val category: String? = null,
    private val status: String? = null,
    private val source: String? = null,
    private val label: String? = null,
    val timestamp: Long? = null,
) {
    fun toData(): ArticleRecord {
        return ArticleRecord(recordId, body, subject, sender, recipient, category, status, source, label, timestamp)
    }

    /**
     * No readAt is passed, so the returned detail starts with a null requestId.
     */
    fun toDetail(): MessageDetail {
        return MessageDetail(recordId, body, subject, sender, recipient, category, status, source, label, timestamp)
    }

    fun toSummary(): MessageSummary {
        // Category goes before recipient here, matching MessageSummary's parameter order.
        return MessageSummary(recordId, body, subject, sender, category, recipient, status, source, label, timestamp)
    }
}
