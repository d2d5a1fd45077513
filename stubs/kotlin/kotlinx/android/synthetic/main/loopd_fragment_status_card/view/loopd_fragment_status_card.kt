// Stand-in for the Kotlin Android Extensions synthetic view properties of layout loopd_fragment_status_card
// (Gradle-only compiler plugin): each property finds the view by its id.
package kotlinx.android.synthetic.main.loopd_fragment_status_card.view

import android.view.View
import android.widget.TextView
import com.melvovio.advanceautoparts300001064.R

val View.statusText: TextView get() = findViewById<TextView>(R.id.statusText)!!
val View.noStatusHint: TextView get() = findViewById<TextView>(R.id.noStatusHint)!!
val View.loadingView: View get() = findViewById<View>(R.id.loadingView)!!
