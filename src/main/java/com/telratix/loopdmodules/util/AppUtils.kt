/*
 * Groups Android helpers in a stateless singleton: connectivity checks, toasts and croutons,
 * vibration, dp conversion, image tinting, email and dial intents, display metrics, zone offset
 * formatting and hiding the soft keyboard. showToast and showCrouton both pass their text through
 * resolveText, so a literal string takes precedence over a resource id. tintDrawable chains
 * drawableToBitmap, tintBitmap and bitmapToDrawable for bitmap drawables. Methods taking a
 * nullable Context, Activity or View skip their work when it is null, returning false or empty
 * metrics where a result is needed.
 */
package com.telratix.loopdmodules.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object AppUtils {

    /**
     * Log tag for the warnings written when a toast or crouton has no text to show.
     */
    private val simpleClassName: String = javaClass.simpleName

    /**
     * True only when an active network exists and reports itself both connected and available; a
     * null context yields false.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        var networkIsAvailable = false
        if (context != null) {
            val manager = context.applicationContext
                    .getSystemService(
                            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = manager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected && networkInfo.isAvailable) {
                networkIsAvailable = true
            }
        }
        return networkIsAvailable
    }


    /**
     * If both text and resId are null, no toast appears and only a warning is logged.
     */
    @JvmOverloads fun showToast(context: Context?, text: String? = null,
                                resId: Int? = null, length: Int = Toast.LENGTH_SHORT,
                                vararg strParams: Any?) {
        if (context != null) {
            val resolvedText = resolveText(context, text, resId, *strParams)
            if (resolvedText != null) {
                Toast.makeText(context, resolvedText, length).show()
            } else {
                Log.w(simpleClassName, "ignore an empty toast")
            }
        }
    }

    /**
     * Text is resolved as in showToast and always shown with the INFO style.
     */
    @JvmOverloads fun showCrouton(activity: Activity?, text: String? = null,
                                  resId: Int? = null, viewGroup: ViewGroup? = null,
                                  vararg strParams: Any?) {
        if (activity != null) {

            val resolvedText = resolveText(activity, text, resId, *strParams)
            if (resolvedText != null) {
                val crouton = Crouton
                        .makeText(activity, resolvedText,
                                Style.INFO,
                                viewGroup)
                crouton.show()
            } else {
                Log.w(simpleClassName, "ignore an empty crouton")
            }
        }
    }


    /**
     * Length is in milliseconds, 200 by default.
     */
    @JvmOverloads fun vibrate(context: Context?, length: Long = 200) {
        if (context != null) {

            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(length)
        }
    }

    /**
     * text wins whenever it is non-null; resId is read only when text is null, and strParams are
     * formatted into the resource string only if any were passed. For example, a resource "%d
     * items" with strParams 3 gives "3 items". Returns null when both text and resId are null.
     */
    fun resolveText(context: Context,
                    text: String?, resId: Int?, vararg strParams: Any?): String? {
        var resolvedText = text
        if (text == null && resId != null) {
            resolvedText = if (strParams.isEmpty()) context.getString(resId) else context.getString(resId, *strParams)
        }
        return resolvedText
    }

    /**
     * Scales by densityDpi / 160, so 16dp at 480 dpi gives 16 * 3 = 48px.
     */
    fun dpToPx(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        return dp * (metrics.densityDpi / 160f)
    }

    /**
     * Returns an id from View.generateViewId for views built in code.
     */
    fun generateId(): Int {
        var id: Int
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            id = View.generateViewId()
        } else {
            id = View.generateViewId()
        }
        return id
    }

    /**
     * A BitmapDrawable yields a new drawable over a tinted copy, leaving the source untouched; any
     * other drawable gets an SRC_ATOP colour filter set on it in place, and that same instance is
     * returned.
     */
    fun tintDrawable(context: Context, sourceDrawable: Drawable,
                     colorUsedForTinting: Int): Drawable {
        if (sourceDrawable is BitmapDrawable) {
            val bitmap = drawableToBitmap(sourceDrawable)
            val bitmapCopy = tintBitmap(bitmap, colorUsedForTinting)
            val drawable = bitmapToDrawable(context, bitmapCopy)
            return drawable
        } else {
            sourceDrawable.setColorFilter(colorUsedForTinting, PorterDuff.Mode.SRC_ATOP)
            return sourceDrawable
        }
    }

    /**
     * LightingColorFilter multiplies each RGB channel by the tint's channel / 255 and adds 1 only
     * to blue, so a white pixel tinted 0xFF0080 becomes (255, 0, 129). The result is a new
     * ARGB_8888 bitmap of the source's size.
     */
    fun tintBitmap(sourceBitmap: Bitmap, colorUsedForTinting: Int): Bitmap {
        val resultBitmap = Bitmap.createBitmap(sourceBitmap.width, sourceBitmap.height,
                Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.colorFilter = LightingColorFilter(colorUsedForTinting, 1)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(sourceBitmap, 0f, 0f, paint)
        return resultBitmap
    }

    fun bitmapToDrawable(context: Context, bitmap: Bitmap): Drawable {
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Reuses the drawable's own bitmap when it has one; otherwise renders into a new bitmap sized
     * from the current bounds, so the bounds must be non-empty, and they are reset to start at
     * 0,0.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap: Bitmap
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            bitmap = drawable.bitmap
        } else {
            bitmap = Bitmap.createBitmap(drawable.bounds.width(), drawable.bounds.height(),
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }
        return bitmap
    }

    /**
     * Email using intent. No API key is required.
     *
     * @param activity       - Activity
     * @param emailAddresses - email addresses
     * @param subject        - Email subject
     * @param bodyText       - Email text
     */
    fun sendEmail(activity: Activity, emailAddresses: Array<String>,
                  subject: String, bodyText: String) {

        // message/rfc822 narrows the chooser to apps that handle email.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, bodyText)

        // When no app can handle the intent, a toast is shown instead of throwing.
        try {
            activity.startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Email using intent. No API key is required.
     *
     * @param activity     - Activity
     * @param emailAddress - single email
     * @param subject      - Email subject
     * @param bodyText     - Email text
     */
    fun sendEmailTo(activity: Activity, emailAddress: String, subject: String,
                    bodyText: String) {

        // Wraps the single address in a one-element array for EXTRA_EMAIL.
        sendEmail(activity, arrayOf(emailAddress), subject, bodyText)
    }

    fun dialNumber(activity: Activity?, number: String) {
        if (activity != null) {
            // ACTION_DIAL only opens the dialer with the number filled in; the number goes into
            // the tel: URI as given.
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        }
    }

    /**
     * With a null activity, the metrics come back with all fields at their defaults.
     */
    fun getDisplayMetrics(activity: Activity?): DisplayMetrics {
        val metrics = DisplayMetrics()
        if (activity != null) {
            val display = activity.windowManager.defaultDisplay
            display.getMetrics(metrics)
        }
        return metrics
    }

    /**
     * Gets the offset of the default time zone, formatted with the "ZZZZZ" pattern.
     *
     * @return string containing the time zone offset
     */
    fun getLocalTime(): String {
        // The GMT zone on the Calendar does not affect the result: only the instant is formatted,
        // and the formatter uses the default time zone.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                Locale.getDefault())
        val currentLocalTime = cal.time
        val date = SimpleDateFormat("ZZZZZ",
                Locale.getDefault())
        return date.format(currentLocalTime)
    }

    /**
     * Flags 0 requests a plain hide for the window that the view's token identifies.
     */
    fun hideKeyboard(view: View?) {
        if (view != null) {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
