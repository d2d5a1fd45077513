// Stand-in for the Kotlin Android Extensions synthetic view properties of layout loopd_fragment_download_badge_contacts
// (Gradle-only compiler plugin): each property finds the view by its id.
package kotlinx.android.synthetic.main.loopd_fragment_download_badge_contacts.view

import android.view.View
import com.melvovio.advanceautoparts300001064.R

val View.placeBadgeView: View get() = findViewById<View>(R.id.placeBadgeView)!!
val View.badgeLoadingView: View get() = findViewById<View>(R.id.badgeLoadingView)!!
val View.downloadContactsCompletedView: View get() = findViewById<View>(R.id.downloadContactsCompletedView)!!
