/*
 * Adapts a Kotlin function taking a Realm to Realm's Transaction interface for executeTransaction.
 */
package com.telratix.loopdmodules.realm

import io.realm.Realm

internal class TransactionWrapper(private val function: (Realm) -> Unit) : Realm.Transaction {

    override fun execute(realm: Realm) {
        function.invoke(realm)
    }
}
