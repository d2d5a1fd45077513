package com.telratix.loopdmodules.errormessage

import android.util.Log
import retrofit2.adapter.rxjava.HttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ErrorMessageMapper {

    // must be set through setErrorMessageConfig before any message is requested
    private lateinit var config: ErrorMessageConfig

    fun setErrorMessageConfig(config: ErrorMessageConfig) {
        this.config = config
    }

    /**
     * fetches display error message for a given Throwable
     */
    fun getErrorMessage(e: Throwable): String {
        // Preset to the default so that, if the adapter throws while parsing, the catch below
        // still leaves a usable message to return.
        var displayMessage = config.defaultErrorMessage
        try {
            displayMessage = when (e) {
                is HttpException -> getHttpErrorMessage(e) // network call error
                is UnknownHostException -> config.connectionFailedMessage  // offline error
                is SocketTimeoutException -> config.timeoutMessage // connection timeout error
                else -> config.defaultErrorMessage // fallback
            }
        } catch (e: Exception) {
            // Parsing failures are only logged; the caller always gets a string, never an
            // exception.
            Log.e("ErrorMessageConverter", e.message.orEmpty())
        }
        return displayMessage
    }

    /**
     * fetches error message for http errors
     */
    private fun getHttpErrorMessage(e: HttpException): String {
        // The error body can be read only once, so it is read here and reused for both lookups. A
        // missing body becomes "" and still goes to the adapter.
        val responseString: String = e.response().errorBody()?.string() ?: ""
        //check if http error matches registered status code error
        val statusCode = config.errorAdapter.parseErrorCode(responseString)
        // A matched status code wins over a matched message text.
        statusCode?.let {
            if (config.handledErrorCodes.containsKey(statusCode)) {
                return config.handledErrorCodes[statusCode]!!
            }
        }
        //check if http error response can be handled using Strings
        val errorMessage = config.errorAdapter.parseErrorMessage(responseString)
        errorMessage?.let {
            if (config.handledErrorMessages.containsKey(errorMessage)) {
                return config.handledErrorMessages[errorMessage]!!
            }
        }
        // Neither the code nor the text was registered.
        return config.defaultErrorMessage
    }

}
