/*
 * Shows a list of event rows as clickable cards in a RecyclerView. Each bind fills one recycled
 * card: it looks up the event's first venue row, then sets the name, the date range, the venue
 * name and the cover photo. The card's click opens TelratixSplashActivity for the event currently
 * bound. The holder keeps the event id, so the click listener reads it at click time instead of at
 * bind time.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EventTimelineAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference; getItemCount and each bind read this list directly.
     */
    List<DataRow> events;
    private Context context;
    /**
     * The current day as an eight-digit yyyyMMdd integer, so a later day always gives a larger
     * number.
     */
    int today;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates EventCardViewHolder
        // instances.
        bindEventCard((EventCardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the same card layout.
        return createCardViewHolder(parent, viewType);
    }

    public EventTimelineAdapter(Context context, List<DataRow> events) {
        this.events = events;
        this.context = context;

        Calendar today = Calendar.getInstance();
        // Locale.ENGLISH keeps the formatted digits ASCII, which Integer.parseInt needs.
        this.today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(today.getTime()));
    }

    public EventCardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_telratix_event_card_timeline, parent, false);
        return new EventCardViewHolder(itemView);
    }

    public void bindEventCard(final EventCardViewHolder holder, int position) {
        final DataRow event = events.get(position);
        // A database query runs on every bind, so each card scrolled into view triggers one
        // lookup.
        DataRow venue = DatabaseHelper.queryFirst("venues", "eventid", event.getString("id"));

        // Holders are recycled, so the id is overwritten on each bind and the listener below reads
        // the latest one.
        holder.eventId = event.getString("id");
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context != null && holder.eventId != null) {
                    Intent i = new Intent(context, TelratixSplashActivity.class);
                    // The flag tells the splash screen it was opened from this event list.
                    i.putExtra(TelratixSplashActivity.fromEventListExtra, true);
                    i.putExtra("eventid", holder.eventId);
                    context.startActivity(i);
                }
            }
        });

        holder.name.setText(event.getString("name"));
        holder.date.setText(TextHelper.formatDateRange(context, event.getString("datefrom"), event.getString("dateto")));

        // If there is no venue row or the venue has no name, the whole location row is hidden. The
        // else branch matters because a recycled card may still show an earlier venue.
        if (venue != null && venue.hasValue("name")) {
            holder.locationWrapper.setVisibility(View.VISIBLE);
            holder.location.setText(venue.getString("name"));
        } else {
            holder.locationWrapper.setVisibility(View.GONE);
        }

        if(event.hasValue("eventcoverphoto")) {
            ImageUtil.load(context, holder.iconBackground, event.getString("eventcoverphoto"));
        } else {
            // Loading no image cancels a load still running for the card's earlier event.
            ImageUtil.load(context, holder.iconBackground, null);
            // The theme's button background color fills the card when the event has no cover
            // photo.
            holder.iconBackground.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));
        }
        // Every card gets the alpha animation on its live indicator, whatever the event's dates
        // are.
        holder.liveIndicator.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));
    }

    @Override
    public int getItemCount() { return events.size(); }

    /**
     * Looks up the card's child views once per inflated card so binds can reuse them.
     */
    public static class EventCardViewHolder extends RecyclerView.ViewHolder {

        String eventId;
        CardView cardView;
        TextView name;
        TextView date;
        TextView location;
        ImageView iconBackground;
        ImageView liveIndicator;
        LinearLayout locationWrapper;

        public EventCardViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            date = (TextView) v.findViewById(R.id.event_date);
            name = (TextView) v.findViewById(R.id.event_name);
            location = (TextView) v.findViewById(R.id.event_location);
            iconBackground = (ImageView) v.findViewById(R.id.event_icon_background);
            liveIndicator = (ImageView) v.findViewById(R.id.event_live_indicator);
            locationWrapper = v.findViewById(R.id.event_location_wrapper);
        }
    }
}
