package com.telratix.loopdmodules.view

import android.content.Context
import android.util.AttributeSet

/**
 * A DisableableViewPager that lets the neighbouring pages show: children are not clipped, so pages
 * narrower than the pager (adapter getPageWidth) are drawn side by side.
 */
class DisableableMultiViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DisableableViewPager(context, attrs) {

    init {
        clipChildren = false
        clipToPadding = false
    }
}
