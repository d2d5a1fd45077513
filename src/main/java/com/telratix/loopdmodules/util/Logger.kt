/*
 * Forwards messages to Timber: text at debug level, throwables at error level.
 */
package com.telratix.loopdmodules.util

import timber.log.Timber

object Logger {
    @JvmStatic
    fun log(message: String?) {
        Timber.d(message)
    }

    @JvmStatic
    fun log(e: Throwable) {
        Timber.e(e)
    }
}
