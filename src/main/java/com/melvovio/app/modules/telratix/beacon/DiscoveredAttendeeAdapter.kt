/*
 * Builds each cell of a horizontal list of discovered attendees, binding photo, names, job
 * details, an interest label with a count, relationship panels and an unread dot. getView reuses a
 * recycled view whose tag holds a ViewHolder; otherwise it inflates one, sizes it to a third of
 * the screen width, tints the request-sent panel and stores the holder in the tag. Every bind then
 * sets each field and visibility in both branches, so values from a recycled cell's previous item
 * do not carry over.
 */
package com.melvovio.app.modules.telratix.beacon

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.BaseArrayAdapter
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.hide
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel
import it.sephiroth.android.library.widget.AbsHListView

class DiscoveredAttendeeAdapter(context: Context, discoveredAttendeeItemList: List<AttendeeModel>) : BaseArrayAdapter<AttendeeModel>(context, discoveredAttendeeItemList) {

    /**
     * The holder keeps only the root view, so each field is still looked up with findViewById on
     * every bind.
     */
    inner class ViewHolder(val itemView: View)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        var viewHolder: ViewHolder
        /**
         * A convert view without a tag is not reused; a new cell is inflated instead.
         */
        if (view != null && view.tag != null) {
            viewHolder = view.tag as ViewHolder
        } else {
            view = context.inflate(R.layout.telratix_discovered_user_item, parent)
            // The context must be an Activity, since this cast throws for any other context.
            val displayMetrics = AppUtils.getDisplayMetrics(context as Activity)
            val screenWidth = displayMetrics.widthPixels.toFloat()
            val gridViewPadding = 32f // In dp.
            // If the screen is 1080 px wide and the 32 dp padding converts to 96 px, the remaining
            // width is 984 px.
            val columnViewWidth = (screenWidth - AppUtils.dpToPx(gridViewPadding, context)).toInt()
            // Integer division by 3 gives three cells per screen width, 328 px each in the example
            // above.
            view.layoutParams = AbsHListView.LayoutParams(columnViewWidth / 3, ViewGroup.LayoutParams.MATCH_PARENT)
            viewHolder = ViewHolder(view)
            // The tint does not depend on the item, so it is applied once when the cell is
            // created.
            ViewColorizer.applyColor(context.resources.getColor(R.color.request_sent_panel_color), viewHolder.itemView.findViewById<LinearLayout>(R.id.requestSentPanel))
            view.tag = viewHolder
        }

        val item = getItem(position)

        /**
         * Blanks the avatar first, so a recycled cell does not show the previous attendee's photo
         * while the new one loads.
         */
        viewHolder.itemView.findViewById<ImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)
        /**
         * Throws if getItem returns null for this position.
         */
        if (item!!.photoUrl != null) {
            val requestOptions = RequestOptions()
                    .placeholder(R.drawable.default_profile_image)
                    .error(R.drawable.default_profile_image)
                    .dontAnimate()
            // Shows the default profile image while loading and if loading fails, then cross-fades
            // to the photo over 300 ms.
            Glide.with(context)
                    .load(item.photoUrl)
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.avatarImage))
        } else {
            // Cancels any load still pending from the cell's previous item, which could otherwise
            // overwrite the default image.
            Glide.with(context).clear(viewHolder.itemView.findViewById<ImageView>(R.id.avatarImage))
            viewHolder.itemView.findViewById<ImageView>(R.id.avatarImage).setImageResource(R.drawable.default_profile_image)
        }

        viewHolder.itemView.findViewById<TextView>(R.id.firstName).text = item.firstName
        viewHolder.itemView.findViewById<TextView>(R.id.lastName).text = item.lastName ?: ""
        viewHolder.itemView.findViewById<TextView>(R.id.title).text = item.jobTitle ?: ""
        viewHolder.itemView.findViewById<TextView>(R.id.company).text = item.company ?: ""

        /**
         * With no value, both the label and its layout are hidden but keep their space.
         */
        if (item.firstName2 != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.firstInterest).text = item.firstName2
            viewHolder.itemView.findViewById<TextView>(R.id.firstInterest).show()
            viewHolder.itemView.findViewById<LinearLayout>(R.id.interestLayout).show()
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.firstInterest).hide()
            viewHolder.itemView.findViewById<LinearLayout>(R.id.interestLayout).hide()
        }

        /**
         * The count excludes the interest already shown: rank 3 shows "+2", while a rank of 1 or
         * less removes the count from the layout.
         */
        if (item.rank > 1) {
            viewHolder.itemView.findViewById<TextView>(R.id.interestCount).text = "+" + (item.rank - 1)
            viewHolder.itemView.findViewById<TextView>(R.id.interestCount).show()
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.interestCount).gone()
        }

        /**
         * Being connected takes precedence over being nearby. A nearby attendee who is not
         * connected gets the request-sent panel, and an attendee who is neither gets no panel.
         */
        if (item.connected) {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.inContactsPanel).show()
            viewHolder.itemView.findViewById<LinearLayout>(R.id.requestSentPanel).gone()
            viewHolder.itemView.findViewById<TextView>(R.id.relationshipState).text = context.getString(R.string.in_contacts)
        } else if (item.nearby) {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.inContactsPanel).gone()
            viewHolder.itemView.findViewById<LinearLayout>(R.id.requestSentPanel).show()
            viewHolder.itemView.findViewById<TextView>(R.id.relationshipState).text = context.getString(R.string.not_in_contacts)
        } else {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.inContactsPanel).gone()
            viewHolder.itemView.findViewById<LinearLayout>(R.id.requestSentPanel).gone()
            viewHolder.itemView.findViewById<TextView>(R.id.relationshipState).text = context.getString(R.string.not_in_contacts)
        }

        /**
         * Starred items hide the dot but keep its space; all others show it.
         */
        if (item.starred) {
            viewHolder.itemView.findViewById<ImageView>(R.id.unreadDot).visibility = View.INVISIBLE
        } else {
            viewHolder.itemView.findViewById<ImageView>(R.id.unreadDot).show()
        }

        return view
    }
}
