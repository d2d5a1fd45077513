/*
 * Fills a grid of attendee avatars. Each row view is inflated once and recycled through a tag-held
 * holder. Every bind first blanks the image. It then either asks Glide to load the attendee's
 * photo URL with the default profile image as placeholder and error fallback, or cancels Glide
 * work on that view and shows the default image.
 */
package com.melvovio.app.modules.telratix.beacon

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.BaseArrayAdapter
import com.telratix.loopdmodules.util.inflate
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.beacon.attendee.AttendeeModel

class DiscoveredAvatarsAdapter(context: Context, discoverItemList: List<AttendeeModel>) : BaseArrayAdapter<AttendeeModel>(context, discoverItemList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ContactGridItemViewHolder

        // A recycled view without a tag was not built by this adapter, so it is inflated again
        // rather than cast.
        if (convertView == null || convertView.tag == null) {
            view = context.inflate(R.layout.telratix_discovered_avatar_item, parent)
            holder = ContactGridItemViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ContactGridItemViewHolder
        }
        val item = getItem(position)

        // Blanking first stops a recycled cell from briefly showing the previous attendee's photo
        // while the new one loads.
        holder.view.findViewById<ImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)

        // The !! requires getItem to return an item for every position; a null item throws here.
        if (item!!.photoUrl != null) {
            val options = RequestOptions()
                    .placeholder(R.drawable.default_profile_image)
                    .error(R.drawable.default_profile_image)
                    .dontAnimate()

            // The 300 ms cross-fade only runs once the image arrives, because dontAnimate in the
            // options keeps the placeholder from animating.
            Glide.with(context)
                    .load(item.photoUrl)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(holder.view.findViewById<ImageView>(R.id.avatarImage))
        } else {
            // Clearing cancels any request still pending from this view's earlier binding, so a
            // late load cannot overwrite the default image set next.
            Glide.with(context).clear(holder.view.findViewById<ImageView>(R.id.avatarImage))
            holder.view.findViewById<ImageView>(R.id.avatarImage).setImageResource(R.drawable.default_profile_image)
        }


        return view
    }

    /**
     * Holds only the row view; the avatar ImageView is still looked up with findViewById on every
     * bind.
     */
    inner class ContactGridItemViewHolder(val view: View)
}
