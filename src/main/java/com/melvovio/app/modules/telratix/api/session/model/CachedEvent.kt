/*
 * Realm-persisted event with a numeric id, a title and a description.
 */
package com.melvovio.app.modules.telratix.api.session.model

import io.realm.RealmObject

open class CachedEvent : RealmObject() {
    open var id: Long = 0
    lateinit var title: String
    lateinit var description: String
}
