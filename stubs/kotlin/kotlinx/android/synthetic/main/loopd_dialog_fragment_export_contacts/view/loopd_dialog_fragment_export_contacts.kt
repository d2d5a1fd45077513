// Stand-in for the Kotlin Android Extensions synthetic view properties of layout loopd_dialog_fragment_export_contacts
// (Gradle-only compiler plugin): each property finds the view by its id.
package kotlinx.android.synthetic.main.loopd_dialog_fragment_export_contacts.view

import android.view.View
import com.melvovio.advanceautoparts300001064.R

val View.closeButton: View get() = findViewById<View>(R.id.closeButton)!!
val View.emailButton: View get() = findViewById<View>(R.id.emailButton)!!
val View.emailCheckedView: View get() = findViewById<View>(R.id.emailCheckedView)!!
val View.emailUncheckedView: View get() = findViewById<View>(R.id.emailUncheckedView)!!
val View.exportButton: View get() = findViewById<View>(R.id.exportButton)!!
val View.phoneBookButton: View get() = findViewById<View>(R.id.phoneBookButton)!!
val View.phoneBookCheckedView: View get() = findViewById<View>(R.id.phoneBookCheckedView)!!
val View.phoneBookUncheckedView: View get() = findViewById<View>(R.id.phoneBookUncheckedView)!!
