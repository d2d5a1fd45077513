/*
 * Kotlin helpers for inflating layouts and setting view visibility, with Java-friendly top-level
 * wrappers and coloring delegated to ViewColorizer.
 */
package com.telratix.loopdmodules.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * attachToRoot is false, so parent only supplies layout params and the view is not added to it.
 */
fun Context.inflate(res: Int, parent: ViewGroup? = null) : View = LayoutInflater.from(this).inflate(res, parent, false)

fun View.show(){visibility = View.VISIBLE}

/**
 * INVISIBLE keeps the view's layout space; gone() releases it.
 */
fun View.hide(){visibility = View.INVISIBLE}

fun View.gone(){visibility = View.GONE}

fun Context.inflateView(res: Int, parent: ViewGroup? = null): View = inflate(res, parent)

/**
 * Both this and View.show() compile to a static show(View), so JvmName avoids the JVM signature
 * clash.
 */
@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("hideView")
fun hide(view: View) = view.hide()

@JvmName("goneView")
fun gone(view: View) = view.gone()

fun applyTheme(uiTheme: String, root: View, vararg ids: Int) = ViewColorizer.applyThemeToIds(uiTheme, root, *ids)

fun View.applyBackground(color: Int, vararg ids: Int) = ViewColorizer.applyBackgroundToIds(this, color, *ids)
