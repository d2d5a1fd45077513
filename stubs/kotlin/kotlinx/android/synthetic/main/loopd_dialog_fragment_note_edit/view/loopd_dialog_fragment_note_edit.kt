// Stand-in for the Kotlin Android Extensions synthetic view properties of layout loopd_dialog_fragment_note_edit
// (Gradle-only compiler plugin): each property finds the view by its id.
package kotlinx.android.synthetic.main.loopd_dialog_fragment_note_edit.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.melvovio.advanceautoparts300001064.R

val View.noteText: EditText get() = findViewById<EditText>(R.id.noteText)!!
val View.saveButton: View get() = findViewById<View>(R.id.saveButton)!!
val View.transitionImage: ImageView get() = findViewById<ImageView>(R.id.transitionImage)!!
val View.fakeEditingLayout: View get() = findViewById<View>(R.id.fakeEditingLayout)!!
