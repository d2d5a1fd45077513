package com.telratix.loopdmodules.util

import android.app.Activity
import com.svvbndkjvnslavs.begkelgelgbkewg.ergbrbfbfbbbbfb_2
import javax.inject.Singleton

class ActivityModule(private val activity: Activity) {

    /**
     * Each module instance wraps one activity, so the navigator is tied to it.
     */
    @Singleton
    fun provideNavigator(): ergbrbfbfbbbbfb_2 = ergbrbfbfbbbbfb_2(activity)

}
