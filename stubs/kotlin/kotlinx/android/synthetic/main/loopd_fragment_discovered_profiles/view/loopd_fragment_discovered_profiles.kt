// Stand-in for the Kotlin Android Extensions synthetic view properties of layout loopd_fragment_discovered_profiles
// (Gradle-only compiler plugin): each property finds the view by its id.
package kotlinx.android.synthetic.main.loopd_fragment_discovered_profiles.view

import android.view.View
import android.support.v4.view.ViewPager
import com.melvovio.advanceautoparts300001064.R

val View.pager: ViewPager get() = findViewById<ViewPager>(R.id.pager)!!
