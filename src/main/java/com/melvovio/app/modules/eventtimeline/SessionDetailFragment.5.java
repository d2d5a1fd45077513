package com.melvovio.app.modules.eventtimeline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.LabelView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {

    private boolean hasLauncher;
    private boolean displayQuestions;

    private List<PollObject> polls;

    LinearLayout container;
    private LinearLayout addToAgendaContainer;

    private volatile String sessionId;
    private volatile String confbagKey;

    private boolean fifthTrackVisible;

    private boolean isMyAgenda;
    private ProgressDialog progressDialog;

    private RatingLoadTask loadTask;
    private ConfbagToggle agendaAdapter;
    private String ratingEndpoint;
    private String allowSessionRatings;
    private Cell cell;
    private PollsAdapter pollAdapter;

    private final int requestCode;
    ActivityFeedView activityFeedView;

    /**
     * Binds a session or meeting row to its cell: texts, colours, location, speakers,
     * star icon, registration label and track colour markers.
     */
    private void bindCell(final SessionViewHolder holder, final DataRow row) {
        String title = row.get("name");
        holder.nameView.setText(title);
        holder.sessionLayout.setAlpha(1.0f);
        // Every branch sets the background, all text colours and both icons. This way a rebind of
        // the same holder keeps no styling from its previous content. Premium rows use the premium
        // text colour only when they also carry an extra line.
        if (row.get("premium") != null) {
            holder.sessionLayout.setBackgroundColor(ThemeColors.getColor("premiumCellBgColor"));

            if (row.get("extraline") != null) {
                holder.extraLineView.setVisibility(View.VISIBLE);
                holder.extraLineView.setText(row.get("extraline"));
                holder.nameView.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                holder.extraLineView.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                holder.dateTimeView.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                holder.locationView.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                holder.speakersView.setTextColor(ThemeColors.getColor("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_inline_speaker1, ThemeColors.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_location_agenda1, ThemeColors.getColor("premiumCellTextColor")));
            } else {
                holder.extraLineView.setVisibility(View.GONE);
                holder.nameView.setTextColor(ThemeColors.getColor("textcolor"));
                holder.extraLineView.setTextColor(ThemeColors.getColor("textcolor"));
                holder.dateTimeView.setTextColor(ThemeColors.getColor("textcolor"));
                holder.locationView.setTextColor(ThemeColors.getColor("textcolor"));
                holder.speakersView.setTextColor(ThemeColors.getColor("textcolor"));
                holder.speakerImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_inline_speaker, ThemeColors.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_location_agenda, ThemeColors.getColor("textcolor")));
            }
        } else {
            holder.extraLineView.setVisibility(View.GONE);
            holder.sessionLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            holder.nameView.setTextColor(ThemeColors.getColor("textcolor"));
            holder.extraLineView.setTextColor(ThemeColors.getColor("textcolor"));
            holder.dateTimeView.setTextColor(ThemeColors.getColor("textcolor"));
            holder.locationView.setTextColor(ThemeColors.getColor("textcolor"));
            holder.speakersView.setTextColor(ThemeColors.getColor("textcolor"));
            holder.speakerImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_inline_speaker2, ThemeColors.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_location_agenda2, ThemeColors.getColor("textcolor")));
        }

        String startTime = "";
        String endTime = "";
        // Both ends are compared as yyyy-MM-dd. On the same day only the two times are shown,
        // otherwise each end gets its date in front of its time.
        if(AgendaRequestHandler.formatDate(row.get("startdate"), "yyyy-MM-dd").equalsIgnoreCase(AgendaRequestHandler.formatDate(row.get("enddate"), "yyyy-MM-dd"))) {
            startTime = AgendaRequestHandler.formatHourForDisplay(row.get("starttime"));
            endTime = AgendaRequestHandler.formatHourForDisplay(row.get("endtime"));
            // Stored times may use "h" as separator. "14h30" becomes "14:30" before formatting,
            // and a missing time becomes "".
            startTime = TimeFormatter.formatTime(getActivity(), row.getOrDefault("starttime", "").replace("h", ":"), "HH:mm");
            endTime = TimeFormatter.formatTime(getActivity(), row.getOrDefault("endtime", "").replace("h", ":"), "HH:mm");
            holder.dateTimeView.setText(startTime + " - " + endTime);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            Date startDate=null;
            Date endDate=null;
            try {
                startDate = dateFormat.parse(row.get("startdate"));
                endDate = dateFormat.parse(row.get("enddate"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            startTime = TimeFormatter.formatDate(getActivity(), startDate) + " " + TimeFormatter.formatTime(getActivity(), row.getOrDefault("starttime", "").replace("h", ":"), "HH:mm");
            endTime = TimeFormatter.formatDate(getActivity(), endDate) + " " + TimeFormatter.formatTime(getActivity(), row.getOrDefault("endtime", "").replace("h", ":"), "HH:mm");
            holder.dateTimeView.setText(startTime + " - " + endTime);
        }
        // A missing "meeting" field counts as "0". Sessions take "locationname", while meetings
        // take "location", and the location line is hidden when the key is absent.
        if(row.getOrDefault("meeting","0").equals("0")) {
            if (row.hasKey("locationname")) {
                holder.showLocation(row.get("locationname"));
            } else {
                holder.hideLocation();
            }
        }else{
            if(row.hasKey("location")){
                holder.showLocation(row.get("location"));
            } else {
                holder.hideLocation();
            }
        }

        // The speaker line is shown only when "speakernames" is non-null.
        if(row.get("speakernames")!=null){
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(row.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }
        //If the row has a meeting status, hide the star image
        if (row.get("meetingstatus") == null) {
            // Filled stars mark rows already in the agenda: premium rows use the premium text
            // colour, others the action overlay colour. Rows not in the agenda get the outline
            // star in dark grey.
            if (row.get("premium") != null && row.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_star_agenda_filled1, ThemeColors.getColor("premiumCellTextColor")));
            } else if (row.get("premium") != null && row.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey)));
            } else if (row.get("premium") == null && row.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_star_agenda_filled, ThemeColors.getColor("actionImageOverlayColor")));
            } else if (row.get("premium") == null && row.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey)));
            } else {
                holder.starImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getActivity(), R.color.dark_grey)));
            }
        }else{
            holder.starImage.setVisibility(View.GONE);
        }

        // The star is shown only when the agenda is editable. Meeting rows never get a star, a
        // label or a star click handler.
        if (row.get("meetingstatus") == null) {

            if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }

            // For non-meeting rows, "ismyagenda", "registrationrequired", "isfull" and "isclosed"
            // must be present. equalsIgnoreCase is called directly on their values.
            final boolean inMyAgenda = row.get("ismyagenda").equalsIgnoreCase("1");
            {
                // Label precedence is full, then closed, then already registered, then open for
                // registration. When registration is required and the agenda is editable, the
                // label takes the star's place, so the star is hidden.
                if (row.get("registrationrequired").equalsIgnoreCase("1")) {
                    if (!AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                        holder.tagContainer.setVisibility(View.VISIBLE);
                        boolean isFull = row.get("isfull").equalsIgnoreCase("1");
                        boolean isClosed = row.get("isclosed").equalsIgnoreCase("1");

                        // Cleared first because this method rebinds the same holder after each
                        // toggle. Without it, labels would pile up in the container.
                        holder.tagContainer.removeAllViews();

                        if (isFull) {
                            LabelView view = new LabelView(getActivity(), holder.fullLabel, holder.fullTextColor, holder.fullColor);
                            holder.tagContainer.addView(view);
                        } else if (isClosed) {
                            LabelView view = new LabelView(getActivity(), holder.closedLabel, holder.closedTextColor, holder.closedColor);
                            holder.tagContainer.addView(view);
                        } else if (inMyAgenda) {
                            LabelView view = new LabelView(getActivity(), holder.registeredLabel, holder.registeredTextColor, holder.registeredColor);
                            holder.tagContainer.addView(view);
                        } else if (!isClosed && !isFull && !inMyAgenda) {
                            LabelView view = new LabelView(getActivity(), holder.registrationLabel, holder.registrationTextColor, holder.registrationColor);
                            holder.tagContainer.addView(view);
                        } else {
                            holder.tagContainer.setVisibility(View.GONE);
                        }
                        holder.starImage.setVisibility(View.GONE);
                    } else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            }
        }else{
            holder.tagContainer.setVisibility(View.GONE);
            holder.starImage.setVisibility(View.GONE);
        }
        // Values are read at click time, so the "myagenda" extra reflects any toggle made since
        // binding. Meeting rows open the detail screen with isFromAgendaMeeting, and sessions with
        // isFromAgenda and isChildAgenda.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (row.get("meetingstatus") != null) {
                    Intent intent=new Intent();
                    intent.putExtra("id",row.get("id"));
                    intent.putExtra("isFromAgendaMeeting",true);
                    FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.fragmentKey, "Detail", FormNavigator.NavigationMode.Activity, false);
                } else {
                    Intent intent=new Intent();
                    intent.putExtra("id",row.get("id"));
                    intent.putExtra("isFromAgenda",true);
                    intent.putExtra("isChildAgenda",true);
                    intent.putExtra("myagenda",row.get("ismyagenda"));
                    FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.fragmentKey, "Detail", FormNavigator.NavigationMode.Activity, false);
                }
            }
        });

        if (row.get("meetingstatus") == null) {

            // This flag is captured by the star listener when the row is bound. Every toggle below
            // rebinds the row after changing "ismyagenda", so the next click sees the new state.
            final boolean inMyAgenda = row.get("ismyagenda").equalsIgnoreCase("1");

            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View vw) {

                    String date = row.get("date");
                    String start = row.get("starttime");
                    String end = row.get("endtime");
                    // Accepts either ":" or "h" as separator. For example "14:30" becomes "14h30",
                    // splits into ["14", "30"], and index 1 ("30") is passed to convertTo24h. A
                    // time with no separator throws ArrayIndexOutOfBoundsException here.
                    start = start.replace(":", "h");
                    String[] starttimearr = start.split("h");
                    String timeformatstart = starttimearr[1];
                    end = end.replace(":", "h");
                    String[] endtimearr = end.split("h");
                    String timeformatend = endtimearr[1];
                    start = AgendaRequestHandler.convertTo24h(start, timeformatstart);
                    end = AgendaRequestHandler.convertTo24h(end, timeformatend);

                    final boolean isFull = row.get("isfull").equalsIgnoreCase("1");
                    final String finalStart = start;
                    final String finalEnd = end;
                    final String finalDate = date;
                    // Local storage bypasses the network and login checks that guard the remote
                    // branch below. Read-only agendas are refused in both branches.
                    if (AgendaSettings.getInstance().isStoreLocally()) {
                        if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                            Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else {
                            if (!inMyAgenda) {
                                // In local mode, adding goes straight through when parallel
                                // sessions are blocked or nothing overlaps. Otherwise the
                                // overlapping sessions are offered for removal first. When
                                // blocked, an overlap only produces the warning below, and the
                                // session is still added.
                                if (AgendaSettings.getInstance().isParallelSessionsBlocked() || !AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                    if (isFull) {
                                        Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "session_label_full"), Snackbar.LENGTH_LONG).show();
                                    } else {
                                        if (AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                            Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session"), Snackbar.LENGTH_LONG).show();
                                        }
                                        // The flag is updated before adding and rebinding, so the
                                        // redraw shows the filled star and the registration label
                                        // for the new state.
                                        row.values.put("ismyagenda", "1");
                                        addAgendaLocally(row, false);
                                        bindCell(holder, row);
                                    }
                                } else {
                                    List<DataRow> rows = AgendaSettings.getInstance().findSessions(finalDate, finalStart, finalEnd);
                                    showAgendaConfirmList(rows,true, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session_delete_prev"), row);
                                }
                            } else {
                                // Removal goes through the confirm list with just this row. After
                                // that the row is flagged "0" and redrawn.
                                List<DataRow> rows = new ArrayList<>();
                                rows.add(row);
                                showAgendaConfirmList(rows,true, Localization.getLocalizedValue(getActivity(), "agenda_remove_alert_message"));
                                row.values.put("ismyagenda", "0");
                                bindCell(holder, row);
                            }
                        }
                    } else {
                        if (AppUtils.isOnline(getActivity())) {
                            if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                                Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            } else {
                                // A logged-in user without an "id" counts as logged out. The login
                                // screen opens and the row is left unchanged.
                                if (LoginChecker.getLoggedInUser((Context) getActivity()) == null || LoginChecker.getLoggedInUser((Context) getActivity()).get("id") == null) {
                                    openLogin();
                                } else {
                                    if (!inMyAgenda) {
                                        // Online, the order of checks differs from local mode:
                                        // overlap is checked before "full". With parallel sessions
                                        // allowed and an overlap present, a full session still
                                        // reaches the confirm list.
                                        if (!AgendaSettings.getInstance().isParallelSessionsBlocked() && AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                            List<DataRow> rows = AgendaSettings.getInstance().findSessions(finalDate, finalStart, finalEnd);
                                            showAgendaConfirmList(rows,false, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session_delete_prev"), row);
                                        } else {
                                            if (isFull) {
                                                Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "session_label_full"), Snackbar.LENGTH_LONG).show();
                                            } else {
                                                if (AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                                    Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session"), Snackbar.LENGTH_LONG).show();
                                                }
                                                // Set before the request so the immediate rebind
                                                // already shows the session as added.
                                                row.values.put("ismyagenda", "1");
                                                loadAgendaForSession(row);
                                                bindCell(holder, row);
                                            }
                                        }
                                    } else {
                                        List<DataRow> rows = new ArrayList<>();
                                        rows.add(row);
                                        showAgendaConfirmList(rows,false, Localization.getLocalizedValue(getActivity(), "agenda_remove_alert_message"));
                                        row.values.put("ismyagenda", "0");
                                        bindCell(holder, row);
                                    }
                                }
                            }
                        } else {
                            // Remote agenda changes need a connection. Offline, only this message
                            // is shown.
                            Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        // measure(0, 0) passes UNSPECIFIED specs, so this is the panel's natural content height
        // with all texts and labels for this row already set. It must run after the binding above,
        // or the height would come from the previous row's content.
        holder.sessionLayout.measure(0, 0);
        final int panelHeight = holder.sessionLayout.getMeasuredHeight();

        String tracksColorValue = row.get("trackscolor");
        String[] colors = null;

        if(tracksColorValue != null) {
            // "#FF0000, #00FF00" splits into two codes, and trim() drops the space before
            // parseColor. A blank entry falls back to R.color.black. Any other code
            // Color.parseColor cannot read throws IllegalArgumentException.
            colors = tracksColorValue.split(",");
        }

        List<String> colorCodes = new LinkedList<>();

        if (colors != null && colors.length > 0) {
            colorCodes = new LinkedList<>(Arrays.asList(colors));
        }

        if (colorCodes.size() > 0) {
            int grey = ContextCompat.getColor(getActivity(), R.color.black);

            // Only the first five codes are drawn. Any extra codes are ignored.
            if (colorCodes.size() >= 5) {
                holder.trackCircle1.setColor(TextHelper.isBlank(colorCodes.get(0)) ? grey : Color.parseColor(colorCodes.get(0).trim()));
                holder.trackCircle2.setColor(TextHelper.isBlank(colorCodes.get(1)) ? grey : Color.parseColor(colorCodes.get(1).trim()));
                holder.trackCircle3.setColor(TextHelper.isBlank(colorCodes.get(2)) ? grey : Color.parseColor(colorCodes.get(2).trim()));
                holder.trackCircle4.setColor(TextHelper.isBlank(colorCodes.get(3)) ? grey : Color.parseColor(colorCodes.get(3).trim()));
                holder.trackCircle5.setColor(TextHelper.isBlank(colorCodes.get(4)) ? grey : Color.parseColor(colorCodes.get(4).trim()));

                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.VISIBLE);
                holder.trackColor4.setVisibility(View.VISIBLE);
                holder.trackColor5.setVisibility(View.VISIBLE);
            } else if (colorCodes.size() == 4) {

                holder.trackCircle1.setColor(TextHelper.isBlank(colorCodes.get(0)) ? grey : Color.parseColor(colorCodes.get(0).trim()));
                holder.trackCircle2.setColor(TextHelper.isBlank(colorCodes.get(1)) ? grey : Color.parseColor(colorCodes.get(1).trim()));
                holder.trackCircle3.setColor(TextHelper.isBlank(colorCodes.get(2)) ? grey : Color.parseColor(colorCodes.get(2).trim()));
                holder.trackCircle4.setColor(TextHelper.isBlank(colorCodes.get(3)) ? grey : Color.parseColor(colorCodes.get(3).trim()));

                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.VISIBLE);
                holder.trackColor4.setVisibility(View.VISIBLE);
                holder.trackColor5.setVisibility(View.GONE);
            } else if (colorCodes.size() == 3) {

                holder.trackCircle1.setColor(TextHelper.isBlank(colorCodes.get(0)) ? grey : Color.parseColor(colorCodes.get(0).trim()));
                holder.trackCircle2.setColor(TextHelper.isBlank(colorCodes.get(1)) ? grey : Color.parseColor(colorCodes.get(1).trim()));
                holder.trackCircle3.setColor(TextHelper.isBlank(colorCodes.get(2)) ? grey : Color.parseColor(colorCodes.get(2).trim()));

                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.VISIBLE);
                holder.trackColor4.setVisibility(View.GONE);
                holder.trackColor5.setVisibility(View.GONE);
            } else if (colorCodes.size() == 2) {

                holder.trackCircle1.setColor(TextHelper.isBlank(colorCodes.get(0)) ? grey : Color.parseColor(colorCodes.get(0).trim()));
                holder.trackCircle2.setColor(TextHelper.isBlank(colorCodes.get(1)) ? grey : Color.parseColor(colorCodes.get(1).trim()));

                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.GONE);
                holder.trackColor4.setVisibility(View.GONE);
                holder.trackColor5.setVisibility(View.GONE);
            } else if (colorCodes.size() == 1) {
                holder.trackCircle1.setColor(TextHelper.isBlank(colorCodes.get(0)) ? grey : Color.parseColor(colorCodes.get(0).trim()));

                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.GONE);
                holder.trackColor3.setVisibility(View.GONE);
                holder.trackColor4.setVisibility(View.GONE);
                holder.trackColor5.setVisibility(View.GONE);
            } else {
                holder.trackCircle1.setColor(ContextCompat.getColor(getActivity(), R.color.grey));

                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.GONE);
                holder.trackColor3.setVisibility(View.GONE);
                holder.trackColor4.setVisibility(View.GONE);
            }
        } else {
            holder.trackCircle1.setColor(ContextCompat.getColor(getActivity(), R.color.grey));

            holder.trackColor1.setVisibility(View.VISIBLE);
            holder.trackColor2.setVisibility(View.GONE);
            holder.trackColor3.setVisibility(View.GONE);
            holder.trackColor4.setVisibility(View.GONE);
            holder.trackColor5.setVisibility(View.GONE);
        }

        // The ImageView's drawable must be a LayerDrawable holding a GradientDrawable layer with
        // id track_border_circle, or these casts throw. The border ring is always painted white,
        // whatever the track colours are.
        LayerDrawable ld = (LayerDrawable) holder.trackColor1.getDrawable();

        GradientDrawable circle = (GradientDrawable) ld.findDrawableByLayerId(R.id.track_border_circle);
        circle.setColor(ContextCompat.getColor(getActivity(), R.color.white));

        holder.circleLayout.measure(0, 0);
        int circleHeight = holder.circleLayout.getMeasuredHeight();

        // The panel takes the taller of its text block and the track circles. For example, a panel
        // of 120 px and circles of 40 px give a session layout of 125 and a side line of 150.
        int finalPanelHeight = panelHeight > circleHeight ? panelHeight : circleHeight;

        ViewGroup.LayoutParams sessionLayoutParams = holder.sessionLayout.getLayoutParams();
        // Fixed extras on top of the measured height: 5 px for the session layout and 30 px for
        // the side line, which reaches past the panel.
        sessionLayoutParams.height = finalPanelHeight + 5;

        ViewGroup.LayoutParams sideLineParams = holder.sideLine.getLayoutParams();
        sideLineParams.height = finalPanelHeight + 30;

        holder.sideLine.requestLayout();

        // Meeting rows swap the track circles for the meeting icon, and the side line is
        // recomputed from the icon height. The session layout height set above still comes from
        // the circle measurement.
        if(row.get("meetingstatus")!=null) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_timeline_meeting, ThemeColors.getColor("actionImageOverlayColor")));
            holder.circleLayout.setVisibility(View.GONE);

            holder.meetingImage.measure(0, 0);
            int meetingImageHeight = holder.meetingImage.getMeasuredHeight();

            finalPanelHeight = panelHeight > meetingImageHeight ? panelHeight : meetingImageHeight;

            sideLineParams = holder.sideLine.getLayoutParams();
            sideLineParams.height = finalPanelHeight + 30;

            holder.sideLine.requestLayout();
        }else{
            holder.meetingImage.setVisibility(View.GONE);
            holder.circleLayout.setVisibility(View.VISIBLE);

        }

    }

}
