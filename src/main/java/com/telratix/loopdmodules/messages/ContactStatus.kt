/*
 * Stores a registrant external id and its status as a Realm object.
 */
package com.telratix.loopdmodules.messages

import io.realm.RealmObject

open class ContactStatus(
    var registrantExternalId: String? = null,
    var status: String? = null
) : RealmObject()
