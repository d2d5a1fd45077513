// Stand-in for the Kotlin Android Extensions synthetic view properties of layout loopd_dialog_fragment_discover
// (Gradle-only compiler plugin): each property finds the view by its id.
package kotlinx.android.synthetic.main.loopd_dialog_fragment_discover.view

import android.view.View
import android.widget.EditText
import it.sephiroth.android.library.widget.HListView
import android.widget.TextView
import com.melvovio.advanceautoparts300001064.R

/**
 * Each property looks up its view by id under the receiver on every access; !! turns a missing
 * view into an exception.
 */
val View.discoveredUserList: HListView get() = findViewById<HListView>(R.id.discoveredUserList)!!
val View.avatarList: HListView get() = findViewById<HListView>(R.id.avatarList)!!
val View.searchText: EditText get() = findViewById<EditText>(R.id.searchText)!!
val View.searchBar: View get() = findViewById<View>(R.id.searchBar)!!
val View.actionBar: View get() = findViewById<View>(R.id.actionBar)!!
val View.privacyOnButton: View get() = findViewById<View>(R.id.privacyOnButton)!!
val View.privacyOffButton: View get() = findViewById<View>(R.id.privacyOffButton)!!
val View.distanceNearbyButton: View get() = findViewById<View>(R.id.distanceNearbyButton)!!
val View.distanceEventButton: View get() = findViewById<View>(R.id.distanceEventButton)!!
val View.noDataNearbyText: View get() = findViewById<View>(R.id.noDataNearbyText)!!
val View.noDataEventText: View get() = findViewById<View>(R.id.noDataEventText)!!
val View.discoveredUsersAmount: TextView get() = findViewById<TextView>(R.id.discoveredUsersAmount)!!
