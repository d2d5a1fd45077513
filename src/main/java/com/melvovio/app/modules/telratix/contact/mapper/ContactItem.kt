/*
 * Turns an ArticleRecord into a ContactItem, copying record fields into the id, date, phone and
 * inherited name slots. email, favorite and score keep their defaults.
 */
package com.melvovio.app.modules.telratix.contact.mapper

import com.telratix.loopdmodules.messages.ArticleRecord
import com.melvovio.app.modules.telratix.tracking.names.NamePair
import java.util.Date

class ContactItem : NamePair() {

    var contactId: Long? = null
    var email: String? = null
    var favorite: Boolean = false
    var phone: String? = null
    var score: Int = 0
    var lastName2: String? = null
    var firstName3: String? = null
    var birthday: Date? = null

    companion object Factory {

        fun fromContact(contact: ArticleRecord): ContactItem? {
            var item = ContactItem()
            with(item) {
                birthday = contact.publishedDate
                contactId = contact.externalId
                lastName = contact.getBody()
                phone = contact.category
                lastName2 = contact.location
                firstName3 = contact.tags
                firstName = contact.region
            }
            return item
        }

        /**
         * fromContact always returns an item here, so the list gets one item per record, in input
         * order.
         */
        fun fromContacts(contacts: List<ArticleRecord>): List<ContactItem> {
            val items = arrayListOf<ContactItem>()
            contacts.forEach {
                Factory.fromContact(it)?.let { item -> items.add(item) }
            }
            return items
        }
    }
}
