/*
 * Styles a support ActionBar from app data and theme settings. At construction it reads the app
 * row's name as the default title, plus the navbar colour and title image. restoreState then
 * reapplies the home-as-up flag and title saved under the companion keys.
 */
package com.melvovio.app.modules.telratix.session

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.ActionBar
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.ThemeColors
import com.melvovio.app.utils.database.DatabaseHelper

class ActionBarController(
    private val context: Context?,
    private val actionBar: ActionBar
) {
    private var defaultTitle: String
    private var titleImage: Drawable?
    private var navbarColor: Int

    init {
        // The name stored in the app's database row becomes the default title, with the app_name
        // string resource passed as the fallback value.
        val app = DatabaseHelper.queryFirst("app", "id", AppConfig.appId)
        defaultTitle = app.getValue("name", context?.getString(R.string.app_name))
        titleImage = ThemeColors.getDrawable(context, "navbarTitleImage")
        navbarColor = ThemeColors.getColor("navbarColor")
    }

    /**
     * A null Bundle leaves the bar untouched. A Bundle without the keys gives home-as-up true and
     * a null title, which falls back to defaultTitle.
     */
    fun restoreState(state: Bundle?) {
        state?.let {
            applyState(
                showHomeAsUp = it.getBoolean(HOME_AS_UP_KEY, true),
                title = it.getString(TITLE_KEY)
            )
        }
    }

    private fun applyState(showHomeAsUp: Boolean, title: String?) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp)
        actionBar.title = title ?: defaultTitle
        actionBar.setDisplayShowTitleEnabled(true)
        // The stored navbar colour is set again on every apply, so a restored bar keeps the themed
        // background.
        actionBar.setBackgroundDrawable(ColorDrawable(navbarColor))
    }

    companion object {
        const val HOME_AS_UP_KEY = "showHomeAsUp"
        const val TITLE_KEY = "title"
    }
}
