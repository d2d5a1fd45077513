/*
 * Generic container holding items and named entries, assigned after construction.
 */
package com.melvovio.app.modules.telratix.api.session

open class ResultList<T> {
    lateinit var items: List<T>
    lateinit var entries: List<ResultItem<T>>

    open class ResultItem<T> {
        lateinit var name: String
    }

    /**
     * Looks only at entries and throws if entries was never assigned.
     */
    fun isEmpty(): Boolean {
        return entries.isEmpty()
    }
}
