/*
 * Shows contact cards in a RecyclerView, optionally preceded by a single header row that displays
 * a request count. When headerCount is above zero, the header sits at position 0 and every contact
 * shifts down by one; getItemCount, getItemViewType and getItem all rely on that same offset. Taps
 * on a card, on the header and on a card's delete icon are pushed into three subjects, which
 * callers read through onClick, onRequestsClick and onDelete. The items and headerCount properties
 * are plain vars that trigger no notify call, so a change only appears once the RecyclerView is
 * told to refresh.
 */
package com.melvovio.app.modules.telratix.contact

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.ViewColorizer
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.hide
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.show
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.contact.mapper.ContactItem
import com.melvovio.app.utils.ThemeColors
import rx.Observable
import rx.subjects.PublishSubject

class ContactsAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each subject is a PublishSubject, so a subscriber only receives clicks that happen after it
     * subscribes; nothing is replayed.
     */
    private val onClickSubject = PublishSubject.create<ContactItem>()
    /**
     * Emits the header count that was captured when the header was last bound.
     */
    private val onRequestsClickSubject = PublishSubject.create<Int>()
    private val onDeleteSubject = PublishSubject.create<ContactItem>()

    var items: List<ContactItem>? = null
    /**
     * Any value above zero adds exactly one header row, while zero or a negative value hides it.
     * For example, headerCount 3 with 5 items gives 6 rows, and the header shows "3".
     */
    var headerCount: Int = 0

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return makeViewHolder(parent, viewType)
    }

    /**
     * Theme colors are applied once here, when the holder is created, rather than on every bind.
     * Recycled holders therefore keep their colors, and any view type other than the two constants
     * throws.
     */
    fun makeViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = when (viewType) {
            TYPE_HEADER -> ViewHolder(context.inflate(R.layout.telratix_relationship_request_header, parent))
            TYPE_CONTACT -> ViewHolder(context.inflate(R.layout.telratix_contact_grid_item, parent))
            else -> throw RuntimeException("Unexpected view type")
        }

        applyThemeForViewType(viewType, holder)

        return holder
    }

    private fun applyThemeForViewType(viewType: Int, holder: ViewHolder) {
        when (viewType) {
            TYPE_HEADER -> applyHeaderTheme(holder)
            TYPE_CONTACT -> applyContactTheme(holder)
            else -> throw RuntimeException("Unexpected view type")
        }
    }

    private fun applyHeaderTheme(holder: ViewHolder) {
        ViewColorizer.applyColorToIds(holder.itemView, ThemeColors.getColor("buttonBackgroundColor"), R.id.bannerLayout)
        ViewColorizer.applyThemeToIds("DARK", holder.itemView, R.id.requestAmount, R.id.requestAmountLabel)
    }

    private fun applyContactTheme(holder: ViewHolder) {
        ViewColorizer.applyThemeToIds("LIGHT", holder.itemView,
                R.id.dataLayout, R.id.firstname, R.id.lastname, R.id.title, R.id.company)
        ViewColorizer.applyColorToIds(holder.itemView, ThemeColors.getColor("buttonBackgroundColor"),
                R.id.line, R.id.firstInterest, R.id.interestCount)
        ViewColorizer.applyThemeToIds("DARK", holder.itemView,
                R.id.deleteText, R.id.deleteIcon, R.id.closeButton)
        ViewColorizer.applyBackgroundToIds(holder.itemView, ThemeColors.getColor("buttonBackgroundColor"), R.id.dataLayout)
    }

    /**
     * If items is null it counts as 0, so a null list with the header shown still gives one row.
     */
    override fun getItemCount(): Int {
        val itemCount = items?.size ?: 0
        val headerCount = if (hasHeader()) 1 else 0

        return itemCount + headerCount
    }

    fun hasHeader(): Boolean {
        return headerCount > 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    fun bindViewHolder(holder: ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        when (viewType) {
            TYPE_HEADER -> bindHeader(holder, headerCount)
            TYPE_CONTACT -> bindContact(holder, getItem(position))
        }
    }

    /**
     * When the header is shown, position 1 maps to items[0]. Without the minus one, the last
     * contact would fall out of range.
     */
    private fun getItem(position: Int): ContactItem {
        return if (hasHeader()) {
            items!![position - 1]
        } else {
            items!![position]
        }
    }

    /**
     * The amount is captured in the listener at bind time, so a later headerCount change only
     * reaches the click after a rebind.
     */
    private fun bindHeader(holder: ViewHolder, amount: Int) {
        holder.itemView.findViewById<TextView>(R.id.requestAmount).text = amount.toString()
        holder.itemView.setOnClickListener { onRequestsClickSubject.onNext(amount) }
    }

    /**
     * Every view is set on both branches because holders are recycled. An empty else branch would
     * leave the previous contact's text or visibility on screen.
     */
    private fun bindContact(holder: ViewHolder, item: ContactItem) {

        if (item.favorite) {
            holder.itemView.findViewById<RelativeLayout>(R.id.checkedPanel).show()
        } else {
            holder.itemView.findViewById<RelativeLayout>(R.id.checkedPanel).gone()
        }

        holder.itemView.findViewById<TextView>(R.id.firstname).text = item.firstName
        if (item.lastName != null) holder.itemView.findViewById<TextView>(R.id.lastname).text = item.lastName
        else holder.itemView.findViewById<TextView>(R.id.lastname).text = ""

        if (item.lastName2 != null) holder.itemView.findViewById<TextView>(R.id.title).text = item.lastName2
        else holder.itemView.findViewById<TextView>(R.id.title).text = ""

        if (item.phone != null) holder.itemView.findViewById<TextView>(R.id.company).text = item.phone
        else holder.itemView.findViewById<TextView>(R.id.company).text = ""

        if (item.email != null) {
            holder.itemView.findViewById<TextView>(R.id.firstInterest).text = item.email
            holder.itemView.findViewById<TextView>(R.id.firstInterest).show()
            holder.itemView.findViewById<LinearLayout>(R.id.interestLayout).show()
        } else {
            holder.itemView.findViewById<TextView>(R.id.firstInterest).hide()
            holder.itemView.findViewById<LinearLayout>(R.id.interestLayout).hide()
        }

        // A score of 4 shows "+3", and a score of 1 or less removes the counter from the layout.
        if (item.score > 1) {
            holder.itemView.findViewById<TextView>(R.id.interestCount).text =
                    "+${item.score - 1}"
            holder.itemView.findViewById<TextView>(R.id.interestCount).show()
        } else {
            holder.itemView.findViewById<TextView>(R.id.interestCount).gone()
        }

        // The image is reset to transparent first, so a recycled view does not briefly show the
        // previous contact's avatar.
        holder.itemView.findViewById<ImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)
        // firstName3 is passed to Glide as the image source. Both the placeholder and an error
        // fall back to the default profile image.
        if(item.firstName3 != null) {

            var options = RequestOptions()
                    .placeholder(R.drawable.default_profile_image)
                    .error(R.drawable.default_profile_image)
                    .dontAnimate()

            Glide.with(context)
                    .load(item.firstName3)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(holder.itemView.findViewById<ImageView>(R.id.avatarImage))
        }
        else{
            // Clearing cancels any pending Glide request on this view, so an earlier load cannot
            // overwrite the default image set next.
            Glide.with(context).clear(holder.itemView.findViewById<ImageView>(R.id.avatarImage))
            holder.itemView.findViewById<ImageView>(R.id.avatarImage).setImageResource(R.drawable.default_profile_image)
        }

        if (item.favorite) {
            holder.itemView.findViewById<RelativeLayout>(R.id.checkedPanel).show()
        } else {
            holder.itemView.findViewById<RelativeLayout>(R.id.checkedPanel).gone()
        }

        holder.itemView.setOnClickListener { onClickSubject.onNext(item) }
        holder.itemView.findViewById<ImageView>(R.id.deleteIcon).setOnClickListener { onDeleteSubject.onNext(item) }
        // A long press sets favorite on the shared ContactItem itself and shows the panel
        // directly, without notifying the adapter. Returning true consumes the event, so the plain
        // click listener does not also fire.
        holder.itemView.setOnLongClickListener {
            item.favorite = true
            holder.itemView.findViewById<RelativeLayout>(R.id.checkedPanel).show()
            return@setOnLongClickListener true
        }
        // This undoes the long press by clearing the flag on the same item, so a later rebind
        // keeps the panel hidden.
        holder.itemView.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            item.favorite = false
            holder.itemView.findViewById<RelativeLayout>(R.id.checkedPanel).gone()
        }
    }

    /**
     * Only position 0 can be the header, and only while headerCount is above zero.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && hasHeader()) {
            TYPE_HEADER
        }
        else {
            TYPE_CONTACT
        }
    }

    companion object {
        /**
         * These values are the view-type ids used by both makeViewHolder and
         * applyThemeForViewType.
         */
        const val TYPE_HEADER = 0
        const val TYPE_CONTACT = 1
    }

    /**
     * asObservable hides the subject, so subscribers can listen but cannot push events of their
     * own.
     */
    fun onClick(): Observable<ContactItem> {
        return onClickSubject.asObservable()
    }

    fun onRequestsClick(): Observable<Int> {
        return onRequestsClickSubject.asObservable()
    }

    fun onDelete(): Observable<ContactItem> {
        return onDeleteSubject.asObservable()
    }
}
