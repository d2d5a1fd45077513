package com.telratix.loopdmodules.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * TextView with letter spacing in hundredths of an em: setSpacing(10f) spaces letters by 0.1em.
 */
class LetterSpacingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    fun setSpacing(spacing: Float) {
        letterSpacing = spacing / 100f
    }
}
