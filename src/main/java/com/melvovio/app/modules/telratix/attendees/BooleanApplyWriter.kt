/*
 * Realm transaction that applies the given value to the flag through updateEnabled, so the change
 * runs inside the write.
 */
package com.melvovio.app.modules.telratix.attendees

import com.telratix.loopdmodules.messages.EnabledFlag
import io.realm.Realm

internal class BooleanApplyWriter(private val flag: EnabledFlag, private val value: Boolean): Realm.Transaction {
    override fun execute(realm: Realm?) {
        flag.updateEnabled(value)
    }
}
