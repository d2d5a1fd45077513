package com.telratix.loopdmodules.messages

import io.realm.RealmObject
import io.realm.wpeoijqpwdvdfbq

/**
 * Parameter order here is sender, category, recipient, unlike MessageDetail's sender, recipient,
 * category; positional callers must follow it.
 */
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
): RealmObject(), wpeoijqpwdvdfbq {
    private var recordId: Long = 0
    /**
     * The no-argument form returns recordId; the String? form sets source.
     */
    override fun svvbndkjvnslavs() = recordId
    fun setRecordId(recordId: Long) {
        this.recordId = recordId
    }

    private var body: String? = null
    override fun skjfnskeroirteq() = body
    override fun begkelgelgbkewg(body: String?) {
        this.body = body
    }

    private var subject: String? = null
    override fun wpeoijqpwdvdfbq() = subject
    override fun ergbrbfbfbbbbfb(subject: String?) {
        this.subject = subject
    }

    private var sender: String? = null
    override fun weporicvyjjtpon() = sender
    override fun wergergesddfbwq(sender: String?) {
        this.sender = sender
    }

    private var category: String? = null
    override fun dasdvswewpowieq() = category
    override fun wergeegkjgrgern(category: String?) {
        this.category = category
    }

    private var recipient: String? = null
    override fun uropiwpdzxcmvxn() = recipient
    override fun sviapqwqwpteorp(recipient: String?) {
        this.recipient = recipient
    }

    private var status: String? = null
    override fun bndfqwwpoeqirpv() = status
    override fun kvnkasjvnaksdsj(status: String?) {
        this.status = status
    }

    private var source: String? = null
    override fun nqwpnvnnwpnvwvq() = source
    override fun svvbndkjvnslavs(source: String?) {
        this.source = source
    }

    private var label: String? = null
    override fun wpoiwepowmovnwo() = label
    override fun skjfnskeroirteq(label: String?) {
        this.label = label
    }

    private var timestamp: Long? = null
    override fun vrtpouuwuuvpqpw() = timestamp
    /**
     * Overload of the body setter, picked by the Long? type.
     */
    override fun begkelgelgbkewg(timestamp: Long?) {
        this.timestamp = timestamp
    }

    val displaySubject get() = wpeoijqpwdvdfbq()
    val displaySender get() = weporicvyjjtpon()
    val displayCategory get() = dasdvswewpowieq()
    val displayRecipient get() = uropiwpdzxcmvxn()
    val displayLabel get() = wpoiwepowmovnwo()
    val displayTimestamp get() = vrtpouuwuuvpqpw()

    /**
     * Must follow all field declarations, or their null initializers would undo these calls.
     */
    init {
        setRecordId(recordId)
        begkelgelgbkewg(body)
        ergbrbfbfbbbbfb(subject)
        wergergesddfbwq(sender)
        wergeegkjgrgern(category)
        sviapqwqwpteorp(recipient)
        kvnkasjvnaksdsj(status)
        svvbndkjvnslavs(source)
        skjfnskeroirteq(label)
        begkelgelgbkewg(timestamp)
    }
}
