/*
 * Shows contact request items as ViewPager pages, each with a name, a description, an avatar,
 * interest tags and accept and reject buttons. Setting a list inflates and themes one page view
 * per item up front and caches them in itemViews, index-aligned with contactRequests. getCount
 * reads that cache. instantiateItem binds an item's data into its cached view only when the pager
 * asks for that page, and destroyItem just detaches the view so it can be reused. Button taps
 * reach the listener as a page position, and removeItem keeps both lists in step.
 */
package com.melvovio.app.modules.telratix.contactrequests

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.DebouncedClickListener
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.inflate
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.booking.mapper.Booking as ContactRequestItem
import com.melvovio.app.utils.ThemeColors
import org.apmem.tools.layouts.FlowLayout

class ContactRequestsPagerAdapter(private val context: Context, contactRequestItemList: MutableList<ContactRequestItem>) : PagerAdapter() {

    /**
     * Stored by reference, not copied, so removeItem also removes the entry from the list the
     * caller passed in.
     */
    private var contactRequests: MutableList<ContactRequestItem>? = null
    /**
     * Holds one pre-inflated view per item, in the same order as contactRequests; these views are
     * also the objects handed to the pager as page keys.
     */
    private val itemViews: ArrayList<View> = ArrayList()
    /**
     * Optional; while it is null, accept and reject taps do nothing.
     */
    var listener: ContactRequestListener? = null

    init {
        setContactRequests(contactRequestItemList)
    }

    private fun populateItemViews() {
        // Clearing first stops the cache from growing when a new list replaces the old one.
        itemViews.clear()

        contactRequests?.let {
            for (position in it.indices) {
                val containerView = context.inflate(R.layout.telratix_contact_requests_pager_item)

                ViewColorizer.applyThemeToIds(
                        "LIGHT",
                        containerView, R.id.fullName, R.id.fullTitle)

                ViewColorizer.applyColorToIds(containerView,
                        ThemeColors.getColor("buttonBackgroundColor"),
                        R.id.separateLine)

                ViewColorizer.applyBackgroundToIds(containerView,
                        ThemeColors.getColor("buttonBackgroundColor"),
                        R.id.acceptButton,
                        R.id.rejectButton)

                itemViews.add(containerView)
            }
        }

    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Only detaches the view; it stays in itemViews and is rebound on the next instantiateItem
        // for this position.
        container.removeView(itemViews[position])
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Out-of-range positions go to the base PagerAdapter implementation instead of indexing
        // the lists.
        if (position >= contactRequests!!.size) {
            return super.instantiateItem(container, position)
        }

        val item = contactRequests!![position]
        val itemView = itemViews[position]

        bindItemView(itemView, item, position)

        val interestTags = item.tags
        interestTags?.let {
            val interestsTagLayout = itemView.findViewById<FlowLayout>(R.id.interestsTagLayout)
            fillInterestTags(interestsTagLayout, interestTags)
        }

        container.addView(itemView, 0)

        // The view itself serves as the page key, which isViewFromObject matches by identity.
        return itemView
    }

    override fun getCount(): Int {
        return itemViews.size
    }

    override fun isViewFromObject(arg0: View, arg1: Any): Boolean {
        return arg0 === arg1
    }

    private fun bindItemView(v: View, item: ContactRequestItem, position: Int) {
        val fullName = v.findViewById<TextView>(R.id.fullName)
        fullName.text = item.displayName

        val fullTitle = v.findViewById<TextView>(R.id.fullTitle)
        fullTitle.text = item.describe()

        // Resetting first keeps a reused view from showing the previous avatar while the new image
        // loads.
        v.findViewById<ImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)

        if (item.imageUrl != null) {
            val options = RequestOptions()
                    .placeholder(R.drawable.default_profile_image)
                    .error(R.drawable.default_profile_image)
                    .dontAnimate()

            Glide.with(v.findViewById<ImageView>(R.id.avatarImage).context)
                    .load(item.imageUrl)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(v.findViewById<ImageView>(R.id.avatarImage))
        } else {
            // Cancels any earlier Glide load into this view, so that load cannot later overwrite
            // the default image.
            Glide.with(v.findViewById<ImageView>(R.id.avatarImage).context).clear(v.findViewById<ImageView>(R.id.avatarImage))
            v.findViewById<ImageView>(R.id.avatarImage).setImageResource(R.drawable.default_profile_image)
        }

        // position is captured when the page is bound, so it stays correct only until items shift.
        v.findViewById<ImageView>(R.id.acceptButton).setOnClickListener(object : DebouncedClickListener(300) {
            override fun onDebouncedClick(v: View) {
                listener?.onAccept(position)
            }
        })
        v.findViewById<ImageView>(R.id.rejectButton).setOnClickListener(object : DebouncedClickListener(300) {
            override fun onDebouncedClick(v: View) {
                listener?.onReject(position)
            }
        })

    }

    private fun fillInterestTags(layout: FlowLayout, tags: List<String>) {

        // Needed because views are reused: without it, each instantiateItem would append another
        // set of tags to the same layout.
        layout.removeAllViews()

        for (tag in tags) {
            val userInterest = createInterestTag(tag)
            layout.addView(userInterest)
        }

    }

    private fun createInterestTag(tag: String): View {

        val interestItem = context.inflate(R.layout.telratix_interest_item_large)
        interestItem.findViewById<TextView>(R.id.interestText).text = tag

        ViewColorizer.applyColor(ThemeColors.getColor("buttonBackgroundColor"), interestItem.findViewById(R.id.interestText))
        return interestItem
    }

    fun setContactRequests(contactRequestItemList: MutableList<ContactRequestItem>) {
        this.contactRequests = contactRequestItemList
        populateItemViews()
        notifyDataSetChanged()
    }

    /**
     * @param pager        The ViewPager used by the concrete adapter.
     * @param position     The index of the item to delete.
     */
    fun removeItem(pager: ViewPager, position: Int) {
        // Detaching and then reattaching the adapter makes the pager rebuild its pages, so the
        // click listeners are bound again with the new positions. For example, removing index 1 of
        // 3 items leaves two, and the former item 2 is rebound at position 1 and reports 1 on
        // taps.
        pager.adapter = null
        contactRequests!!.removeAt(position)
        itemViews.removeAt(position)

        pager.adapter = this
    }

    override fun getItemPosition(`object`: Any): Int {

        // Views that are no longer cached, such as removed pages, get POSITION_NONE so the pager
        // drops them.
        val position = itemViews.indexOf(`object`)
        return if (position == -1) POSITION_NONE else position
    }

    interface ContactRequestListener {
        fun onAccept(position: Int)

        fun onReject(position: Int)
    }

}
