/*
 * Shows one pager page per discovered attendee, with name, subtitle, avatar, interest tags and one
 * action button picked by connection state. instantiateItem inflates, binds and themes a page and
 * returns it as the page key, and destroyItem removes it. updateAttendees swaps the list, and
 * getItemPosition returns POSITION_NONE, so after notifyDataSetChanged every page is rebuilt from
 * the new list. Button taps report the page position to the optional listener, which must map it
 * back to the attendee itself.
 */
package com.melvovio.app.modules.telratix.attendees2

import android.content.Context
import android.graphics.Color
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.DebouncedClickListener
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.hide
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel
import com.melvovio.app.utils.ThemeColors
import org.apmem.tools.layouts.FlowLayout

class DiscoveredProfilesPagerAdapter constructor(
    private val context: Context,
    discoveredAttendeeItems: List<AttendeeModel>
) : PagerAdapter() {

    private var items: List<AttendeeModel> = discoveredAttendeeItems

    var listener: OnProfileActionListener? = null

    /**
     * Only replaces the list; getCount and new pages see it, but the pager redraws only after the
     * caller invokes notifyDataSetChanged.
     */
    fun updateAttendees(attendees: List<AttendeeModel>) {
        items = attendees
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // If a position lies past the current list, for example after the list shrank, the call
        // goes to the base PagerAdapter instead of indexing out of range.
        if (position >= items.size) {
            return super.instantiateItem(container, position)
        }

        val item = items[position]

        val viewInflate = LayoutInflater.from(container.context)
            .inflate(R.layout.telratix_discovered_profiles_pager_item, container, false)

        bindItem(viewInflate, item, position)

        // Tags are added only when interests is non-null; a null list leaves the tag layout as it
        // was inflated.
        item.interests?.let {
            addInterestTags(viewInflate.findViewById(R.id.interestsTagLayout), it)
        }

        ViewColorizer.applyThemeToIds(
            "LIGHT", viewInflate,
            *intArrayOf(R.id.fullName, R.id.fullTitle, R.id.status)
        )
        ViewColorizer.applyColorToIds(
            viewInflate,
            ThemeColors.getColor("buttonBackgroundColor"),
            *intArrayOf(R.id.separateLine)
        )
        ViewColorizer.applyBackgroundToIds(
            viewInflate,
            ThemeColors.getColor("buttonBackgroundColor"),
            R.id.requestSentButton,
            R.id.sendRequestButton,
            R.id.goToProfileButton
        )

        // The same view goes to the container and back to the pager, which is what lets
        // isViewFromObject match by identity.
        container.addView(viewInflate, 0)

        return viewInflate
    }

    private fun bindItem(view: View, attendee: AttendeeModel, position: Int) {
        view.findViewById<TextView>(R.id.fullName).text = attendee.fullName
        view.findViewById<TextView>(R.id.fullTitle).text = attendee.subtitle ?: ""

        // Clears the avatar first, so only the placeholder, the loaded photo or the default image
        // can show.
        view.findViewById<ImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)

        if (attendee.photoUrl != null) {
            val options = RequestOptions()
                .placeholder(R.drawable.default_profile_image)
                .error(R.drawable.default_profile_image)
                .dontAnimate()

            // Loads through Glide, with the default profile image as both placeholder and error
            // image.
            Glide.with(context)
                .load(attendee.photoUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(view.findViewById<ImageView>(R.id.avatarImage))
        } else {
            view.findViewById<ImageView>(R.id.avatarImage)
                .setImageResource(R.drawable.default_profile_image)
        }

        // The position is captured when the page is bound; because every page is rebuilt on a data
        // change, it stays in line with items.
        view.findViewById<Button>(R.id.goToProfileButton).setOnClickListener(object : DebouncedClickListener(300) {
            override fun onDebouncedClick(v: View) {
                listener?.onGoToProfile(position)
            }
        })

        view.findViewById<Button>(R.id.sendRequestButton).setOnClickListener(object : DebouncedClickListener(300) {
            override fun onDebouncedClick(v: View) {
                listener?.onSendRequest(position)
            }
        })

        // Exactly one button is shown. connected takes priority over nearby, so connected=true
        // with nearby=true shows only go-to-profile, and nearby alone shows request-sent. Neither
        // flag shows send-request.
        if (attendee.connected) {
            view.findViewById<Button>(R.id.goToProfileButton).show()
            view.findViewById<Button>(R.id.requestSentButton).hide()
            view.findViewById<Button>(R.id.sendRequestButton).hide()
        } else if (attendee.nearby) {
            view.findViewById<Button>(R.id.goToProfileButton).hide()
            view.findViewById<Button>(R.id.requestSentButton).show()
            view.findViewById<Button>(R.id.sendRequestButton).hide()
        } else {
            view.findViewById<Button>(R.id.goToProfileButton).hide()
            view.findViewById<Button>(R.id.requestSentButton).hide()
            view.findViewById<Button>(R.id.sendRequestButton).show()
        }
    }

    private fun addInterestTags(layout: FlowLayout, interests: List<String>) {
        // Clearing first means a repeated call replaces the tags instead of appending duplicates.
        layout.removeAllViews()

        for (interest in interests) {
            layout.addView(createInterestView(interest))
        }
    }

    private fun createInterestView(interest: String): View {
        val view = context.inflate(
            R.layout.telratix_interest_item_large
        )
        view.findViewById<TextView>(R.id.interestText).text = interest
        // Each tag's text is forced to black, whatever the theme.
        ViewColorizer.applyColor(
            Color.BLACK,
            view.findViewById<TextView>(R.id.interestText)
        )
        return view
    }

    override fun getItemPosition(`object`: Any): Int {
        // Every page is reported as gone, so on notifyDataSetChanged the pager destroys and
        // re-instantiates each page instead of reusing stale ones.
        return PagerAdapter.POSITION_NONE
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    interface OnProfileActionListener {
        fun onSendRequest(position: Int)

        fun onGoToProfile(position: Int)
    }
}
