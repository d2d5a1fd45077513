package com.melvovio.app.modules.eventtimeline;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.voting.VotingLoaderCallbacks;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.LabelView;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one session and, below it, its child sessions. agendaMode picks the agenda query and
 * agenda cell layout; otherwise a plain sessions query with simple cells is used.
 */
public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {


    /**
     * Menu item id for share. It must differ from 5344, which onOptionsItemSelected handles
     * separately.
     */
    private static final int SHARE = 498;
    private boolean isMyAgenda;
    DataRow session;
    private volatile String sessionId;

    private boolean agendaMode;
    View rootView;
    private String agendaId;
    private boolean hasLauncher;
    LinearLayout container;
    private ConfbagToggle agendaAdapter;
    ActivityFeedView activityFeedView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (agendaMode) {
            if (!TextHelper.isBlank(sessionId) && !TextHelper.isBlank(agendaId)) {
                // agendaId itself is the query passed to queryRaw. Only the first row is used.
                List<DataRow> rows = DatabaseHelper.instance.queryRaw(agendaId);
                if (rows.size() > 0) {
                    session = rows.get(0);
                    // isMyAgenda changes only for "0" or "1", compared case-insensitively. Any
                    // other value keeps the previous state.
                    if (session.get("ismyagenda") != null) {
                        if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                            isMyAgenda = false;
                        } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                            isMyAgenda = true;
                        }
                    }
                }
            }
        } else {
            session = DatabaseHelper.instance.getRow("sessions", "id", sessionId);
        }
        // session is read here whichever branch ran. In agendaMode, if the ids are blank or no row
        // came back, it still holds the earlier value.
        if (LauncherHelper.isEnabled(LauncherHelper.shareOption, session.get("eventid"))) {
            MenuItem shareItem = menu.add(0, SHARE, 0, Localization.instance.getString(getActivity(), "session_action_share"));
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareItem.setIcon(ViewStyler.getTintedDrawable(getActivity(),
                    R.drawable.icon_share,
                    ThemeColors.getColor("navigationColor")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled ids still fall through to super, and its result is returned.
        switch (item.getItemId()) {
            case SHARE:
                share();
                break;
            case 5344:
                Intent intent = new Intent();
                intent.putExtra("type", "sessions");
                intent.putExtra("typeid", sessionId);
                intent.putExtra("eventid", session.get("eventid"));
                ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.targetActivity, "");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void share() {
        String subject = session.get("name");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getInstance().getShareSubject(getActivity()));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
        ShareUtils.shareText(getActivity(), subject, null,Localization.instance.getString(getActivity(), "session_action_share"));
        // An empty id is tracked when the row has no "id".
        AnalyticsTracker.instance.trackAction("share", "session", session.getOrDefault("id", ""));
    }

    public View buildSessionCell(final DataRow row) {

        final View cellView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_session, null);

        int textcolor = ThemeColors.getColor("textcolor");

        cellView.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        cellView.findViewById(R.id.sep).setVisibility(View.VISIBLE);
        TextView text1 = (TextView) cellView.findViewById(android.support.v4.R.id.text);
        TextView text2 = (TextView) cellView.findViewById(R.id.sub1);
        TextView text3 = (TextView) cellView.findViewById(R.id.sub2);

        text1.setTextColor(textcolor);
        text2.setTextColor(textcolor);
        text3.setTextColor(textcolor);


        String speakerNames = "";
        // Speakers are ordered by name, so the joined string keeps that order.
        String querySpeakers = "SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
                "WHERE speaker_session.sessionid == '" + row.get("id") + "' " +
                "ORDER BY name;";
        final List<DataRow> itemRows = DatabaseHelper.instance.queryRaw(querySpeakers);
        if (itemRows.size() > 0) {
            int size = itemRows.size();
            for (int j = 0; j < size; j++) {
                speakerNames += TextHelper.joinWords(itemRows.get(j).get("firstname"), itemRows.get(j).get("name"));
                // The separator goes only between names, so three speakers give "A B, C D, E F"
                // with no trailing comma.
                if (j != size - 1) speakerNames += ", ";
            }
        }

        if (speakerNames.equals("")) speakerNames = "";
        // Stored times may use "h" as the separator. For example, "09h30" becomes "09:30" before
        // formatting, giving a period like "09:30 - 10:15".
        String sTime = row.getOrDefault("starttime", "").replace("h", ":");
        String eTime = row.getOrDefault("endtime", "").replace("h", ":");

        sTime = TimeFormatter.format(getActivity(), sTime, "HH:mm");
        eTime = TimeFormatter.format(getActivity(), eTime, "HH:mm");
        String period = sTime + " - " + eTime;

        text1.setText(row.get("name"));
        text2.setText(period);
        text3.setText(speakerNames);
        // The speaker line takes no space when the session has no speakers.
        text3.setVisibility(speakerNames.length() == 0 ? View.GONE : View.VISIBLE);
        // Registration state labels are only shown when launcher type "43" is present
        if (EventLaunchHelper.hasLauncherOfType(AppConfig.getInstance().getLaunchers(),"43")){
            String registrationReq = row.getOrDefault("registrationrequired", "");
            boolean isRegistrationReq = registrationReq.equals("1");
            LinearLayout tagContainer = (LinearLayout) cellView.findViewById(R.id.tag_container);
            Context context = getContext();
            String registeredString = Localization.instance.getString(context, "session_label_registered");
            // Full and closed share the same red. Only the label text tells them apart.
            int registeredColor = Color.rgb(46, 204, 113);
            String closedString = Localization.instance.getString(context, "session_label_closed");
            int closedColor = Color.rgb(231, 76, 60);
            String fullString = Localization.instance.getString(context, "session_label_full");
            int fullColor = Color.rgb(231, 76, 60);
            String reqString = Localization.instance.getString(context, "session_label_registrationrequired");
            int reqColor = Color.rgb(243, 156, 18);
            if (isRegistrationReq) {
                tagContainer.setVisibility(View.VISIBLE);
                String id = row.getOrDefault("id", "");
                // The session counts as registered if any persprog row exists for its id.
                boolean registered = DatabaseHelper.instance.count("persprog", "sessionid", id) > 0 ? true: false;
                boolean isClosed = row.get("isclosed").equals("1");
                boolean isFull = row.get("isfull").equals("1");
                // Labels are added in a fixed order: full, closed, registered. Several can show at
                // once.
                if(isFull){
                    LabelView labelView = new LabelView(context, fullString, Color.WHITE, fullColor);
                    tagContainer.addView(labelView);
                }
                if(isClosed){
                    LabelView labelView = new LabelView(context, closedString, Color.WHITE, closedColor);
                    tagContainer.addView(labelView);
                }
                if(registered){
                    LabelView labelView = new LabelView(context, registeredString, Color.WHITE, registeredColor);
                    tagContainer.addView(labelView);
                }
                // The plain "registration required" label appears only when none of the other
                // three states applies.
                if(!isFull && !isClosed && !registered){
                    LabelView labelView = new LabelView(context, reqString, Color.WHITE, reqColor);
                    tagContainer.addView(labelView);
                }
            }else {
                // A parent session is marked when any of its child sessions requires registration
                int count = DatabaseHelper.instance.count("sessions", "registrationrequired = 1 AND parentid", row.getOrDefault("id", ""));
                if (count > 0) {
                    tagContainer.setVisibility(View.VISIBLE);
                    LabelView labelView = new LabelView(context, reqString, Color.WHITE, reqColor);
                    tagContainer.addView(labelView);
                }
            }
        }

        // This background is set before the premium check, so the premium color below overrides
        // it.
        cellView.setBackgroundDrawable(ViewStyler.getCellBackground());
        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.putExtra("id", row.get("id"));
                ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.detailTarget, Localization.instance.getString(getActivity(), "session_title_detail"));
            }
        });
        // "premium" comes from the LEFT OUTER JOIN alias. It is non-null only for sessions with a
        // matching premium row.
        if (row.get("premium") != null) {
            int premiumBgColor = ThemeColors.getColor("premiumCellBgColor");
            cellView.setBackgroundColor(premiumBgColor);
        }
        return cellView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything below reruns on each resume, so the shown state follows changes made
        // elsewhere.
        showAttendees();

        // This matches a pending invitation for this session and the logged-in attendee only.
        DataRow awaitingAttendingSession = DatabaseHelper.instance.getRow("persprog",
                "meetingstatus == 'awaiting response' AND sessionid == '" + sessionId + "' AND attendeeid",
                LoginChecker.instance.getAttendeeId(getActivity()));

        // An unmatched row has no sessionid, which hides the buttons.
        boolean awaitingAttending = awaitingAttendingSession.hasValue("sessionid");

        if (awaitingAttending) {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView accept = (TextView) rootView.findViewById(R.id.accept);
            Localization.instance.setText(accept, "inbox_action_accept");
            accept.setOnClickListener(this);
            TextView decline = (TextView) rootView.findViewById(R.id.decline);
            Localization.instance.setText(decline, "inbox_action_decline");
            decline.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }

        if (activityFeedView != null) {
            activityFeedView.startLoading();
        }

        List<DataRow> rows = new ArrayList<>();
        // Sessions are sorted by date, then time, then name without regard to case.
        String query = AgendaRequestHandler.buildSessionsQuery() +

                "  ORDER BY sessions.startdate ASC,  sessions.starttime, " +
                "sessions.name COLLATE NOCASE";
        // Limit the agenda query to the children of this session
        if (query.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
            query = query.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid='" + sessionId + "'");
        }

        if (agendaMode) {
            rows = DatabaseHelper.instance.queryRaw(query);
        } else {
            // meeting == '0' leaves out meetings. The premium join feeds the background check in
            // buildSessionCell.
            query = "Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON " +
                    "premium.tableId == sessions.id AND premium.tablename == 'session' " +
                    " where meeting == '0'  AND sessions.parentid='" + sessionId +
                    "' ORDER BY  starttime, name COLLATE NOCASE";
            rows = DatabaseHelper.instance.queryRaw(query);
        }
        if (container != null) {
            // Cleared first so repeated resumes do not stack duplicate cells.
            container.removeAllViews();
            for (DataRow row : rows) {
                if (!agendaMode) {
                    container.addView(buildSessionCell(row));
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.agenda_recycle_view, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(layoutParams);
                    View sideLine = view.findViewById(R.id.side_line);
                    // The side line of the agenda layout is hidden inside this list.
                    sideLine.setVisibility(View.GONE);
                    container.addView(view);
                    SessionViewHolder holder = new SessionViewHolder(view);
                    bindCell(holder, row);
                }
            }
        }
        if (agendaAdapter != null) {
            agendaAdapter.refresh();
        }

        // Voting data loads only when the launcher flag is set and AppUtils.isAvailable passes.
        if(hasLauncher){
            if(AppUtils.isAvailable(getActivity())){
                VotingLoaderCallbacks callbacks = new VotingLoaderCallbacks(this);
                callbacks.startLoading();
            }
        }
    }

}
