package com.melvovio.app.modules.eventtimeline;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Database;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SessionUtils;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.LabelView;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {

   private List<PollObject> polls;
 
    private PollsAdapter pollAdapter;
    private int               cellSize;
    private RecyclerView recyclerView;

    private boolean hasLauncher;
    private String defaultValue;


    private int registrationLabelSize;
    private int registeredLabelSize;
    private boolean agendaMode;
    private volatile String sessionId;
    private boolean childAgenda;
    private boolean fromAgendaMeeting;
    private boolean isMyAgenda;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hasLauncher becomes true only when at least one launcher of module type 105 exists for
        // the current event. Otherwise it keeps its default of false.
        int size = Database.DatabaseHelper.countRows(
                "launchers",
                "eventid == '" + EventManager.getInstance().getEventId()
                        + "' AND moduletypeid", "105");
        if (size > 0) {
            hasLauncher = true;
        }

        Bundle args = getArguments();

        // When a key is missing, agendaMode and fromAgendaMeeting keep their default of false.
        if (args.containsKey("isFromAgenda")) {
            agendaMode = args.getBoolean("isFromAgenda");
        }
        if (args.containsKey("isFromAgendaMeeting")) {
            fromAgendaMeeting = args.getBoolean("isFromAgendaMeeting");
        }

        if(args!= null){
            if(args.containsKey("myagenda")){
                String myagenda = getArguments().getString("myagenda");
                // Only "1" and "0" change isMyAgenda. Any other value leaves it as it was, which
                // is false by default.
                if (myagenda.equalsIgnoreCase("1")){
                    isMyAgenda = true;
                }else if(myagenda.equalsIgnoreCase("0")){
                    isMyAgenda = false;
                }

            }
            if(args.containsKey("isChildAgenda")){
                childAgenda = getArguments().getBoolean("isChildAgenda");
            }

        }


        setHasOptionsMenu(true);

    }

    DataRow session;

    View rootView;

    private boolean displayQuestions;

 /**
  * Shows rr, hides rs and rebuilds ll so it holds the "registration required" label.
  * registrationLabelSize is passed for both size arguments.
  */
 private void setRegistrationRequired(TextView rr, TextView rs, LinearLayout ll) {
  rr.setVisibility(View.VISIBLE);
        rs.setVisibility(View.GONE);
        ll.removeAllViews();
        TextView tv = (TextView) ll.getChildAt(0);
        if (tv == null) {
            ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"),
                    registrationLabelSize, registrationLabelSize, true));
        } else {
            if (Localization.getLocalizedValue(getActivity(), "session_label_registered").equalsIgnoreCase(tv.getText().toString())) {
                tv.setText(Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"));
            } else if (!Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired").equalsIgnoreCase(tv.getText().toString())) {
                ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"),
                        registrationLabelSize, registrationLabelSize, true));
            }
        }

    }

    /**
     * This is the reverse of setRegistrationRequired: rr is hidden and rs is shown. With showfull,
     * the "full" label is child 0, so the "registered" label is appended after it and ll ends as
     * [full, registered]. Without showfull, ll holds only [registered].
     */
    private void setRegistrationStatus(TextView rr, TextView rs, LinearLayout ll, boolean showfull) {
        rr.setVisibility(View.GONE);
        rs.setVisibility(View.VISIBLE);
        ll.removeAllViews();
        if (showfull) {
            ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_full"), cellSize, cellSize, true));
        }
        TextView tv = (TextView) ll.getChildAt(0);
        if (tv == null) {
            ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_registered"),
                    registeredLabelSize, registeredLabelSize, true));
        } else {
            if (tv.getText().toString().equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"))) {
                tv.setText(Localization.getLocalizedValue(getActivity(), "session_label_registered"));
            } else if (!tv.getText().toString().equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_registered"))) {
                ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_registered"),
                        registeredLabelSize, registeredLabelSize, true));
            }
        }
    }


	/**
	 * Does nothing until setupPollList has created an adapter, which only happens when the session
	 * had polls at setup. An empty reload leaves the polls already shown in place.
	 */
	public void refreshPolls() {

        if(pollAdapter == null) return;
        polls = loadPolls();
        if(polls.size() > 0){
            pollAdapter.replacePolls(polls);
        }

	}


    /**
     * Wraps rootView and adds a divider and a horizontal poll list to the wrapper. The list view
     * is always added, but it only gets an adapter when polls exist.
     */
    private void setupPollList() {

        recyclerView = new RecyclerView(getActivity());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        recyclerView.setLayoutParams(params);
        // This changes the same params object already set on the view, so the bottom margin still
        // applies. The 12 here and the padding of 8 are raw pixels; the divider height goes
        // through dpToPx.
        params.setMargins(0 , 0 , 0 ,12);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayout.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPadding(8,0,8,0);

        View divider = new View(getActivity());
        LinearLayout.LayoutParams dparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewStyler.dpToPx(1)
        );

        dparams.setMargins(0 ,0 ,0 ,ViewStyler.dpToPx(2));
        divider.setLayoutParams(dparams);
        divider.setBackgroundColor(Color.parseColor("#f4f6f8"));



      LinearLayout hlayout =   ViewStyler.wrapInLayout(rootView);


        LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        hparams.setMargins(12,6,12,6);
        hlayout.setLayoutParams(hparams);
        hlayout.addView(divider);
        hlayout.addView(recyclerView);

        polls = loadPolls();
        if(polls.size()>0) {
            pollAdapter = new PollsAdapter(polls,getActivity(), getActivity(),"10",true);
            // Snaps so that one poll card comes to rest per swipe. It is attached only when there
            // are polls to page through.
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    switch (newState){
                        case RecyclerView.SCROLL_STATE_IDLE:
                            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                            layoutManager.findFirstVisibleItemPosition();
                            break;
                    }


                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    layoutManager.findFirstVisibleItemPosition();
                    // Every scroll callback rebinds all items, so the adapter's binding must be
                    // cheap enough to run repeatedly while the list moves.
                    pollAdapter.notifyDataSetChanged();

                }
            });


            recyclerView.setAdapter(pollAdapter);


        }
    }

    /**
     * sessionId and the event id are placed unquoted into the SQL, so both must be numeric strings
     * for the query to match. The cursor is closed as soon as fromCursor has read it, so the
     * returned list cannot rely on it.
     */
    private List<PollObject> loadPolls() {

        final Cursor cursor = Database.DatabaseHelper.getDatabase().rawQuery(
                "SELECT * FROM votingpolls WHERE sessionid = " + sessionId +
                        " and " + "votingpolls.eventid == " + EventManager.getInstance().getEventId(),
                null);

        List<PollObject> list = new ArrayList<PollObject>();
        PollObject poll = new PollObject();
        list = poll.fromCursor(cursor);
        cursor.close();
        return list;
    }

    /**
     * Adds a question action item only when the session's allowQandA is "1". Which screen it opens
     * depends on the user's effective role and on the event's question settings.
     */
    private void setupQuestionAction(boolean agendaMode) {
        boolean value = false;
        if (session.hasValue("allowQandA") && session.getValue("allowQandA").equals("1")) {
            DataRow usr = SessionUtils.LoginChecker.getLoggedInUser(getActivity());
            DataRow reg = null;
            reg = Database.DatabaseHelper.queryFirst("registrant", "id", usr.getValue("id"));
            defaultValue = reg.getValueOrDefault("reg_roles", "");

            // Only the first of the registrant's roles is taken into account
            if(TextHelper.isBlank(defaultValue)){
                defaultValue  = StringKeys.AskQuestionStrings.attendeeRole;
            }else{
                // For example, reg_roles "speaker,moderator" gives the role "speaker".
                String[] split = defaultValue.split(",");
                if(split != null ){
                    defaultValue = split[0];
                }

            }
            // A speaker who does not speak in this session is treated as an attendee
            if(defaultValue.equalsIgnoreCase(StringKeys.AskQuestionStrings.speakerRole)){
                          String registrantId = SessionUtils.LoginChecker.getRegistrantId(getActivity());
                        String q = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = "+session.getValue("id")+" AND speakers.registrantid= "+registrantId;
                        List<DataRow> dataRows = Database.DatabaseHelper.queryRaw(q);
                        if(dataRows == null || dataRows.isEmpty()){
                            defaultValue = StringKeys.AskQuestionStrings.attendeeRole;
                        }
            }

           // This comparison is case-sensitive, while the speaker check above ignores case.
           if(StringKeys.AskQuestionStrings.attendeeRole.equals(defaultValue)){


            DataRow settings = Database.DatabaseHelper.queryFirst("questionsettings", "eventid", session.getValue("eventid"));

            // When the displayquestions value is present, "1" enables the display and any other
            // value disables it. When it is absent, displayQuestions keeps its previous value.
            if (settings.hasValue("displayquestions")) {
                if (settings.getValue("displayquestions").equalsIgnoreCase("1")) {
                    displayQuestions = true;
                } else {
                    displayQuestions = false;
                }
            }


           }else{
               // Any non-attendee role, including a speaker of this session, always gets the full
               // question screen.
               value = true;
           }

            // Attendees whose event hides questions get the launcher-based entry. Everyone else
            // gets the question screen, which also receives the session name as an extra.
            if(displayQuestions != true && value == false )
            {


                    // The launcher is looked up by module type 102 alone, not by event, and the
                    // first match supplies the action title.
                    DataRow launcher = Database.DatabaseHelper.queryFirst("launchers", "moduletypeid", "102");
                    View.OnClickListener layout = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent goToNextActivity = new Intent();
                            goToNextActivity.putExtra("sessionid", sessionId);
                            goToNextActivity.putExtra("eventid", session.getValue("eventid"));
                            ActivityNavigator.navigateToClassName(getActivity(), goToNextActivity, ActivityNavigator.questionLauncherScreen, session.getValue("name"));
                        }
                    };
                    // In agenda mode the item is added with the agenda icon through addActionItem.
                    // Otherwise createActionItem is used with the regular icon.
                    if (agendaMode) {
                        ViewStyler.addActionItem(rootView, launcher.getValue("title"), layout,
                                ViewStyler.createIcon(getActivity(), R.drawable.icon_question_agenda,
                                        ThemeColors.getColor("actionImageOverlayColor")))
                                .setBackgroundDrawable(ViewStyler.defaultBackground());
                    }
                    else {
                        ViewStyler.createActionItem(rootView, launcher.getValue("title"), layout,
                                ViewStyler.createIcon(getActivity(), R.drawable.icon_question,
                                        ThemeColors.getColor("actionImageOverlayColor")))
                                .setBackgroundDrawable(ViewStyler.defaultBackground());
                    }


            } else{
                View.OnClickListener layout = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent goToNextActivity = new Intent();
                        goToNextActivity.putExtra("sessionid", sessionId);
                        goToNextActivity.putExtra("eventid", session.getValue("eventid"));
                        goToNextActivity.putExtra("sessionname", session.getValue("name"));
                        ActivityNavigator.navigateToClassName(getActivity(), goToNextActivity, ActivityNavigator.questionScreen,
                                session.getValue("name"));
                    }
                };
                if (agendaMode) {
                    ViewStyler.addActionItem(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.questionsLabel)
                                    , layout, ViewStyler.createIcon(getActivity(), R.drawable.icon_question_agenda,
                                    ThemeColors.getColor("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewStyler.defaultBackground());
                }
                else {
                    ViewStyler.createActionItem(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.questionsLabel)
                                    , layout, ViewStyler.createIcon(getActivity(), R.drawable.icon_question,
                                    ThemeColors.getColor("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewStyler.defaultBackground());
                }

            }
         }
    }

}
