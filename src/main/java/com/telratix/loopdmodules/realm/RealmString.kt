package com.telratix.loopdmodules.realm

import io.realm.RealmObject

/**
 * Wraps a single String so that lists of strings can be stored in a Realm database.
 */
open class RealmString(var value: String? = null) : RealmObject()
