package com.melvovio.app.modules.telratix.api.session

/**
 * Response holding a result list, an optional message and an optional error
 */
open class Response<T> {
    var error: String? = null                                       // error message
    var message: String? = null
    /**
     * result is lateinit, so reading it before assignment throws.
     */
    lateinit var result: ResultList<T>

    fun hasError(): Boolean {
        return error != null
    }
}
