/*
 * Feeds a ViewPager one avatar page per booking, inflating every page view up front and keeping
 * bookings and views in two lists that share positions. Pages are bound lazily in instantiateItem,
 * where Glide loads the booking's note into the avatar image. updateItems swaps the data and
 * rebuilds every view. removePage drops one entry from both lists while the pager is detached. A
 * debounced tap on an avatar reports its position through onItemClick.
 */
package com.melvovio.app.modules.telratix.contactrequests

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.DebouncedClickListener
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.inflateView
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.booking.mapper.Booking
import com.melvovio.app.utils.ThemeColors

class ContactRequestAvatarAdapter(private val context: Context, contactRequestItemList: MutableList<Booking>) : PagerAdapter() {

	private var contactRequestItems = mutableListOf<Booking>()
	/**
	 * Holds one inflated view per booking; both lists must stay equal in length, since getCount
	 * reads this one while binding indexes the other.
	 */
	private val pagerItemViews: MutableList<View> = ArrayList()

	init {
		updateItems(contactRequestItemList)
	}

	private fun rebuildViews() {
		pagerItemViews.clear()
		for (i in contactRequestItems.indices) {
			pagerItemViews.add(
				context.inflateView(
					R.layout.telratix_contact_requests_avatar_list_item
				)
			)
		}
	}

	override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
		container.removeView(pagerItemViews[position])
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		// A position past the bookings has no data, so it is handed to PagerAdapter's default
		// handling.
		if (position >= contactRequestItems.size) {
			return super.instantiateItem(container, position)
		}
		val contactRequestItem: Booking = contactRequestItems[position]
		val pageView: View = pagerItemViews[position]
		bindView(pageView, contactRequestItem, position)
		container.addView(pageView, 0)
		return pageView
	}

	private fun bindView(view: View, item: Booking, position: Int) {
		// With no note, any earlier Glide request on the image is cleared so a late load cannot
		// replace the default picture.
		if (item.note != null) {
			val options: RequestOptions = RequestOptions()
				.placeholder(R.drawable.default_profile_image)
				.error(R.drawable.default_profile_image)
				.dontAnimate()

			Glide.with(view.findViewById<ImageView>(R.id.avatarImage).context)
				.load(item.note)
				.apply(options)
				.transition(DrawableTransitionOptions.withCrossFade(300))
				.into(view.findViewById<ImageView>(R.id.avatarImage))
		} else {
			Glide.with(view.findViewById<ImageView>(R.id.avatarImage).context).clear(view.findViewById<ImageView>(R.id.avatarImage))
			view.findViewById<ImageView>(R.id.avatarImage)
				.setImageResource(R.drawable.default_profile_image)
		}
		view.findViewById<ImageView>(R.id.avatarImage).setOnClickListener(object :
			DebouncedClickListener(300) {
			override fun onDebouncedClick(v: View) {
				// Reports the position captured at bind time, not the page's current index.
				onItemClick?.invoke(position)
			}
		})

		ViewColorizer.tintBackground(
			view.findViewById(R.id.selectedBackgroundView),
			ThemeColors.getColor("buttonBackgroundColor")
		)
	}
	fun updateItems(contactRequestItemList: MutableList<Booking>) {
		// The list is kept by reference, so removePage's removals also change the caller's list.
		this.contactRequestItems = contactRequestItemList
		rebuildViews()
		notifyDataSetChanged()
	}

	// The adapter is detached and reattached so the pager rebuilds its pages.
	fun removePage(pager: ViewPager,position: Int) {
		pager.adapter = null
		this.contactRequestItems.removeAt(position)
		this.pagerItemViews.removeAt(position)
		pager.adapter = this
	}

	fun getPageView(position: Int): View {
		return pagerItemViews[position]
	}

	var onItemClick: ((Int) -> Unit)? = null

	/**
	 * Pages whose view is no longer in the list get POSITION_NONE and are dropped; views still
	 * present report their current index.
	 */
	override fun getItemPosition(`object`: Any): Int {
		val index = pagerItemViews.indexOf(`object`)
		return if (index == -1) {
			POSITION_NONE
		} else {
			index
		}
	}

	override fun getCount(): Int {
		return pagerItemViews.size
	}

	override fun isViewFromObject(view: View, `object`: Any): Boolean {
		return view == `object`
	}
}
