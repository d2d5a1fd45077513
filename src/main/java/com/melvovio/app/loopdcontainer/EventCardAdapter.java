/*
 * Binds a list of event rows to card views in a RecyclerView. Each card shows the event's name,
 * date range, cover or theme-colored background and icon, and marks the event as live when its
 * date range covers today. Today is fixed as a yyyyMMdd integer when the adapter is built, and
 * each event's dates are compared against it after their dashes are stripped. In editing mode
 * every card shows a delete button that resets the event's row, removes its launcher rows and then
 * tells the listener.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ContentValues;
import android.content.Context;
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
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.locale.Localization;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EventCardAdapter extends RecyclerView.Adapter<EventCardAdapter.EventViewHolder> {

    private List<DataRow> events;
    private Context context;
    private EventDeleteListener deleteListener;
    private boolean editing = false;
    /**
     * Localized live text, looked up once at construction.
     */
    String liveLabel;

    /**
     * Today's date as year, month and day digits joined into one integer, so a later day always
     * gives a larger number; it is computed once and stays fixed for the adapter's lifetime.
     */
    int today;

    public EventCardAdapter(Context context, List<DataRow> events, EventDeleteListener deleteListener) {

        this.events = events;
        this.context = context;
        this.deleteListener = deleteListener;
        liveLabel = Localization.getLocalizedValue(context, "homescreen_label_live");

        Calendar cal = Calendar.getInstance();
        // A fixed locale keeps the formatted digits in the form Integer.parseInt accepts.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        today = Integer.parseInt(sdf.format(cal.getTime()));
    }

    /**
     * Gets the current LIVE position.
     *
     * @return The current live event position.
     */
    public int getCurrentPosition() {
        // An empty list returns position 0.
        if (events.size() != 0) {
            int pos = 0;

            // The first event whose range covers today wins. A non-matching event sets pos to -1,
            // so finishing the loop without a break leaves -1, which falls back to 0. For example,
            // with three events where only the second is live, the result is 1; with none live, it
            // is 0.
            for (int i = 0; i < events.size(); i++) {
                DataRow e = events.get(i);

                // A missing date reads as "0". So a missing start counts as already begun, and a
                // missing end keeps the event from ever being live.
                int from = parseDateInt(e.getString("datefrom", "0"));
                int to = parseDateInt(e.getString("dateto", "0"));

                if (from <= today && to >= today) {
                    pos = i;
                    break;
                } else {
                    pos = -1;
                }
            }
            if (pos == -1) {
                pos = 0;
            }
            return pos;
        } else {
            return 0;
        }
    }

    /**
     * Only swaps the list; the caller must notify the adapter so the cards rebind.
     */
    public void setEvents(List<DataRow> events) {
        this.events = events;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        bindEvent(holder, position);
    }

    public EventViewHolder createHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_telratix_event_card, parent, false);

        return new EventViewHolder(v);
    }

    public void startEditing() {

        editing = true;
        // Rebinding every visible card makes each delete button follow the new flag.
        notifyDataSetChanged();
    }

    public void stopEditing() {

        editing = false;
        notifyDataSetChanged();
    }

    private int parseDateInt(String s) {

        // Turns a dashed date string into the same yyyyMMdd-style integer as today. Anything left
        // that is not digits throws NumberFormatException.
        return Integer.parseInt(s.replace("-", ""));
    }

    public void bindEvent(final EventViewHolder holder, int position) {

        final DataRow event = events.get(position);
        // The id is kept on the holder so its click listeners read the event currently bound,
        // since recycled holders are rebound to other positions.
        holder.eventId = event.getString("id");

        holder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(context != null && holder.eventId != null) {
                    EventLauncher.openEvent(context, holder.eventId);
                }
            }
        });

        holder.nameText.setText(event.getString("name"));
        holder.dateText.setText(TextHelper.formatDateRange(context, event.getString("datefrom"), event.getString("dateto")));

        int from = parseDateInt(event.getString("datefrom", "0"));
        int to = parseDateInt(event.getString("dateto", "0"));

        // Both ends are inclusive, so an event is live on its first and last day.
        if (from <= today && today <= to) {
            holder.liveLabel.setText(Localization.getLocalizedValue(context, "homescreen_label_live"));
            holder.liveContainer.setVisibility(View.VISIBLE);
        } else {
            holder.liveContainer.setVisibility(View.GONE);
        }

        if (event.getBoolean("eventcoverphoto")) {

            ImageUtil.load(context, holder.iconBackground, event.getString("eventcoverphoto"));
        } else {

            //No event background image, so we fill the background with a theme color.
            // Loading no image clears it and cancels a load still running for the card's earlier
            // event.
            ImageUtil.load(context, holder.iconBackground, null);

            // The fallback color is looked up by theme key for this event's app and id.
            int color = ThemeColors.getColor("buttonBackgroundColor", event.getString("appid"), event.getString("id"));
            holder.iconBackground.setBackgroundColor(color);
        }

        if (event.getBoolean("imageurl")) {

            holder.iconImage.setVisibility(View.VISIBLE);
            ImageUtil.load(context, holder.iconImage, event.getString("imageurl"));
        } else {

            holder.iconImage.setVisibility(View.GONE);
        }

        // The indicator's animation is set again on each bind.
        holder.liveIndicator.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));

        //The stuff if we're editing.
        if (editing) {

            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // Both fields are reset to "0" on the event's row, and its launcher rows are
                    // removed. Both database changes happen before the listener runs, so any
                    // refresh it triggers sees them.
                    ContentValues cv = new ContentValues();
                    cv.put("timestamp", "0");
                    cv.put("datafromgeteventcall", "0");
                    DatabaseHelper.updateRow("events", cv, "eventid = " + holder.eventId);
                    DatabaseHelper.deleteWhereEquals("launchers", "eventid", holder.eventId);

                    if (deleteListener != null) deleteListener.onEventDeleted();
                }
            });
        } else {

            // Hiding the button on non-editing binds matters because a recycled holder may still
            // show it from an editing bind.
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public interface EventDeleteListener {
        void onEventDeleted();
    }

    /**
     * Looks up each subview once per inflated card so bindEvent can set them directly.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, dateText, liveLabel;
        ImageView liveIndicator, iconImage, iconBackground, deleteButton;
        LinearLayout liveContainer;
        CardView cardView;

        String eventId;

        public EventViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            dateText = (TextView) itemView.findViewById(R.id.event_date);
            nameText = (TextView) itemView.findViewById(R.id.event_name);
            liveLabel = (TextView) itemView.findViewById(R.id.event_live_label);
            iconImage = (ImageView) itemView.findViewById(R.id.event_icon);
            liveIndicator = (ImageView) itemView.findViewById(R.id.event_live_indicator);
            iconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
            liveContainer = (LinearLayout) itemView.findViewById(R.id.event_live);
            deleteButton = (ImageView) itemView.findViewById(R.id.event_delete);
        }
    }
}
