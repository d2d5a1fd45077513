/*
 * Shows the logged-in attendee's meetings in the current event whose personal-programme status is
 * 'awaiting response', as a timeline-style list. loadMeetings runs one SQL query joining persprog
 * to sessions for the current event and attendee, and queryMeetings turns each cursor row into a
 * DataRow, filling in a display date when the row lacks one. The rows go to
 * PendingMeetingsAdapter, which fills each card with the title, time range, location, speakers and
 * a meeting icon, and opens the session detail screen on tap. The list is rebuilt on every
 * onResume, and when no pending meetings remain the fragment navigates back instead of showing an
 * empty list.
 */
package com.melvovio.app.modules.agenda;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgendaPendingMeetingsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ImageView emptyImageView;
    private TextView oopsText;
    private TextView noContentText;
    /**
     * Read once in onCreateView and bound as the two query parameters in loadMeetings; because of
     * String.valueOf, a null id becomes the text "null" rather than a SQL NULL.
     */
    private String eventId;
    private String attendeeId;
    private View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pending_meetings, container, false);

        // Ids must be captured before loadMeetings, which binds them into the query.
        eventId = CurrentEvent.getInstance().getEventId();
        attendeeId = LoginChecker.getAttendeeId(getActivity());
        // Views are bound before loading because loadMeetings sets the adapter on recyclerView.
        bindViews(rootView);
        loadMeetings();
        return rootView;
    }

    /**
     * Rebuilds the adapter from scratch on each call, so the list reflects status changes made
     * elsewhere, for example after the user answers a meeting and comes back.
     */
    private void loadMeetings() {
        // One row per session (GROUP BY sessions.id), ordered by start date and then start and end
        // time; the subquery joins every speaker of the session into one comma-separated
        // "firstname name" string sorted by surname, with IFNULL keeping a missing part from
        // nulling the whole string.
        List<DataRow> sessionResults =
                queryMeetings("SELECT DISTINCT sessions.*, sessions.starttime, sessions.endtime," +
                        "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') " +
                        	"FROM (SELECT  * FROM speakers " +
                        	"JOIN speaker_session ON " +
                        		"speakers.id = speaker_session.speakerid " +
                        		"WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) " +
                        "AS speakernames, persprog.meetingstatus FROM persprog \n" +
                        "			INNER JOIN sessions ON persprog.sessionid == sessions.id \n" +
                        "				WHERE sessions.eventid == ? AND persprog.attendeeid == ?"
                        + " AND meetingstatus=='" + "awaiting response' \n" +
                        "				GROUP BY sessions.id \n" +
                        "				ORDER BY CASE WHEN meetingstatus IS NULL THEN 1 " +
                        "WHEN meetingstatus = 'awaiting response' THEN 0 " +
                        "WHEN meetingstatus != 'awaiting response' THEN 1 " +
                        "END, date(startdate), starttime, endtime",
                        new String[]{String.valueOf(eventId), String.valueOf(attendeeId)});
        // With no pending meetings the screen closes rather than staying open with an empty list.
        if (sessionResults.size() > 0) {
           recyclerView.setAdapter(new PendingMeetingsAdapter(sessionResults));
        } else {
          FormNavigator.goBack(this);
        }
    }

    /**
     * Runs a raw query and copies each row into a DataRow; when the row's "date" column is blank,
     * it derives one from "startdate" by parsing the pattern yyyy-MM-dd hh:mm:ss and rewriting it
     * as dd/MM/yyyy, storing it directly in the row's values.
     */
    private List<DataRow> queryMeetings(String query, String[] args) {
        List<DataRow> results = new ArrayList<DataRow>();
        Cursor c = DatabaseHelper.getDatabase().rawQuery(query, args);
        if (c != null) {
            // The first moveToNext both tests for an empty result and positions on the first row,
            // so the do/while handles that row before advancing.
            if (c.moveToNext()) {
                do {
                    DataRow dataRow = new DataRow(c);
                    String time = dataRow.getString("starttime");
                    if (TextHelper.isBlank(dataRow.getString("date"))) {
                        String startDate = dataRow.getString("startdate");
                        Date date = null;
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        try {
                            date = formatter.parse(startDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        String strDate = dateFormat.format(date);
                        dataRow.values.put("date", strDate);
                    }
                    results.add(dataRow);
                }while (c.moveToNext());
            }
            // Closed after all rows are copied; the DataRows, not the cursor, are what outlive
            // this method.
            c.close();
        }
        return results;
    }

    @Override
    public void onResume() {
        // Reloads before the superclass call so the list is current when the fragment reappears;
        // on first display this runs right after the load in onCreateView, so the query executes
        // twice.
        loadMeetings();
        super.onResume();
    }

    /**
     * Finds and themes the list and the empty-state image and texts: tint, text style, theme text
     * colour and localized labels.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_pending_meetings);
        // A RecyclerView needs a layout manager before it lays out any items; this gives a plain
        // vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyImageView = (ImageView) view.findViewById(R.id.image_view_empty_content);
        emptyImageView.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.empty_state_no_content, ThemeColors.getThemeColor("buttonBackgroundColor")));
        oopsText = (TextView) view.findViewById(R.id.text_view_oops);
        noContentText = (TextView) view.findViewById(R.id.text_view_no_content_available);
        ViewStyler.applyTextStyle(oopsText);
        ViewStyler.applyTextStyle(noContentText);
        ViewStyler.applyColorById(R.id.text_view_oops, ThemeColors.getThemeColor("textcolor"), view);
        ViewStyler.applyColorById(R.id.text_view_no_content_available, ThemeColors.getThemeColor("textcolor"), view);
        noContentText.setText(Localization.getLocalizedValue(getActivity(),"empty_label_nothing_found"));
        oopsText.setText(Localization.getLocalizedValue(getActivity(),"empty_label_oops"));
    }

    /**
     * Every holder comes from inflateViewHolder, so onBindViewHolder can cast to
     * MeetingViewHolder.
     */
    class PendingMeetingsAdapter extends RecyclerView.Adapter{
        private List<DataRow> items;

        public PendingMeetingsAdapter(List<DataRow> items) {
            this.items = new ArrayList<>();
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindMeeting(((MeetingViewHolder) holder), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public MeetingViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // One layout for every item; viewType is not used.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_recycle_view, parent, false);
            return new MeetingViewHolder(v);
        }

        /**
         * Fills one card from the DataRow at position and sets its click target and the height of
         * the side line.
         */
        public void bindMeeting(MeetingViewHolder holder, int position) {
            final DataRow item = items.get(position);
            holder.nameText.setText(Localization.getLocalizedValue(getActivity(), "meeting_label_meeting") + ": " + item.getString("name"));
            // Replaces the alpha byte of the nav bar colour with 0x80: for 0xFF3366CC, toHexString
            // gives "ff3366cc", substring(2) gives "3366cc", and the result is "#803366cc", about
            // half opacity.
            String color = "#80" + Integer.toHexString(ThemeColors.getThemeColor("navbarColor")).substring(2);
            holder.sessionLayout.setBackgroundColor(Color.parseColor(color));
            // The view alpha of 0.8 applies on top of the half-transparent background colour, and
            // also to the card's text.
            holder.sessionLayout.setAlpha(0.8f);

            String startDate = AgendaRequestHandler.formatDate(item.getString("startdate"), "yyyy-MM-dd");
            String endDate = AgendaRequestHandler.formatDate(item.getString("enddate"), "yyyy-MM-dd");
            // When start and end fall on the same day only the times are shown, such as "09:00 -
            // 10:30"; otherwise each side also gets a month and day.
            if (startDate.equalsIgnoreCase(endDate)) {
                // Stored times may use "h" as the separator, so "09h30" becomes "09:30" before
                // TimeFormatter formats it as HH:mm.
                String startTime = TimeFormatter.formatTime(getActivity(), item.getString("starttime", "").replace("h", ":"), "HH:mm");
                String endTime = TimeFormatter.formatTime(getActivity(), item.getString("endtime", "").replace("h", ":"), "HH:mm");
                String formattedTime = startTime + " - " + endTime;
                holder.dateText.setText(formattedTime);
            } else {
                String startDateTime = item.getString("startdate");
                String endDateTime = item.getString("enddate");
                Date date1 = null;
                Date date2 = null;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                try {
                    date1 = formatter.parse(startDateTime);
                    date2 = formatter.parse(endDateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // "MMM dd" gives an abbreviated month name and day, to which the formatted time is
                // appended on each side of the dash.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
                String startFormatted = sdf.format(date1) + " " + TimeFormatter.formatTime(getActivity(), item.getString("starttime", "").replace("h", ":"), "HH:mm");
                String endFormatted = sdf.format(date2) + " " + TimeFormatter.formatTime(getActivity(), item.getString("endtime", "").replace("h", ":"), "HH:mm");
                holder.dateText.setText(startFormatted + " - " + endFormatted);
            }

            // A missing or "0" meeting flag takes the venue from "locationname"; any other value
            // takes the free-text "location" column; with no value the whole location row is
            // hidden.
            if (item.getString("meeting", "0").equals("0")) {
                if (item.hasValue("locationname"))
                    holder.setLocation(item.getString("locationname", ""));
                else
                    holder.hideLocation();
            } else {
                if (item.hasValue("location"))
                    holder.setLocation(item.getString("location"));
                else
                    holder.hideLocation();
            }

            // speakernames is null when the session has no speakers, since GROUP_CONCAT over no
            // rows yields NULL, and then the speaker row is removed from the layout.
            if (item.getString("speakernames") != null) {
                holder.speakerRow.setVisibility(View.VISIBLE);
                holder.speakersText.setText(item.getString("speakernames"));
            } else {
                holder.speakerRow.setVisibility(View.GONE);
            }

            // The listener captures this row's item, so a recycled holder gets a fresh listener on
            // each bind and never opens a stale id.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id", item.getString("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.SECTION_KEY, "Detail", FormNavigator.NavigationMode.Activity,
                            false);
                }
            });
            int height = 0;

            // The side line gets the height of the taller of the session layout and the meeting icon, plus padding.
            holder.sessionLayout.measure(0, 0);
            // measure(0, 0) passes unspecified specs, so the height is the content's natural
            // height, not its height in the final layout.
            height = holder.sessionLayout.getMeasuredHeight();
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.icon_timeline_meeting, ThemeColors.getThemeColor("actionImageOverlayColor")));
            // The meeting icon takes the place of the circle marker on the timeline.
            holder.circleLayout.setVisibility(View.GONE);
            holder.meetingImage.measure(0, 0);
            int meetingLayoutHeight = holder.meetingImage.getMeasuredHeight();
            if (height > meetingLayoutHeight)
                height = height;
            else
                height = meetingLayoutHeight;
            ViewGroup.LayoutParams params = holder.sideLine.getLayoutParams();
            // 30 px of padding is added: a 120 px session layout next to a 48 px icon gives a 150
            // px side line.
            height = height + 30;
            params.height = height;
            // Changing params.height alone does nothing until a new layout pass is requested.
            holder.sideLine.requestLayout();
        }

        class MeetingViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private TextView dateText;
            private TextView locationText;
            private TextView speakersText;
            private LinearLayout sessionLayout;
            private RelativeLayout locationRow;
            private RelativeLayout speakerRow;
            private LinearLayout circleLayout;
            private ImageView meetingImage;
            private View sideLine;
            private ImageView speakerIcon;
            private ImageView locationIcon;

            /**
             * Styling and icon tints are applied once per created holder, not per bind; recycled
             * holders keep them.
             */
            public MeetingViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tv_session_name);
                dateText = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
                locationText = (TextView) itemView.findViewById(R.id.tv_session_location);
                speakersText = (TextView) itemView.findViewById(R.id.tv_session_speakers);
                sessionLayout = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
                locationRow = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
                speakerRow = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
                circleLayout = (LinearLayout) itemView.findViewById(R.id.linear_circle);
                meetingImage = (ImageView) itemView.findViewById(R.id.meeting_image);
                sideLine = itemView.findViewById(R.id.side_line);
                speakerIcon = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
                locationIcon = (ImageView) itemView.findViewById(R.id.iv_session_location);
                ViewStyler.applyTextStyle(nameText);
                ViewStyler.applyColorById(R.id.tv_session_name, ThemeColors.getThemeColor("navbarColor"), itemView);
                ViewStyler.applyTextStyle(dateText);
                ViewStyler.applyColorById(R.id.tv_session_date_and_time, ThemeColors.getThemeColor("textcolor"), itemView);
                ViewStyler.applyTextStyle(locationText);
                ViewStyler.applyColorById(R.id.tv_session_location, ThemeColors.getThemeColor("textcolor"), itemView);
                ViewStyler.applyTextStyle(speakersText);
                ViewStyler.applyColorById(R.id.tv_session_speakers, ThemeColors.getThemeColor("textcolor"), itemView);
                speakerIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.icon_inline_speaker, ThemeColors.getThemeColor("textcolor")));
                locationIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.icon_location_agenda, ThemeColors.getThemeColor("textcolor")));
            }

            /**
             * Shows the location row, which a previous bind may have hidden through hideLocation.
             */
            public void setLocation(String s) {
                locationRow.setVisibility(View.VISIBLE);
                locationText.setText(s);
            }

            public void hideLocation() {
                locationRow.setVisibility(View.GONE);
            }
        }
    }
}
