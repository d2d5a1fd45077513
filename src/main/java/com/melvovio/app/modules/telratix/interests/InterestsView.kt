/*
 * Callbacks the presenter drives: two showInterests overloads, a loaded signal, and error text.
 */
package com.melvovio.app.modules.telratix.interests

import com.hannesdorfmann.mosby3.mvp.MvpView

interface InterestsView: MvpView {
    fun showInterests(interests: ArrayList<String>)
    fun onInterestsLoaded()
    fun showInterests(interests: List<String>)
    fun showError(message: String?)
}
