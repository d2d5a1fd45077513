/*
 * Binds agenda rows into a RecyclerView. Headers (view type 0) show dates or titles, and cards
 * (view type 1) show sessions or meetings. Both come from a list of ItemCounter entries that
 * updateData and onSelectionChanged replace wholesale. onBindViewHolder styles each card from its
 * DataRow fields (meeting flag, premium, registration state, track colors) and sizes the card and
 * its side line so that cards in a run connect. A tap on a card opens the detail screen, while a
 * tap on the star goes through the adapter's own onClick, which checks storage mode, read-only
 * mode, connectivity, login, fullness and time overlaps before it marks the row and calls the
 * SelectionCallback, sometimes after an InfoDialog confirmation.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.LabelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The adapter is its own star-click listener, supplies the fast-scroller bubble text through
 * getSectionTitle, and receives list replacements through onSelectionChanged.
 */
public class AgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener, RecyclerViewFastScroller.SectionTitleProvider, SelectionListener {

    /**
     * Set only in onAttachedToRecyclerView. Every Snackbar in onClick anchors to it, so star taps
     * assume the adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * Held by reference and replaced, never copied, in the constructor, updateData and
     * onSelectionChanged, so it is the caller's own list that binding reads.
     */
    private List<ItemCounter> items = new ArrayList<>();
    private final FragmentActivity activity;
    private Context context;
    /**
     * Receives every add or remove decision made in onClick and in the two confirm dialogs.
     */
    private SelectionCallback listener;
    private AgendaTypes.ViewKind viewMode;
    /**
     * Read only when viewMode is Track, through its filterid and filtername keys.
     */
    private DataRow filter;
    /**
     * A "#" followed by the ARGB value in hex, reassigned on every bind and fed to
     * Color.parseColor for the side line. In Track view it also chooses which track dot is drawn
     * first. Example: an opaque color 0xFF112233 becomes "#ff112233".
     */
    private String sidelineColor;
    private boolean myAgendaOnly;
    private String myAgendaTitle;

    /**
     * context refers to the same object as activity. sidelineColor starts at the default side-line
     * resource color, and myAgendaTitle is looked up once for the star's accessibility text.
     */
    public AgendaAdapter(List<ItemCounter> items, FragmentActivity activity, SelectionCallback listener, AgendaTypes.ViewKind viewMode, DataRow filter, boolean myAgendaOnly) {
        this.items = items;
        this.activity = activity;
        this.context = activity;
        this.listener = listener;
        this.viewMode = viewMode;
        this.filter = filter;
        // Integer.toHexString gives eight hex digits for a color whose alpha is at least 0x10,
        // which Color.parseColor reads as #AARRGGBB.
        sidelineColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.sideline_color));
        this.myAgendaOnly = myAgendaOnly;
        myAgendaTitle = Localization.getLocalizedValue(context, "agenda_title_myagenda");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only types 0 and 1 build a holder; any other value returned by getItemViewType leaves
        // holder null.
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            case 0:
                View headerView = inflater.inflate(R.layout.agenda_recycle_header_layout, viewGroup, false);
                holder = new HeaderViewHolder(headerView);
                break;
            case 1:
                View sessionView = inflater.inflate(R.layout.agenda_recycle_view, viewGroup, false);
                holder = new SessionViewHolder(sessionView);
                break;
        }
        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that onClick has a view to anchor its Snackbars to.
        this.recyclerView = recyclerView;
    }

    /**
     * Replaces the list and the display settings together and redraws every row, because positions
     * and view types may all change.
     */
    public void updateData(List<ItemCounter> items, AgendaTypes.ViewKind viewMode, DataRow filter, boolean myAgendaOnly) {
        this.items = items;
        this.viewMode = viewMode;
        this.filter = filter;
        this.myAgendaOnly = myAgendaOnly;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

        // This block runs before the try below, so its exceptions are not caught there. Examples
        // are a null filter, or a filterid with no tracks row when the name is not " No Track".
        // The " No Track" match includes the leading space and ignores case. A track whose color
        // is blank falls back to black.
        if (viewMode == AgendaTypes.ViewKind.Track) {
            DataRow track = DatabaseHelper.queryFirst("tracks", "id", filter.get("filterid"));
            String filterName = filter.getOrDefault("filtername", "");

            if (filterName.equalsIgnoreCase(" No Track")) {
                sidelineColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.sideline_color));
            } else {

                if (!TextHelper.isBlank(track.get("color"))) {
                    sidelineColor = track.get("color");
                } else
                    sidelineColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.black));
            }

        } else
            sidelineColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.sideline_color));

        // isever is true only for a SessionItem that ends a run: it is last in the list, or the
        // next entry is null, or the next entry is a TitleItem. Headers always get false. Example:
        // items [Title, Session, Session, Title] give true only at index 2. Further down, isever
        // decides whether the card and side line get extra height.
        try {
            // check if current item is last item in SessionList

            boolean isever = items.get(pos) instanceof SessionItem ? items.size() == (pos + 1) ? true
                    : items.get(pos + 1) == null ? true : items.get(pos + 1) instanceof TitleItem ? true : false
                    : false;


            switch (viewHolder.getItemViewType()) {
                case 0:

                    // A title containing "/" is parsed as dd/MM/yyyy and reformatted through
                    // TimeFormatter. A title that fails to parse shows the current date instead.
                    // Any other title is shown uppercased as given.
                    TitleItem header = (TitleItem) items.get(pos);
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;

                    if (header.getTitle().contains("/")) {

                        Date date = null;

                        try {
                            date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(header.getTitle());
                        } catch (ParseException e) {
                            date = new Date();
                            e.printStackTrace();
                        }
                        String agendaDate = TimeFormatter.formatDate(activity, date);

                        // If the formatted date is blank, setHeaderText is skipped, so a recycled
                        // header keeps its previous text.
                        if (!TextHelper.isBlank(agendaDate))
                            headerViewHolder.setHeaderText(agendaDate.toUpperCase());
                    } else {
                        if (header.getTitle() != null)
                            headerViewHolder.setHeaderText(header.getTitle().toUpperCase());
                    }
                    break;
                case 1:
                    // Holders are recycled, so each branch below sets the properties it cares
                    // about. Any property a branch leaves untouched keeps the value from the row
                    // this holder showed last.
                    SessionItem session = (SessionItem) items.get(pos);
                    SessionViewHolder holder = (SessionViewHolder) viewHolder;
                    // A non-null meetingstatus marks a meeting row. The same check recurs below to
                    // pick the title prefix, colors, star, pills, click target and timeline icon.
                    final DataRow record = session.getRecord();
                    // for meeting only
                    if (record.get("meetingstatus") != null) {

                        // A meeting title is the localized meeting label, a colon, then the record
                        // name.
                        String meetingLabel = Localization.getLocalizedValue(activity, "meeting_label_meeting");

                        // set meeting title
                        holder.nameText.setText(meetingLabel + ": " + record.get("name"));

                    } else {
                        holder.nameText.setText(record.get("name"));
                    }

                    // Created before the styling steps; it is attached to the star near the end of
                    // the bind so that onClick can find this record and position.
                    final SessionTag tag = new SessionTag(record, pos);

                    // Non-meeting rows are fully opaque. Any non-null premium value switches to
                    // the premium theme colors and the "1" icon variants, and shows extraline when
                    // present. Other rows use textcolor on white with the extra line hidden.
                    if (record.get("meetingstatus") == null) {

                        holder.sessionLayout.setAlpha((float) 1);

                        // if premium
                        if (record.get("premium") != null) {

                            holder.sessionLayout.setBackgroundColor(ThemeColors.getColor("premiumCellBgColor"));
                            holder.nameText.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                            holder.dateTimeText.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                            holder.locationText.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                            holder.speakersText.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                            holder.speakerIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_inline_speaker1, ThemeColors.getColor("premiumCellTextColor")));
                            holder.locationIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_location_agenda1, ThemeColors.getColor("premiumCellTextColor")));
                            if (record.get("extraline") != null) {
                                holder.extraLineText.setVisibility(View.VISIBLE);
                                holder.extraLineText.setText(record.get("extraline"));
                                holder.extraLineText.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                            } else
                                holder.extraLineText.setVisibility(View.GONE);

                        } else {
                            holder.extraLineText.setVisibility(View.GONE);
                            holder.sessionLayout.setBackgroundColor(Color.WHITE);
                            holder.nameText.setTextColor(ThemeColors.getColor("textcolor"));
                            holder.extraLineText.setTextColor(ThemeColors.getColor("textcolor"));
                            holder.dateTimeText.setTextColor(ThemeColors.getColor("textcolor"));
                            holder.locationText.setTextColor(ThemeColors.getColor("textcolor"));
                            holder.speakersText.setTextColor(ThemeColors.getColor("textcolor"));
                            holder.speakerIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_inline_speaker, ThemeColors.getColor("textcolor")));
                            holder.locationIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_location_agenda, ThemeColors.getColor("textcolor")));
                        }
                    } else {
                        // for meeting only

                        holder.extraLineText.setVisibility(View.GONE);
                        // Replaces the alpha byte of navbarColor with 0x1A, a 26/255 tint.
                        // toHexString gives "aarrggbb" and substring(2) drops the "aa". Example:
                        // 0xFF3366CC becomes "#1A3366cc".
                        holder.sessionLayout.setBackgroundColor(Color.parseColor("#1A" + Integer.toHexString(ThemeColors.getColor("navbarColor")).substring(2)));
                        holder.nameText.setTextColor(ThemeColors.getColor("navbarColor"));

                        holder.extraLineText.setTextColor(ThemeColors.getColor("textcolor"));
                        holder.dateTimeText.setTextColor(ThemeColors.getColor("textcolor"));
                        holder.locationText.setTextColor(ThemeColors.getColor("textcolor"));
                        holder.speakersText.setTextColor(ThemeColors.getColor("textcolor"));
                        holder.speakerIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_inline_speaker2, ThemeColors.getColor("textcolor")));
                        holder.locationIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_location_agenda2, ThemeColors.getColor("textcolor")));

                    }
                    // formatDate reduces both timestamps to their day. Equal results mean a
                    // same-day session, which shows only "start - end" times; otherwise both dates
                    // are shown with the times. Stored times may use "h" as the separator, so
                    // "09h30" becomes "09:30" before it reaches TimeFormatter.formatTime with
                    // HH:mm.
                    if (formatDate(record.get("startdate"), "yyyy-MM-dd")
                            .equalsIgnoreCase(formatDate(record.get("enddate"), "yyyy-MM-dd"))) {
                        String sts = record.getOrDefault("starttime", "").replace("h", ":");
                        String endTime = record.getOrDefault("endtime", "").replace("h", ":");
                        holder.dateTimeText.setText(TimeFormatter.formatTime(activity, sts, "HH:mm") + " - " + TimeFormatter.formatTime(activity, endTime, "HH:mm"));
                    } else {

                        String st = record.get("startdate");
                        String ed = record.get("enddate");
                        Date startDate = null;
                        Date endDate = null;
                        // Only the day part of these parsed values reaches the screen, because the
                        // times come from starttime and endtime. If parsing fails, the Date stays
                        // null and is passed to TimeFormatter.formatDate as it is.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        try {
                            startDate = format.parse(st);
                            endDate = format.parse(ed);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String sTime = record.getOrDefault("starttime", "").replace("h", ":");
                        String eTime = record.getOrDefault("endtime", "").replace("h", ":");
                        holder.dateTimeText.setText(TimeFormatter.formatDate(activity, startDate) + " " + TimeFormatter.formatTime(activity, sTime, "HH:mm") + " - " + TimeFormatter.formatDate(activity, endDate) + " " + TimeFormatter.formatTime(activity, eTime, "HH:mm"));
                    }

                    // A missing or "0" meeting value takes the location from locationname; any
                    // other value takes it from location. If the chosen key is absent, the whole
                    // location row is hidden.
                    if (record.getOrDefault("meeting", "0").equals("0")) {
                        if (record.has("locationname")) {
                            String location = record.get("locationname");
                            holder.setLocation(location);
                        } else
                            holder.hideLocation();
                    } else {
                        if (record.has("location")) {
                            String location = record.get("location");
                            holder.setLocation(location);
                        } else
                            holder.hideLocation();
                    }

                    // The speakers row appears only when speakernames is non-null.
                    if (record.get("speakernames") != null) {
                        holder.speakerLayout.setVisibility(View.VISIBLE);
                        holder.speakersText.setText(record.get("speakernames"));
                    } else
                        holder.speakerLayout.setVisibility(View.GONE);

                    // The star icon combines premium (non-null or null) with ismyagenda ("1" gives
                    // a filled star, "0" an outline). ismyagenda is dereferenced directly, so a
                    // missing value throws and the outer catch ends this bind. Any value other
                    // than "1" or "0" falls through to the plain outline.
                    if (record.get("meetingstatus") == null) {
                        holder.starIcon.setVisibility(View.VISIBLE);
                        if (record.get("premium") != null && (record.get("ismyagenda").equalsIgnoreCase("1")))
                            holder.starIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_star_agenda_filled1, ThemeColors.getColor("premiumCellTextColor")));
                        else if (record.get("premium") != null && (record.get("ismyagenda").equalsIgnoreCase("0")))
                            holder.starIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_star_agenda1, ContextCompat.getColor(activity, R.color.dark_grey)));
                        else if (record.get("premium") == null && (record.get("ismyagenda").equalsIgnoreCase("1")))
                            holder.starIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_star_agenda_filled, ThemeColors.getColor("actionImageOverlayColor")));
                        else if (record.get("premium") == null && (record.get("ismyagenda").equalsIgnoreCase("0")))
                            holder.starIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_star_agenda, ContextCompat.getColor(activity, R.color.dark_grey)));
                        else
                            holder.starIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_star_agenda, ContextCompat.getColor(activity, R.color.dark_grey)));
                    } else
                        holder.starIcon.setVisibility(View.GONE);

                    // Read-only mode hides the star. For registrationrequired "1" outside
                    // read-only mode, the star always ends up hidden and the container holds pills
                    // in this order of precedence: full (plus registered if ismyagenda is "1"),
                    // closed, registered, registration required. Without required registration, or
                    // in read-only mode, the container is hidden. registrationrequired, isfull and
                    // isclosed must be present, or the bind aborts in the catch.
                    if (record.get("meetingstatus") == null) {
                        holder.tagContainer.setVisibility(View.VISIBLE);
                        if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                            holder.starIcon.setVisibility(View.GONE);
                        } else {
                            holder.starIcon.setVisibility(View.VISIBLE);
                        }
                        boolean registrationRequired = (record.get("registrationrequired").equalsIgnoreCase("1")) ? true : false;
                        if (registrationRequired) {
                            if (!AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                                holder.tagContainer.setVisibility(View.VISIBLE);
                                boolean isFull = (record.get("isfull").equalsIgnoreCase("1")) ? true : false;
                                boolean isClosed = (record.get("isclosed").equalsIgnoreCase("1")) ? true : false;
                                boolean isRegistered = (record.get("ismyagenda").equalsIgnoreCase("1")) ? true : false;

                                // Cleared first because the recycled container may still hold
                                // pills from an earlier row.
                                holder.tagContainer.removeAllViews();
                                if (isFull) {
                                    // The pill colors come from the holder fields: full and closed
                                    // share one red, registered is green, and registration
                                    // required is orange.
                                    holder.tagContainer.addView(new LabelView(activity, holder.fullLabel, holder.fullColor, holder.fullColor, true));
                                    if (isRegistered) {
                                        // if registered and full add a registered pill
                                        holder.tagContainer.addView(new LabelView(activity, holder.registeredLabel, holder.registeredColor, holder.registeredColor, true));
                                    }
                                } else if (isClosed)
                                    holder.tagContainer.addView(new LabelView(activity, holder.closedLabel, holder.closedColor, holder.closedColor, true));
                                else if (isRegistered) {
                                    // A registered session that is not full shows the registered
                                    // pill in place of the star.
                                    holder.starIcon.setVisibility(View.GONE);
                                    holder.tagContainer.addView(new LabelView(activity, holder.registeredLabel, holder.registeredColor, holder.registeredColor, true));
                                } else if (!isClosed && !isFull && !isRegistered) {
                                    // Display pill "Registration Required" and hide star icon
                                    holder.tagContainer.setVisibility(View.VISIBLE);
                                    holder.starIcon.setVisibility(View.GONE);
                                    holder.tagContainer.addView(new LabelView(activity, holder.registrationRequiredLabel, holder.registrationRequiredColor, holder.registrationRequiredColor, true));
                                } else {
                                    // Otherwise, hide the pill + star icon
                                    holder.tagContainer.setVisibility(View.GONE);
                                    holder.starIcon.setVisibility(View.GONE);
                                }

                                // hide star icon
                                holder.starIcon.setVisibility(View.GONE);
                            } else {
                                // Otherwise, hide the pill
                                holder.tagContainer.setVisibility(View.GONE);
                            }
                        } else {
                            // Otherwise, hide the pill
                            holder.tagContainer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tagContainer.setVisibility(View.GONE);
                        holder.starIcon.setVisibility(View.GONE);
                    }

                    // A new listener is created on each bind so that it captures this row's
                    // record. Session rows open the detail screen with the id, isFromAgenda and
                    // the current ismyagenda value; meeting rows pass the id and
                    // isFromAgendaMeeting only.
                    if (record.get("meetingstatus") == null) {
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent();
                                intent.putExtra("id", record.get("id"));
                                intent.putExtra("isFromAgenda", true);
                                intent.putExtra("myagenda", record.get("ismyagenda"));

                                FormNavigator.open(activity, intent, FormNavigator.detailTarget, "Detail", FormNavigator.NavigationMode.Activity, false);
                            }
                        });
                    } else {
                        // for meeting only
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent();
                                intent.putExtra("id", record.get("id"));
                                intent.putExtra("isFromAgendaMeeting", true);

                                FormNavigator.open(activity, intent, FormNavigator.detailTarget, "Detail", FormNavigator.NavigationMode.Activity, false);
                            }
                        });
                    }
                    // Every star shares the adapter's listener. The SessionTag carries the record
                    // and the position it had at bind time, which onClick later passes to
                    // notifyItemChanged.
                    holder.starIcon.setOnClickListener(this);
                    holder.starIcon.setTag(tag);

                    // Chooses between the add and remove descriptions from the row's current
                    // ismyagenda value.
                    setStarDescription(holder.starIcon, record);
                    // measure(0, 0) is an UNSPECIFIED spec, so it returns the layout's natural
                    // height in pixels with the texts just set. This height is compared with the
                    // dot column below.
                    holder.sessionLayout.measure(0, 0);
                    int heightDp = holder.sessionLayout.getMeasuredHeight();
                    holder.sideLine.setBackgroundColor(Color.parseColor(sidelineColor));

                    // trackscolor is a comma-separated list of color strings; a null value gives
                    // an empty list.
                    String trcolor = record.get("trackscolor");
                    String[] tracks = trcolor != null ? trcolor.split(",") : null;
                    List<String> trackList = new LinkedList<>();
                    if (tracks != null && tracks.length > 0) {
                        trackList = new LinkedList<>(Arrays.asList(tracks));
                    }
                    // In Track view, the dot matching the current track color is moved to the
                    // front. index stops at the first entry equal to sidelineColor (trimmed,
                    // ignoring case), or reaches the list size when none matches, in which case
                    // the last entry is moved instead. Example: "#ff0000,#00ff00,#0000ff" with
                    // sidelineColor "#00ff00" gives index 1 and the order #00ff00, #ff0000,
                    // #0000ff. With no match the order becomes #0000ff, #ff0000, #00ff00.
                    if (viewMode == AgendaTypes.ViewKind.Track && trackList.size() > 0) {
                        int index = 0;
                        for (String str : trackList) {
                            if (str.trim().equalsIgnoreCase(sidelineColor)) {
                                break;
                            }
                            index++;
                        }

                        if (trackList.size() >= (index - 1)) {
                            if (index == 0) {

                            } else if (index > 0) {
                                // When nothing matched, index equals the size and is pulled back
                                // to the last entry. An index of 0 moves the first entry to the
                                // front, which leaves the order unchanged.
                                index = (trackList.size() == index) ? index - 1 : index;
                            }
                            if (trackList.size() > 0) {
                                String value = trackList.get(index);
                                trackList.remove(index);
                                trackList.add(0, value);
                            }
                        }
                    }


                    // Up to five dots are shown, one per entry in list order; entries beyond the
                    // fifth are ignored. A blank entry is drawn black. Every other entry is
                    // trimmed and passed to Color.parseColor, so it must be #RRGGBB, #AARRGGBB or
                    // a named color, or the exception ends the bind in the catch.
                    if (trackList.size() > 0) {
                        int color = ContextCompat.getColor(activity, R.color.black);
                        if (trackList.size() >= 5) {
                            holder.trackCircle1.setColor(TextHelper.isBlank(trackList.get(0)) ? color : Color.parseColor(trackList.get(0).trim()));
                            holder.trackCircle2.setColor(TextHelper.isBlank(trackList.get(1)) ? color : Color.parseColor(trackList.get(1).trim()));
                            holder.trackCircle3.setColor(TextHelper.isBlank(trackList.get(2)) ? color : Color.parseColor(trackList.get(2).trim()));
                            holder.trackCircle4.setColor(TextHelper.isBlank(trackList.get(3)) ? color : Color.parseColor(trackList.get(3).trim()));
                            holder.trackCircle5.setColor((TextHelper.isBlank(trackList.get(4))) ? color : Color.parseColor(trackList.get(4).trim()));
                            holder.trackColor1.setVisibility(View.VISIBLE);
                            holder.trackColor2.setVisibility(View.VISIBLE);
                            holder.trackColor3.setVisibility(View.VISIBLE);
                            holder.trackColor4.setVisibility(View.VISIBLE);
                            holder.trackColor5.setVisibility(View.VISIBLE);
                        } else if (trackList.size() == 4) {
                            holder.trackCircle1.setColor(TextHelper.isBlank(trackList.get(0)) ? color : Color.parseColor(trackList.get(0).trim()));
                            holder.trackCircle2.setColor(TextHelper.isBlank(trackList.get(1)) ? color : Color.parseColor(trackList.get(1).trim()));
                            holder.trackCircle3.setColor(TextHelper.isBlank(trackList.get(2)) ? color : Color.parseColor(trackList.get(2).trim()));
                            holder.trackCircle4.setColor((TextHelper.isBlank(trackList.get(3))) ? color : Color.parseColor(trackList.get(3).trim()));
                            holder.trackColor1.setVisibility(View.VISIBLE);
                            holder.trackColor2.setVisibility(View.VISIBLE);
                            holder.trackColor3.setVisibility(View.VISIBLE);
                            holder.trackColor4.setVisibility(View.VISIBLE);
                            holder.trackColor5.setVisibility(View.GONE);
                        } else if (trackList.size() == 3) {
                            holder.trackCircle1.setColor(TextHelper.isBlank(trackList.get(0)) ? color : Color.parseColor(trackList.get(0).trim()));
                            holder.trackCircle2.setColor(TextHelper.isBlank(trackList.get(1)) ? color : Color.parseColor(trackList.get(1).trim()));
                            holder.trackCircle3.setColor((TextHelper.isBlank(trackList.get(2))) ? color : Color.parseColor(trackList.get(2).trim()));
                            holder.trackColor1.setVisibility(View.VISIBLE);
                            holder.trackColor2.setVisibility(View.VISIBLE);
                            holder.trackColor3.setVisibility(View.VISIBLE);
                            holder.trackColor4.setVisibility(View.GONE);
                            holder.trackColor5.setVisibility(View.GONE);
                        } else if (trackList.size() == 2) {
                            holder.trackCircle1.setColor(TextHelper.isBlank(trackList.get(0)) ? color : Color.parseColor(trackList.get(0).trim()));
                            holder.trackCircle2.setColor((TextHelper.isBlank(trackList.get(1))) ? color : Color.parseColor(trackList.get(1).trim()));
                            holder.trackColor1.setVisibility(View.VISIBLE);
                            holder.trackColor2.setVisibility(View.VISIBLE);
                            holder.trackColor3.setVisibility(View.GONE);
                            holder.trackColor4.setVisibility(View.GONE);
                            holder.trackColor5.setVisibility(View.GONE);
                        } else if (trackList.size() == 1) {
                            holder.trackCircle1.setColor(TextHelper.isBlank(trackList.get(0)) ? color : Color.parseColor(trackList.get(0).trim()));
                            holder.trackColor1.setVisibility(View.VISIBLE);
                            holder.trackColor2.setVisibility(View.GONE);
                            holder.trackColor3.setVisibility(View.GONE);
                            holder.trackColor4.setVisibility(View.GONE);
                            holder.trackColor5.setVisibility(View.GONE);
                        } else {
                            holder.trackCircle1.setColor(ContextCompat.getColor(activity, R.color.dark_grey));
                            holder.trackColor1.setVisibility(View.VISIBLE);
                            holder.trackColor2.setVisibility(View.GONE);
                            holder.trackColor3.setVisibility(View.GONE);
                            holder.trackColor4.setVisibility(View.GONE);
                        }

                    } else {
                        // A row with no track colors shows a single dark grey dot.
                        holder.trackCircle1.setColor(ContextCompat.getColor(activity, R.color.dark_grey));
                        holder.trackColor1.setVisibility(View.VISIBLE);
                        holder.trackColor2.setVisibility(View.GONE);
                        holder.trackColor3.setVisibility(View.GONE);
                        holder.trackColor4.setVisibility(View.GONE);
                        holder.trackColor5.setVisibility(View.GONE);
                    }

                    // Paints the border layer of the first dot white. The holder mutated this
                    // drawable at construction, so the change stays on this view.
                    GradientDrawable sh = (GradientDrawable) ((LayerDrawable) holder.trackColor1.getDrawable()).findDrawableByLayerId(R.id.track_border_circle);
                    sh.setColor(ContextCompat.getColor(activity, R.color.white));
                    holder.circleLayout.measure(0, 0);
                    int heightDp2 = holder.circleLayout.getMeasuredHeight();

                    int layoutheightDp = heightDp > heightDp2 ? heightDp : heightDp2;
                    if (isever) {
                        holder.sessionLayout.getLayoutParams().height = layoutheightDp;

                        holder.sideLine.getLayoutParams().height = layoutheightDp;
                    } else {
                        holder.sessionLayout.getLayoutParams().height = layoutheightDp + 5;
                        holder.sideLine.getLayoutParams().height = (layoutheightDp + 25);
                    }
                    // Needed so that the changed height of the side line takes effect.
                    holder.sideLine.requestLayout();

                    // for meeting only
                    if (record.get("meetingstatus") != null) {
                        // Meeting rows swap the dot column for the meeting icon and redo the
                        // heights against the icon. On cards that do not end a run, the side line
                        // is extended by 10 here instead of 25, and it is given its own
                        // background.
                        holder.meetingIcon.setVisibility(View.VISIBLE);
                        holder.meetingIcon.setImageDrawable(ViewStyler.tintDrawable(activity, R.drawable.icon_timeline_meeting, ThemeColors.getColor("actionImageOverlayColor")));
                        holder.circleLayout.setVisibility(View.GONE);
                        holder.meetingIcon.measure(0, 0);
                        int heightDp3 = holder.meetingIcon.getMeasuredHeight();
                        int meetingHeightDp = (heightDp > heightDp3) ? heightDp : heightDp3;
                        if (isever) {
                            holder.sessionLayout.getLayoutParams().height = meetingHeightDp;
                            holder.sideLine.getLayoutParams().height = meetingHeightDp;
                        } else {
                            holder.sessionLayout.getLayoutParams().height = meetingHeightDp + 5;
                            holder.sideLine.getLayoutParams().height = (meetingHeightDp + 10);
                        }
                        holder.sideLine.setBackground(ViewStyler.createBackground(0x66CCCCCC));
                        holder.sideLine.requestLayout();
                    } else {
                        holder.meetingIcon.setVisibility(View.GONE);
                        holder.circleLayout.setVisibility(View.VISIBLE);

                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception in the bind is logged and swallowed. The holder keeps whatever the
            // steps before the failure set, plus older values from recycling.
            AppConfig.Logger.logTagged("Agenda Adapter", "Error code  agenda List " + e);
        }
    }

    /**
     * Both localized strings are format patterns that take myAgendaTitle as their argument. A row
     * without ismyagenda counts as not added.
     */
    private void setStarDescription(ImageView starIcon, DataRow record) {
        if (record.getOrDefault("ismyagenda", "0").equalsIgnoreCase("1")) {
            starIcon.setContentDescription(String.format(Localization.getLocalizedValue(context,
                    "persprog_label_remove_android"), myAgendaTitle));
        } else {
            starIcon.setContentDescription(String.format(Localization.getLocalizedValue(context,
                    "persprog_label_add_android"), myAgendaTitle));
        }
    }

    @Override
    public void onSelectionChanged(final List<ItemCounter> items, final boolean selected) {
        this.items = items;
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (selected) {
                }
            }
        });
    }

    /**
     * Parses dateString with the given pattern and returns it as an uppercased "MMM-d-yyyy" string
     * in the default locale. parse reads only what the pattern needs, so a "yyyy-MM-dd hh:mm:ss"
     * value is taken by its date alone. A null input throws from parse, and an unparseable one
     * leaves date null so format throws; in both cases onBindViewHolder's catch absorbs the
     * exception.
     */
    private String formatDate(String dateString, String format) {

        SimpleDateFormat originalFormat = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = originalFormat.parse(dateString);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        SimpleDateFormat targetFormat = new SimpleDateFormat("MMM-d-yyyy");
        String formattedDate = targetFormat.format(date);
        return formattedDate.toUpperCase();
    }


    @Override
    public int getItemViewType(int position) {
        // The value from getCount must be 0 for TitleItem entries and 1 for SessionItem entries,
        // because onCreateViewHolder builds only those two types and onBindViewHolder casts by
        // this type.
        return items.get(position).getCount();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public String getSectionTitle(int position) {

        String name = null;
        if (position >= 0 && position < items.size()) {
            ItemCounter item = items.get(position);
            if (item != null && items.size() >= 1) {
                if (item instanceof SessionItem) {
                    name = ((SessionItem) item).getRecord().get("name");
                } else if (item instanceof TitleItem) {
                    name = ((TitleItem) item).getTitle();
                } else
                    name = "";
            }
        }
        return name;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_view_star_my_agenda: {
                SessionTag tag = (SessionTag) v.getTag();
                int pos = tag.getPosition();
                DataRow d1 = tag.getData();
                boolean isInAgenda = d1.get("ismyagenda").equalsIgnoreCase("1");
                String date = d1.get("date");
                String startTime = d1.get("starttime");
                String endTime = d1.get("endtime");
                // starttime and endtime must contain ":" or "h"; both are normalized to "h" and
                // the minutes are split off, so "09:30" becomes "09h30" with minutes "30". A value
                // with neither separator throws ArrayIndexOutOfBoundsException. date, ismyagenda
                // and isfull must also be present.
                startTime = startTime.replace(":", "h");
                String sMinutes = startTime.split("h")[1];
                endTime = endTime.replace(":", "h");
                String eMinutes = endTime.split("h")[1];
                startTime = AgendaRequestHandler.convertTo24h(startTime, sMinutes);
                endTime = AgendaRequestHandler.convertTo24h(endTime, eMinutes);
                boolean isFull = d1.get("isfull").equalsIgnoreCase("1");

                // Check for Offline
                if (AgendaSettings.getInstance().isStoreLocally()) {
                    if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                        Snackbar.make(recyclerView,
                                Localization.getLocalizedValue(activity, "agenda_info_msg_not_allow_to_perform_this_action"),
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        if (!isInAgenda) {
                            // When isParallelSessionsBlocked returns false and an agenda entry
                            // overlaps, the overlapping sessions are offered in a dialog instead
                            // of adding the row directly. When it returns true, the addition goes
                            // ahead and a Snackbar only mentions the overlap. Full sessions are
                            // refused with a Snackbar in either case.
                            if (!AgendaSettings.getInstance().isParallelSessionsBlocked()) {
                                if (AgendaSettings.getInstance().hasSession(date, startTime, endTime)) {
                                    List<DataRow> sessions = AgendaSettings.getInstance().findSessions(date, startTime, endTime);
                                    showConfirmDialogForSession(pos, sessions, true,
                                            Localization.getLocalizedValue(activity, "persprog_alert_message_already_scheduled_session_delete_prev"), d1);
                                } else {
                                    if (isFull) {
                                        Snackbar.make(recyclerView,
                                                Localization.getLocalizedValue(activity, "session_label_full"),
                                                Snackbar.LENGTH_LONG).show();
                                    } else {
                                        if (AgendaSettings.getInstance().hasSession(date, startTime, endTime))
                                            Snackbar.make(recyclerView,
                                                    Localization.getLocalizedValue(activity, "persprog_alert_message_already_scheduled_session"),
                                                    Snackbar.LENGTH_LONG).show();
                                        // The row is marked in place before the listener call, so
                                        // the rebind from notifyItemChanged shows the filled star.
                                        // In store-locally mode the marked row goes to
                                        // onItemDeselected.
                                        d1.values.put("ismyagenda", "1");
                                        listener.onItemDeselected(d1);
                                        notifyItemChanged(pos);
                                    }
                                }
                            } else {
                                if (isFull) {
                                    Snackbar.make(recyclerView,
                                            Localization.getLocalizedValue(activity, "session_label_full"),
                                            Snackbar.LENGTH_LONG).show();
                                } else {
                                    if (AgendaSettings.getInstance().hasSession(date, startTime, endTime))
                                        Snackbar.make(recyclerView,
                                                Localization.getLocalizedValue(activity, "persprog_alert_message_already_scheduled_session"),
                                                Snackbar.LENGTH_LONG).show();
                                    d1.values.put("ismyagenda", "1");
                                    listener.onItemDeselected(d1);
                                    notifyItemChanged(pos);
                                }
                            }
                        } else {
                            // Removal asks first. The dialog sets ismyagenda back to "0" only when
                            // the user answers Yes.
                            List<DataRow> sessions = new ArrayList<DataRow>();
                            sessions.add(d1);
                            showConfirmDialog(pos, sessions, true,
                                    Localization.getLocalizedValue(activity, "agenda_remove_alert_message"));
                        }
                    }
                } else {
                     /* Online */
                    if (AppUtils.isOnline(context)) {
                        if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                            Snackbar.make(recyclerView,
                                    Localization.getLocalizedValue(activity, "agenda_info_msg_not_allow_to_perform_this_action"),
                                    Snackbar.LENGTH_LONG).show();
                        } else {
                            // A missing user, or a user without an id, opens the login screen
                            // instead of changing the agenda.
                            if (!(LoginChecker.getUser(context) == null || LoginChecker.getUser(context).get("id") == null)) {
                                if (!isInAgenda) {
                                    if (!AgendaSettings.getInstance().isParallelSessionsBlocked()) {
                                        if (AgendaSettings.getInstance().hasSession(date, startTime, endTime)) {
                                            List<DataRow> sessions = AgendaSettings.getInstance().findSessions(date, startTime, endTime);
                                            showConfirmDialogForSession(pos, sessions, false,
                                                    Localization.getLocalizedValue(activity, "persprog_alert_message_already_scheduled_session_delete_prev"), d1);
                                        } else {
                                            if (isFull) {
                                                Snackbar.make(recyclerView,
                                                        Localization.getLocalizedValue(activity, "session_label_full"),
                                                        Snackbar.LENGTH_LONG).show();
                                            } else {
                                                if (AgendaSettings.getInstance().hasSession(date, startTime, endTime))
                                                    Snackbar.make(recyclerView,
                                                            Localization.getLocalizedValue(activity, "persprog_alert_message_already_scheduled_session"),
                                                            Snackbar.LENGTH_LONG).show();
                                                d1.values.put("ismyagenda", "1");
                                                // In the online path, additions go to
                                                // onItemSelected.
                                                listener.onItemSelected(d1);
                                                notifyItemChanged(pos);
                                            }
                                        }
                                    } else {
                                        if (isFull) {
                                            Snackbar.make(recyclerView,
                                                    Localization.getLocalizedValue(activity, "session_label_full"),
                                                    Snackbar.LENGTH_LONG).show();
                                        } else {
                                            if (AgendaSettings.getInstance().hasSession(date, startTime, endTime))
                                                Snackbar.make(recyclerView,
                                                        Localization.getLocalizedValue(activity, "persprog_alert_message_already_scheduled_session"),
                                                        Snackbar.LENGTH_LONG).show();
                                            d1.values.put("ismyagenda", "1");
                                            listener.onItemSelected(d1);
                                            notifyItemChanged(pos);
                                        }
                                    }
                                } else {
                                    List<DataRow> sessions = new ArrayList<DataRow>();
                                    sessions.add(d1);
                                    showConfirmDialog(pos, sessions, false,
                                            Localization.getLocalizedValue(activity, "agenda_remove_alert_message"));
                                }
                            } else openLogin();
                        }
                    } else {
                        // Without local storage and without connectivity, only the no-internet
                        // message from the voting strings is shown.
                        Snackbar.make(recyclerView,
                                Localization.getLocalizedValue(activity, StringKeys.VotingStrings.checkinNoInternetLabel),
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Starts Login for a result with request code 0, so the result returns to the activity's
     * onActivityResult and not to this adapter.
     */
    private void openLogin() {
        Intent intent = Login.createIntent(activity);
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * The header text is styled and colored with navbarColor once, at creation; binding only
     * changes the text.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
            ViewStyler.styleText(headerText);
            ViewStyler.setTextColor(R.id.header_text, ThemeColors.getColor("navbarColor"), itemView);
        }

        public void setHeaderText(String text) {
            headerText.setText(text);
        }
    }

    /**
     * Looks up each child view once. The pill label and color fields are initialized before the
     * constructor body runs and read the enclosing activity, so the activity must be usable
     * whenever a holder is created.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView extraLineText;
        private TextView dateTimeText;
        private TextView locationText;
        private TextView speakersText;
        private ImageView speakerIcon;
        private ImageView locationIcon;
        private ImageView starIcon;
        private ImageView trackColor1, trackColor2, trackColor3, trackColor4, trackColor5;
        private LinearLayout sessionLayout;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;

        String fullLabel = Localization.getLocalizedValue(activity, "session_label_full");
        int fullTextColor = Color.WHITE;
        int fullColor = Color.rgb(231, 76, 60);

        String closedLabel = Localization.getLocalizedValue(activity, "session_label_closed");
        int closedTextColor = Color.WHITE;
        int closedColor = Color.rgb(231, 76, 60);

        String registrationRequiredLabel = Localization.getLocalizedValue(activity, "session_label_registrationrequired");
        int registrationRequiredTextColor = Color.WHITE;
        int registrationRequiredColor = Color.rgb(243, 156, 18);

        String registeredLabel = Localization.getLocalizedValue(activity, "session_label_registered");
        int registeredTextColor = Color.WHITE;
        int registeredColor = Color.rgb(46, 204, 113);
        private LinearLayout tagContainer;
        private LinearLayout circleLayout;
        private ImageView meetingIcon;
        private GradientDrawable trackCircle1, trackCircle2, trackCircle3, trackCircle4, trackCircle5;
        private View sideLine, itemRoot;

        public SessionViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            nameText = (TextView) itemView.findViewById(R.id.tv_session_name);
            extraLineText = (TextView) itemView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeText = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
            locationText = (TextView) itemView.findViewById(R.id.tv_session_location);
            speakersText = (TextView) itemView.findViewById(R.id.tv_session_speakers);
            speakerIcon = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
            locationIcon = (ImageView) itemView.findViewById(R.id.iv_session_location);
            starIcon = (ImageView) itemView.findViewById(R.id.image_view_star_my_agenda);
            trackColor1 = (ImageView) itemView.findViewById(R.id.track_color1);
            trackColor2 = (ImageView) itemView.findViewById(R.id.track_color2);
            trackColor3 = (ImageView) itemView.findViewById(R.id.track_color3);
            trackColor4 = (ImageView) itemView.findViewById(R.id.track_color4);
            trackColor5 = (ImageView) itemView.findViewById(R.id.track_color5);
            sessionLayout = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
            locationLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
            speakerLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
            circleLayout = (LinearLayout) itemView.findViewById(R.id.linear_circle);
            meetingIcon = (ImageView) itemView.findViewById(R.id.meeting_image);
            sideLine = itemView.findViewById(R.id.side_line);

            ViewStyler.styleText(nameText);
            ViewStyler.setTextColor(R.id.tv_session_name, ThemeColors.getColor("textcolor"), itemView);
            ViewStyler.styleText(extraLineText);
            ViewStyler.setTextColor(R.id.tv_session_premium_extra_line, ThemeColors.getColor("textcolor"), itemView);
            ViewStyler.styleText(dateTimeText);
            ViewStyler.setTextColor(R.id.tv_session_date_and_time, ThemeColors.getColor("textcolor"), itemView);
            ViewStyler.styleText(locationText);
            ViewStyler.setTextColor(R.id.tv_session_location, ThemeColors.getColor("textcolor"), itemView);
            ViewStyler.styleText(speakersText);
            ViewStyler.setTextColor(R.id.tv_session_speakers, ThemeColors.getColor("textcolor"), itemView);

            // mutate() gives each dot its own drawable state, so coloring one holder's circles
            // does not recolor the same drawable in other rows. The casts require each dot to hold
            // a LayerDrawable whose track_circle layer is a GradientDrawable.
            LayerDrawable myCustomDrawable1 = (LayerDrawable) trackColor1.getDrawable().mutate();
            LayerDrawable myCustomDrawable2 = (LayerDrawable) trackColor2.getDrawable().mutate();
            LayerDrawable myCustomDrawable3 = (LayerDrawable) trackColor3.getDrawable().mutate();
            LayerDrawable myCustomDrawable4 = (LayerDrawable) trackColor4.getDrawable().mutate();
            LayerDrawable myCustomDrawable5 = (LayerDrawable) trackColor5.getDrawable().mutate();

            trackCircle1 = (GradientDrawable) myCustomDrawable1.findDrawableByLayerId(R.id.track_circle);
            trackCircle2 = (GradientDrawable) myCustomDrawable2.findDrawableByLayerId(R.id.track_circle);
            trackCircle3 = (GradientDrawable) myCustomDrawable3.findDrawableByLayerId(R.id.track_circle);
            trackCircle4 = (GradientDrawable) myCustomDrawable4.findDrawableByLayerId(R.id.track_circle);
            trackCircle5 = (GradientDrawable) myCustomDrawable5.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Makes the location row visible again, because hideLocation may have hidden it while this
         * holder showed an earlier row.
         */
        public void setLocation(String text) {
            locationLayout.setVisibility(View.VISIBLE);
            locationText.setText(text);
        }

        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stored as the star icon's tag; it pairs the bound record with the adapter position it had
     * when bound.
     */
    class SessionTag {
        private DataRow data;
        private int position;

        public int getPosition() {
            return position;
        }

        public DataRow getData() {
            return data;
        }

        public SessionTag(DataRow data, int pos) {
            this.data = data;
            this.position = pos;
        }
    }

    /**
     * Confirms replacing overlapping sessions. On Yes, each entry in sessions gets ismyagenda "0"
     * and is passed to the listener together with the tapped row (session). isremove picks
     * onItemDeselected (store-locally path) or onItemSelected (online path). Only the tapped
     * position is notified.
     */
    private void showConfirmDialogForSession(final int position, final List<DataRow> sessions, final boolean isremove,
                                             String message, final DataRow session) {

        final InfoDialog dialog = new InfoDialog(activity, false);

        dialog.setCancelable(false);
        dialog.setBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
        dialog.setTitleText(message);
        dialog.setPositiveText(Localization.getLocalizedValue(activity, "general_alert_button_yes"));

        // Both buttons share the theme button background and text colors; No only dismisses the
        // dialog.
        int buttonColor = ThemeColors.getColor("buttonBackgroundColor");
        int textColorButton = ThemeColors.getColor("textcolorButtons");

        dialog.setPositiveBackgroundColor(buttonColor);
        dialog.setPositiveTextColor(textColorButton);
        dialog.setNegativeText(Localization.getLocalizedValue(activity, "general_alert_button_no"));
        dialog.setNegativeBackgroundColor(buttonColor);
        dialog.setNegativeTextColor(textColorButton);

        dialog.setPositiveListener(new InfoDialog.PositiveClickListener() {
            @Override
            public void onClick(View v) {
                for (DataRow d : sessions) {
                    d.values.put("ismyagenda", "0");
                    if (isremove) {
                        listener.onItemDeselected(d, session);
                    } else {
                        listener.onItemSelected(d, session);
                    }
                    notifyItemChanged(position);
                    dialog.dismiss();
                }
                notifyItemChanged(position);
            }
        });

        dialog.setNegativeListener(new InfoDialog.NegativeClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Confirms removal of a row already in the agenda, with the same texts and colors as the
     * overlap dialog. On Yes, each row gets ismyagenda "0" and goes to the listener with null as
     * the second argument, and isremove again picks onItemDeselected or onItemSelected. No only
     * closes the dialog.
     */
    private void showConfirmDialog(final int position, final List<DataRow> sessions, final boolean isremove, String message) {

        final boolean[] dismiss = new boolean[1];
        final InfoDialog dialog = new InfoDialog(activity, false);

        dialog.setCancelable(false);
        dialog.setBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
        dialog.setTitleText(message);
        dialog.setPositiveText(Localization.getLocalizedValue(activity, "general_alert_button_yes"));

        int buttonColor = ThemeColors.getColor("buttonBackgroundColor");
        int textColorButton = ThemeColors.getColor("textcolorButtons");

        dialog.setPositiveBackgroundColor(buttonColor);
        dialog.setPositiveTextColor(textColorButton);
        dialog.setNegativeText(Localization.getLocalizedValue(activity, "general_alert_button_no"));
        dialog.setNegativeBackgroundColor(buttonColor);
        dialog.setNegativeTextColor(textColorButton);

        dialog.setPositiveListener(new InfoDialog.PositiveClickListener() {
            @Override
            public void onClick(View v) {
                for (DataRow d : sessions) {
                    d.values.put("ismyagenda", "0");
                    if (isremove) {
                        listener.onItemDeselected(d, null);
                    } else {
                        listener.onItemSelected(d, null);
                    }
                    notifyItemChanged(position);
                    dialog.dismiss();
                }
            }
        });

        dialog.setNegativeListener(new InfoDialog.NegativeClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dismiss[0] = false;
                }
            }
        });
        dialog.show();
    }


}
