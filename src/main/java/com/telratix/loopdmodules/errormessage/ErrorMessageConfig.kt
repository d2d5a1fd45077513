/*
 * Holds the text shown to users for errors: three fixed fallback messages plus two lookup tables,
 * one keyed by numeric error code and one by raw error message. Values are gathered on the nested
 * Builder, which turns string resource IDs into text through the application context. build() then
 * passes the Builder's fields into the primary constructor. The maps are handed over by reference,
 * so adding entries through the Builder after build() also changes a config that was already
 * built.
 */
package com.telratix.loopdmodules.errormessage

import android.content.Context

class ErrorMessageConfig(
    val errorAdapter: InterestsComponent,
    val defaultErrorMessage: String,
    val connectionFailedMessage: String,
    val timeoutMessage: String,
    val handledErrorCodes: HashMap<Int, String>,
    val handledErrorMessages: HashMap<String, String>
) {

    /**
     * Only build() reaches this constructor, and it copies the Builder's fields in parameter
     * order.
     */
    private constructor(builder: Builder) : this(
        builder.errorAdapter,
        builder.defaultErrorMessage,
        builder.connectionFailedMessage,
        builder.timeoutMessage,
        builder.handledErrorCodes,
        builder.handledErrorMessages
    )

    class Builder(context: Context, val errorAdapter: InterestsComponent) {
        // Resource IDs are resolved through this context at the moment each setter is called.
        private val appContext = context.applicationContext
        var defaultErrorMessage = "something went wrong"
            private set
        var connectionFailedMessage = "Please connect to internet and try again"
            private set
        var timeoutMessage = "connection timeout"
            private set
        val handledErrorCodes = HashMap<Int,String>()
        val handledErrorMessages = HashMap<String,String>()

        fun setDefaultErrorMessage(displayMessage: String): Builder {
            this.defaultErrorMessage = displayMessage
            return this
        }

        fun setDefaultErrorMessage(displayMessageResId: Int): Builder {
            val displayMessage = appContext.getString(displayMessageResId)
            return setDefaultErrorMessage(displayMessage)
        }

        // Registering the same code again replaces the earlier message, since the map keeps one
        // entry per key.
        fun addHandledErrorCode(code: Int, displayMessage: String): Builder {
            this.handledErrorCodes[code]=displayMessage
            return this
        }

        fun addHandledErrorCode(code: Int, displayMessageResId: Int): Builder {
            val displayMessage = appContext.getString(displayMessageResId)
            return addHandledErrorCode(code, displayMessage)
        }

        fun addHandledErrorMessage(message: String, displayMessage: String): Builder {
            this.handledErrorMessages[message]=displayMessage
            return this
        }

        fun addHandledErrorMessage(message: String, displayMessageResId: Int): Builder {
            val displayMessage = appContext.getString(displayMessageResId)
            return addHandledErrorMessage(message, displayMessage)
        }

        fun build(): ErrorMessageConfig {
            return ErrorMessageConfig(this)
        }
    }

}
