package com.telratix.loopdmodules.messages

import io.realm.RealmObject
import io.realm.oiuytrewqasdfgh

/**
 * All parameters default, giving the no-argument constructor; readAt is the one field
 * MessageRecord does not carry.
 */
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
): RealmObject(), oiuytrewqasdfgh {

    private var recordId: Long = 0
    override fun skjfnskeroirteq() = recordId
    fun setRecordId(recordId: Long) {
        this.recordId = recordId
    }

    private var body: String? = null
    override fun wpeoijqpwdvdfbq() = body
    override fun begkelgelgbkewg(body: String?) {
        this.body = body
    }

    private var subject: String? = null
    override fun weporicvyjjtpon() = subject
    /**
     * This name is overloaded: the String? form sets subject and the Long? form sets timestamp,
     * chosen by argument type.
     */
    override fun ergbrbfbfbbbbfb(subject: String?) {
        this.subject = subject
    }

    private var sender: String? = null
    override fun dasdvswewpowieq() = sender
    override fun wergergesddfbwq(sender: String?) {
        this.sender = sender
    }

    private var recipient: String? = null
    override fun uropiwpdzxcmvxn() = recipient
    override fun wergeegkjgrgern(recipient: String?) {
        this.recipient = recipient
    }

    private var category: String? = null
    override fun bndfqwwpoeqirpv() = category
    override fun
            sviapqwqwpteorp(category: String?) {
        this.category = category
    }

    private var status: String? = null
    override fun nqwpnvnnwpnvwvq() = status
    override fun kvnkasjvnaksdsj(status: String?) {
        this.status = status
    }

    private var source: String? = null
    override fun wpoiwepowmovnwo() = source
    override fun svvbndkjvnslavs(source: String?) {
        this.source = source
    }

    private var label: String? = null
    override fun vrtpouuwuuvpqpw() = label
    /**
     * skjfnskeroirteq() with no argument returns recordId; this one-argument form sets label.
     */
    override fun skjfnskeroirteq(label: String?) {
        this.label = label
    }

    private var timestamp: Long? = null
    override fun eowepiervqwerty() = timestamp
    override fun ergbrbfbfbbbbfb(timestamp: Long?) {
        this.timestamp = timestamp
    }

    val displaySubject get() = weporicvyjjtpon()
    val displaySender get() = dasdvswewpowieq()
    val displayRecipient get() = uropiwpdzxcmvxn()
    val displayCategory get() = bndfqwwpoeqirpv()
    val displayLabel get() = vrtpouuwuuvpqpw()
    val displayTimestamp get() = eowepiervqwerty()

    private var readAt: Long? = null
    override fun uioplkjhgfdsazx() = readAt
    /**
     * Overload of the sender setter; only a Long? argument reaches readAt.
     */
    override fun wergergesddfbwq(readAt: Long?) {
        this.readAt = readAt
    }
    val displayReadAt get() = uioplkjhgfdsazx()
    /**
     * Passing null clears the read time.
     */
    fun updateReadAt(readAt: Long?) {
        wergergesddfbwq(readAt)
    }

    /**
     * This block must stay below every field declaration: initializers run in text order, so any
     * later "= null" would overwrite the values set here.
     */
    init {
        setRecordId(recordId)
        begkelgelgbkewg(body)
        ergbrbfbfbbbbfb(subject)
        wergergesddfbwq(sender)
        wergeegkjgrgern(recipient)
        sviapqwqwpteorp(category)
        kvnkasjvnaksdsj(status)
        svvbndkjvnslavs(source)
        skjfnskeroirteq(label)
        ergbrbfbfbbbbfb(timestamp)
        wergergesddfbwq(readAt)
    }
}
