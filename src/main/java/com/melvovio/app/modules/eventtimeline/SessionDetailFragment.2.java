package com.melvovio.app.modules.eventtimeline;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.checkin.CheckInApi;
import com.melvovio.app.utils.AgendaSession;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ActionBarHelper;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Database;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.EventSettings;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.RoleConstants;
import com.melvovio.app.utils.SessionUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.UrlUtils;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ColorUtils;
import com.melvovio.app.views.LabelView;
import com.melvovio.app.modules.favorites.Favorites;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Builds the detail view for a session, shown either as an agenda entry or as a plain session page.
public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {

    // Session Data
    DataRow session;
    private volatile String sessionId;
    private volatile String confbagKey;
    View rootView;

    // Agenda
    private ImageView starIcon;
    private LinearLayout addToAgendaContainer;
    private ProgressBar progressBar;
    private boolean isMyAgenda;
    private boolean agendaMode;
    private boolean fromAgendaMeeting;
    private String agendaId;


    private boolean fifthTrackVisible;
    private LinearLayout contentLayout;
    private TextView headerView;
    private TextView subtitleView;
    private int cellSize;
    private int currentPage;
    private int labelColor;

    private Handler restartHandler;
    private Handler errorHandler;

    private String allowSessionRatings;
    private String allowSessionReviews;
    private boolean hasLauncher;

    private String ratingEndpoint;
    private String defaultValue;

    private ConfbagToggle agendaAdapter;
    LinearLayout container;
    ActivityFeedView activityFeedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only on the first call and then kept in rootView. On later calls
        // the cached tree is reused. Without an activity feed it is detached from its old parent
        // so the new ScrollView below can take it, because a View can have only one parent and
        // addView throws IllegalStateException otherwise.
        if (rootView == null) {
            sessionId = getArguments().getString("id");
            // A row passed in through the session field is kept. A meeting row (meeting == "1")
            // always gets the plain session layout, because agendaMode is cleared before the
            // layout is chosen.
            if (session == null) {
                session = Database.DatabaseHelper.queryFirst("sessions", "id", sessionId);
                if (session.getString("meeting", "0").equals("1")) {
                    agendaMode = false;
                }
            }

            if (agendaMode) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);

                starIcon = rootView.findViewById(R.id.iv_agenda);
                addToAgendaContainer = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);

                rootView.setBackgroundColor(ColorUtils.applyAlpha(ThemeColors.getColor("navbarColor"), 5));
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }

            agendaId = AgendaRequestHandler.buildSessionsQuery();

            // The shared agenda query keeps only top-level sessions. Swapping that filter for an
            // id match makes the query return this one session, whether it is top-level or a
            // child. The swap needs the exact filter text, spacing included. If the text differs,
            // the query runs unchanged and its first row is taken. Example: for sessionId 42 the
            // filter becomes sessions.id='42'.
            if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + sqlLiteral(sessionId));
            }

            if (agendaMode) {
                List<DataRow> listRows = null;
                if (!TextHelper.isBlank(sessionId) && !TextHelper.isBlank(agendaId)) {
                    listRows = Database.DatabaseHelper.queryRaw(agendaId);

                    // Only the first row is used. If the query returns nothing, session keeps the
                    // row loaded above.
                    if (listRows.size() > 0) {
                        session = listRows.get(0);

                        // ismyagenda is read as "0" or "1", case-insensitively. A missing or other
                        // value leaves isMyAgenda unchanged.
                        if (session.getString("ismyagenda") != null) {
                            if (session.getString("ismyagenda").equalsIgnoreCase("0")) {
                                isMyAgenda = false;
                            } else if (session.getString("ismyagenda").equalsIgnoreCase("1")) {
                                isMyAgenda = true;
                            }
                        }
                    }
                }
                // A read-only agenda hides both the star and the add-to-agenda container. The
                // registration block below hides them again when it is shown.
                if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                    starIcon.setVisibility(View.GONE);
                    addToAgendaContainer.setVisibility(View.GONE);
                }
            } else {
                // Outside agenda mode the row is always read again by id, even when it was loaded
                // above.
                session = Database.DatabaseHelper.queryFirst("sessions", "id", sessionId);
            }

            if (agendaMode) {
                confbagKey = LauncherHelper.getLauncherIdByModuleId("107", EventSettings.getInstance().getEventId());
                if (isMyAgenda) {
                    starIcon.setImageDrawable(ViewStyler.tintedIcon(getActivity(), R.drawable.ic_star_filled,
                            ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    starIcon.setImageDrawable(ViewStyler.tintedIcon(getActivity(), R.drawable.ic_star_empty,
                            Color.parseColor("#d1d1d1")));
                }
            } else {
                confbagKey = LauncherHelper.getLauncherId(LauncherHelper.sessions, session.getString("eventid"));
            }

            ModuleLoader.load(this, ModuleLoader.moduleKey("10", "detail", sessionId));

            // A saved id is used only when the arguments gave none. The lookup then repeats the
            // same mode-specific query as above.
            if (savedInstanceState != null && sessionId == null) {
                sessionId = savedInstanceState.getString("id");

                if (agendaMode) {
                    if (!TextHelper.isBlank(sessionId)) {
                        agendaId = AgendaRequestHandler.buildSessionsQuery();

                        if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                            agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + sqlLiteral(sessionId));
                        }

                        List<DataRow> listRows = Database.DatabaseHelper.queryRaw(agendaId);

                        if (listRows.size() > 0) {
                            session = listRows.get(0);

                            if (session.getString("ismyagenda") != null) {
                                if (session.getString("ismyagenda").equalsIgnoreCase("0")) {
                                    isMyAgenda = false;
                                } else if (session.getString("ismyagenda").equalsIgnoreCase("1")) {
                                    isMyAgenda = true;
                                }
                            }
                        }
                    }
                } else {
                    session = Database.DatabaseHelper.queryFirst("sessions", "id", sessionId);
                }
            }

            DataRow pubRegistrant = Database.DatabaseHelper.queryFirst("registrant", "id",
                    SessionUtils.LoginChecker.getRegistrant(getActivity()).getString("id"));
            // Only the first role of the comma-separated reg_roles is kept. A missing value means
            // the attendee role. Example: "speaker,attendee" gives "speaker", and an empty string
            // gives an empty role.
            defaultValue = pubRegistrant.getString("reg_roles");
            if (defaultValue == null) {
                defaultValue = RoleConstants.AskQuestionStrings.attendeeRole;
            } else {
                String[] values = defaultValue.split(",");
                if (values != null) {
                    defaultValue = values[0];
                }
            }

            if (agendaMode) {
                ViewStyler.setTextById(R.id.name, session.getString("name", ""), rootView);
            } else {
                // The plain session page shows the name upper-cased in the device locale. The
                // agenda view keeps the original case.
                ViewStyler.setTextById(R.id.name, session.getString("name", "").toUpperCase(Locale.getDefault()), rootView);
            }

            final PersonalProgramManager programManager = new PersonalProgramManager(getActivity(), rootView,
                    PersonalProgramManager.ProgramItemType.session, sessionId, session.getString("eventid"));

            fifthTrackVisible = session.getString("registrationrequired", "").equals("1");

            // Registration controls appear only for sessions that require registration. In
            // addition, the program manager must offer a toggle, or the view must be in agenda
            // mode.
            if ((programManager.isToggleAvailable() && fifthTrackVisible) || (agendaMode && fifthTrackVisible)) {
                final Context mContext = getContext();

                final RelativeLayout registration_con;
                // The agenda layout uses the ids without _prev and the plain layout uses the _prev
                // ids. The container of the other style is always hidden.
                if (agendaMode) {
                    registration_con = rootView.findViewById(R.id.session_registration_container);
                    rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
                } else {
                    registration_con = rootView.findViewById(R.id.session_registration_container_prev);
                    rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
                }

                registration_con.setVisibility(View.VISIBLE);
                contentLayout = (LinearLayout) rootView.findViewById(R.id.tag_container);

                final Button register;
                if (agendaMode) {
                    register = rootView.findViewById(R.id.session_register_button);
                } else {
                    register = rootView.findViewById(R.id.session_register_button_prev);
                }

                final Button unregister;
                if (agendaMode) {
                    unregister = rootView.findViewById(R.id.session_unregister_button);
                } else {
                    unregister = rootView.findViewById(R.id.session_unregister_button_prev);
                }
                headerView = register;
                subtitleView = unregister;

                if (agendaMode) {
                    registration_con.setGravity(Gravity.CENTER_HORIZONTAL);
                    contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                }

                // These fields hold theme colours, not sizes or pages. Plain-page buttons and
                // labels use the title font colour as background and the title background colour
                // as text, which inverts the header colours.
                cellSize = ThemeColors.getColor("titleFontColor");
                currentPage = ThemeColors.getColor("titleBackgroundColor");

                if (agendaMode) {
                    // The casts require the agenda button backgrounds to be shape drawables. Any
                    // other background throws ClassCastException.
                    GradientDrawable regDrawable = (GradientDrawable) register.getBackground();
                    GradientDrawable unRegDrawable = (GradientDrawable) unregister.getBackground();

                    register.setTextColor(ThemeColors.getColor("textcolorButtons"));
                    regDrawable.setColor(ThemeColors.getColor("buttonBackgroundColor"));

                    unregister.setTextColor(ThemeColors.getColor("textcolorButtons"));
                    unRegDrawable.setColor(ThemeColors.getColor("buttonBackgroundColor"));

                    register.setTypeface(null, Typeface.BOLD);
                    unregister.setTypeface(null, Typeface.BOLD);

                } else {
                    register.setTextColor(currentPage);
                    unregister.setTextColor(currentPage);

                    register.setBackgroundColor(cellSize);
                    unregister.setBackgroundColor(cellSize);
                }

                // Any persprog row for this session counts as registered. The query does not
                // filter by attendee.
                boolean isRegistered = Database.DatabaseHelper.countRows("persprog", "sessionid", sessionId) > 0;
                boolean isClosed = session.getString("isclosed", "").equals("1");
                boolean isFull = session.getString("isfull", "").equals("1");

                register.setText(Localization.getLocalizedValue(mContext, "session_action_register"));
                unregister.setText(Localization.getLocalizedValue(mContext, "session_action_unregister"));

                final Button registerButtonRef = register;
                register.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In agenda mode both buttons only toggle the personal agenda. On the
                        // plain page a network connection is required. The loading dialog is shown
                        // first and then handed to the program manager together with both
                        // handlers.
                        if (agendaMode) {
                            toggleAgenda();
                        } else {
                            if (AppUtils.isOnline(getContext())) {
                                loadingDialog.show();
                                programManager.registerWithChecks(registerButtonRef,
                                        restartHandler, errorHandler, loadingDialog);

                            } else {
                                Toast.makeText(getContext(),
                                        Localization.getLocalizedValue(getContext(),
                                                "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                final Button unregisterButtonRef = unregister;
                unregister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (agendaMode) {
                            toggleAgenda();
                        } else {
                            if (AppUtils.isOnline(getContext())) {
                                loadingDialog.show();
                                programManager.toggleAndSync(unregisterButtonRef, restartHandler, errorHandler, loadingDialog);
                            } else {
                                Toast.makeText(getContext(),
                                        Localization.getLocalizedValue(getContext(),
                                                "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                if (agendaMode) {
                    starIcon.setVisibility(View.GONE);
                    addToAgendaContainer.setVisibility(View.GONE);

                    if (isFull) {
                        contentLayout.addView(new LabelView(mContext,
                                Localization.getLocalizedValue(mContext, "session_label_full"),
                                labelColor, labelColor, true));
                    }

                    // Sessions already in the personal agenda get their buttons from
                    // setRegistrationStatus.
                    if (isMyAgenda) {
                        setRegistrationStatus(register, unregister, contentLayout, isFull);
                    } else {
                        // In this branch isMyAgenda is false, so a full session hides unregister.
                        // A full or closed session hides register. Only an open session that is
                        // not full goes through setRegistrationRequired.
                        if (isFull && isClosed) { // closed && full
                            unregister.setVisibility(View.GONE);
                            register.setVisibility(View.GONE);
                        }

                        if (isFull || isClosed) {
                            if (isFull) {
                                if (isMyAgenda) {
                                    unregister.setVisibility(View.VISIBLE);
                                } else {
                                    unregister.setVisibility(View.GONE);
                                }
                            }
                            register.setVisibility(View.GONE);

                        } else {
                            setRegistrationRequired(register, unregister, contentLayout);
                        }
                    }

                    // The read-only check runs last, so it overrides every visibility set above
                    // and also hides the labels.
                    if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                        unregister.setVisibility(View.GONE);
                        register.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Labels are added in a fixed order: full, closed, then registered or
                    // registration required. A registered user sees only unregister. An
                    // unregistered user sees register only when the session is neither full nor
                    // closed, and otherwise sees no button.
                    if (isFull) { // full
                        contentLayout.addView(new LabelView(mContext,
                                Localization.getLocalizedValue(mContext, "session_label_full"),
                                cellSize, currentPage));
                    }

                    if (isClosed) { // closed
                        contentLayout.addView(new LabelView(mContext,
                                Localization.getLocalizedValue(mContext, "session_label_closed"),
                                cellSize, currentPage));
                    }

                    if (isRegistered) { // registered
                        register.setVisibility(View.GONE);
                        unregister.setVisibility(View.VISIBLE);

                        contentLayout.addView(new LabelView(mContext,
                                Localization.getLocalizedValue(mContext, "session_label_registered"),
                                cellSize, currentPage));
                    } else {
                        if (!isFull && !isClosed) {
                            register.setVisibility(View.VISIBLE);
                            unregister.setVisibility(View.GONE);

                            contentLayout.addView(new LabelView(mContext,
                                    Localization.getLocalizedValue(mContext,
                                            "session_label_registrationrequired"),
                                    cellSize, currentPage));
                        } else {
                            register.setVisibility(View.GONE);
                            unregister.setVisibility(View.GONE);
                        }
                    }

                }
            } else {
                // Registration is not required or not available, so both layout variants of the
                // container are hidden.
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            }

            final List<String> imageUrls = new ArrayList<String>();
            ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewerpager);

            // The gallery pager is used only on the plain page. The session image comes first,
            // followed by extra images from metavalues. Without a session image the extra images
            // are not loaded.
            if (session.hasValue("imageurl") && !agendaMode) {
                imageUrls.add(session.getString("imageurl"));

                String query = "SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == " + sqlLiteral(sessionId);
                List<DataRow> items = Database.DatabaseHelper.queryRaw(query);
                for (DataRow item : items) {
                    imageUrls.add(item.getString("value"));
                }
                if (!agendaMode) {
                    AgendaSession adapter = new AgendaSession(getActivity(), imageUrls, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER);
                    pager.setAdapter(adapter);
                }
            }

            // The pager is hidden when there are no images and always hidden in agenda mode.
            if (imageUrls.size() == 0 || agendaMode) {
                pager.setVisibility(View.GONE);
            }

            // "00/00/0000" or a missing date means no date. A date that cannot be parsed as
            // dd/MM/yyyy is shown as the current date.
            if (session.hasValue("date") && !session.getString("date", "00/00/0000").equals("00/00/0000")) {
                Date date;
                try {
                    date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getString("date"));
                } catch (ParseException e) {
                    date = new Date();
                    e.printStackTrace();
                }

                ViewStyler.setTextById(R.id.date, TimeFormatter.formatDate(getActivity(), date), rootView);
            }

            String startDate = AgendaRequestHandler.formatDate(session.getString("startdate"), "yyyy-MM-dd");
            String endDate = AgendaRequestHandler.formatDate(session.getString("enddate"), "yyyy-MM-dd");

            // A start or end of "1970-01-01 01:00:00", or no date, counts as unset. In that case
            // both the time and the date are hidden.
            if (session.getString("startdate", "").equals("1970-01-01 01:00:00") ||
                    session.getString("enddate", "").equals("1970-01-01 01:00:00") ||
                    session.getString("date", "00/00/0000").equals("00/00/0000")) {
                ViewStyler.hideById(R.id.time, rootView);
                ViewStyler.hideById(R.id.date, rootView);
            } else {
                if (agendaMode) {

                    // Start and end are compared by their yyyy-MM-dd day. A session on a single
                    // day shows only times. Stored times may use "h" as a separator, so "09h30" is
                    // shown as "09:30".
                    if (startDate.equalsIgnoreCase(endDate)) {
                        ViewStyler.setTextById(R.id.time,
                                TimeFormatter.formatTime(getActivity(),
                                        session.getString("starttime", "").replace("h", ":"), "HH:mm")
                                        + " - " +
                                        TimeFormatter.formatTime(getActivity(),
                                                session.getString("endtime", "").replace("h", ":"), "HH:mm"), rootView);
                    } else {
                        // A session that spans several days shows the date with each time. The
                        // separate date line is hidden because the time line already carries both
                        // dates.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        String StrStartDate = session.getString("startdate");
                        String StrEndDate = session.getString("enddate");

                        Date startDate1 = null;
                        Date endDate1 = null;

                        try {
                            startDate1 = sdf.parse(StrStartDate);
                            endDate1 = sdf.parse(StrEndDate);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        ViewStyler.setTextById(R.id.time,
                                TimeFormatter.formatDate(getActivity(), startDate1)
                                        + " " +
                                        TimeFormatter.formatTime(getActivity(),
                                                session.getString("starttime", "").replace("h", ":"), "HH:mm")
                                        + " - " +
                                        TimeFormatter.formatDate(getActivity(), endDate1)
                                        + " " +
                                        TimeFormatter.formatTime(getActivity(),
                                                session.getString("endtime", "").replace("h", ":"), "HH:mm"), rootView);

                        ViewStyler.hideById(R.id.date, rootView);

                    }

                } else {

                    ViewStyler.setTextById(R.id.time,
                            TimeFormatter.formatTime(getActivity(),
                                    session.getString("starttime", "").replace("h", ":"), "HH:mm")
                                    + " - " +
                                    TimeFormatter.formatTime(getActivity(),
                                            session.getString("endtime", "").replace("h", ":"), "HH:mm"), rootView);

                }
            }


            LinearLayout header = (LinearLayout) rootView.findViewById(R.id.header);

            if (agendaMode) {
                TextView nameTextView = (TextView) rootView.findViewById(R.id.name);
                nameTextView.setTextColor(ThemeColors.getColor("textcolor"));

                TextView dateView = (TextView) rootView.findViewById(R.id.date);
                dateView.setTextColor(ThemeColors.getColor("textcolor"));

                TextView timeView = rootView.findViewById(R.id.time);
                timeView.setTextColor(ThemeColors.getColor("textcolor"));

                header.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                nameTextView.setTextSize(18);
                nameTextView.setGravity(Gravity.CENTER);

                dateView.setPadding(0, 0, 16, 0);
                timeView.setPadding(16, 0, 0, 0);

                dateView.setGravity(Gravity.END);

                // The multi-day time line is centred because it is longer. Same-day times start at
                // the left, next to the date.
                if (!startDate.equalsIgnoreCase(endDate)) {
                    timeView.setGravity(Gravity.CENTER);
                } else
                    timeView.setGravity(Gravity.START);

                dateView.setTextSize(13);
                timeView.setTextSize(13);

                if (isMyAgenda) {
                    starIcon.setImageDrawable(ViewStyler.tintedIcon(getActivity(), R.drawable.ic_star_filled,
                            ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    starIcon.setImageDrawable(ViewStyler.tintedIcon(getActivity(), R.drawable.ic_star_empty,
                            Color.parseColor("#d1d1d1")));
                }
                starIcon.setOnClickListener(this);

            } else {
                ((TextView) rootView.findViewById(R.id.name)).setTextColor(ThemeColors.getColor("titleFontColor"));
                ((TextView) rootView.findViewById(R.id.date)).setTextColor(ThemeColors.getColor("titleFontColor"));
                ((TextView) rootView.findViewById(R.id.time)).setTextColor(ThemeColors.getColor("titleFontColor"));
                header.setBackgroundColor(ThemeColors.getColor("titleBackgroundColor"));
            }

            LinearLayout.LayoutParams childViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (session.hasValue("description")) {
                final Cell descCell;
                if (agendaMode) {
                    descCell = ViewStyler.createTextCell(rootView, session.getRaw("description"), false, 16);
                } else {
                    descCell = ViewStyler.createTextCell(rootView, session.getRaw("description"));
                }
                descCell.setBackgroundDrawable(ViewStyler.cellBackground());
                descCell.setLayoutParams(childViewParams);

                DataRow.DataValue descValue = session.getValue("description");
                // Descriptions of two characters or fewer keep the plain text cell from
                // createTextCell, and none of the link handling below applies to them.
                if (descValue.getText() != null && descValue.getText().length() > 2) {
                    String Phtml = Html.fromHtml(descValue.getText()).toString();
                    // The check runs on text that has already been through one round of HTML
                    // decoding. Anchors written as markup are gone by then, so it only matches a
                    // description whose raw text holds an escaped anchor such as &lt;a
                    // href=...&gt;. Otherwise bare web URLs are auto-linked.
                    if (Phtml.contains("<a ")) {
                        descCell.textView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        // The auto-link mask must be set before setText below, because links are
                        // detected when the text is set.
                        descCell.textView.setAutoLinkMask(Linkify.WEB_URLS);
                    }
                    // Plain line breaks are turned into br tags so they survive HTML rendering,
                    // and the U+009D control character is removed before rendering.
                    Spanned mySpannable = Html.fromHtml(HtmlText.prepareHtml(session.getString("description").replace("\n", "<br/>").replace("\u009d", "")));
                    descCell.textView.setText(mySpannable);
                    descCell.textView.setLinksClickable(true);
                    descCell.textView.setTextColor(ThemeColors.getColor("textcolor"));
                    descCell.textView.setLinkTextColor(Color.BLUE);
                }
            }

            // Ratings and reviews need the event's type 106 launcher and apply only to sessions
            // that are not meetings. A session-level rating flag wins over reviews. Both need a
            // logged-in user or anonymous access set to "1". ratingEndpoint records which one
            // started: "1" means rating and "2" means review. A missing session flag counts as
            // off.
            if (EventLaunchHelper.hasLauncherOfType(EventSettings.getInstance().getEventId(), "106") && session.getString("meeting", "0").equals("0")) {
                DataRow ratingSettings = Database.DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", EventSettings.getInstance().getEventId());
                allowSessionRatings = ratingSettings.getString("allowsessionratings", "0");
                String allowAnonym = ratingSettings.getString("anonymous", "0");
                allowSessionReviews = ratingSettings.getString("allowsessionreviews", "0");
                boolean isSession = session.hasValue("allowSessionRating") ? session.getString("allowSessionRating").equals("1") : false;
                boolean allowReviews = session.hasValue("allowsessionreview") ? session.getString("allowsessionreview").equals("1") : false;


                if (isSession && allowSessionRatings.equals("1") && (SessionUtils.LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("1", sessionId);
                    ratingEndpoint = "1";

                } else if (allowReviews && allowSessionReviews.equals("1") && (SessionUtils.LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("2", sessionId);
                    ratingEndpoint = "2";
                }
            }

            if (hasLauncher) {
                setupPollList();
            }

            if (EventLaunchHelper.hasLauncherOfType(EventSettings.getInstance().getEventId(), "106") && session.getString("meeting", "0").equals("0")) {
                DataRow ratingSettings = Database.DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", EventSettings.getInstance().getEventId());
                allowSessionRatings = ratingSettings.getString("allowsessionratings", "0");
                String allowAnonym = ratingSettings.getString("anonymous", "0");
                allowSessionReviews = ratingSettings.getString("allowsessionreviews", "0");
                boolean isSession = session.hasValue("allowSessionRating") ? session.getString("allowSessionRating").equals("1") : false;
                boolean allowReviews = session.hasValue("allowsessionreview") ? session.getString("allowsessionreview").equals("1") : false;


                if (isSession && allowSessionRatings.equals("1") && (SessionUtils.LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("1", sessionId);
                    ratingEndpoint = "1";

                } else if (allowReviews && allowSessionReviews.equals("1") && (SessionUtils.LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("2", sessionId);
                    ratingEndpoint = "2";
                }
            }

            // Speakers
            String query = "SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) + " ORDER BY name";
            final List<DataRow> speakers = Database.DatabaseHelper.queryRaw(query);
            if (speakers.size() > 0) {
                int speakerCount = speakers.size();

                String names = "";
                for (int i = 0; i < speakerCount; i++) {
                    String firstname = speakers.get(i).getString("firstname");
                    String lastname = speakers.get(i).getString("name");
                    names += TextHelper.joinWords(firstname, lastname);
                    if (i != speakerCount - 1) names += ", ";
                }
                final Cell speakersCell;

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if only speaker, open speaker profile
                        if (speakers.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("id", speakers.get(0).getString("speakerid"));
                            if (agendaMode) {
                                intent.putExtra("isFromAgenda", true);
                            }
                            ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.SPEAKER_DETAIL,
                                    Localization.getLocalizedValue(getActivity(), "speaker_title_detail"));
                        } else {
                            // Several speakers open the speaker list. Its title comes from the
                            // event's module type 40 launcher.
                            String query = "moduletypeid =? AND eventid =?";
                            String[] queryParams = new String[]{"40", EventSettings.getInstance().getEventId()};
                            String speakerTitle = Database.DatabaseHelper.queryFirst("launchers", query, queryParams).getString("title");
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.getString("eventid"));
                            if (agendaMode) {
                                intent.putExtra("isFromAgenda", true);
                            }
                            ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.SPEAKER_LIST, speakerTitle);
                        }
                        AnalyticsTracker.instance.trackAction("speakersfromsession", "session", sessionId);
                    }
                };
                if (agendaMode) {
                    speakersCell = ViewStyler.createAgendaCell(rootView, names, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_speaker_agenda_detail,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    speakersCell = ViewStyler.createActionCell(rootView, names, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_contact,
                                    ThemeColors.getColor("actionImageOverlayColor")));

                }
                speakersCell.setBackgroundDrawable(ViewStyler.cellBackground());
                speakersCell.setLayoutParams(childViewParams);
            }

            // Attendees
            query = String.format("SELECT attendees.* FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid WHERE persprog.sessionid == %1$s ORDER BY firstname, name", sqlLiteral(sessionId));
            final List<DataRow> attendees = Database.DatabaseHelper.queryRaw(query);
            // Attendees are shown only for meetings, although the query always runs. On the plain
            // page they are also skipped when the view is opened from an agenda meeting. One
            // attendee opens that person's profile, and more than one opens the attendee list for
            // this session.
            if (session.getString("meeting", "0").equals("1") && attendees.size() > 0) {
                int attendeeCount = attendees.size();

                String names = "";
                for (int i = 0; i < attendeeCount; i++) {
                    String firstname = attendees.get(i).getString("firstname");
                    String lastname = attendees.get(i).getString("name");
                    names += firstname + " " + lastname;
                    if (i != attendeeCount - 1) names += ", ";
                }
                final Cell attendeesCell;

                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (attendees.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("id", attendees.get(0).getString("id"));
                            ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.ATTENDEE_DETAIL,
                                    Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.getString("eventid"));

                            ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.ATTENDEES,
                                    Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
                        }
                    }
                };
                if (agendaMode) {
                    attendeesCell = ViewStyler.createAgendaCell(rootView, names, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_contact,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                    attendeesCell.setBackgroundDrawable(ViewStyler.cellBackground());
                    attendeesCell.setLayoutParams(childViewParams);
                } else if (!fromAgendaMeeting) {
                    attendeesCell = ViewStyler.createActionCell(rootView, names, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_contact,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                    attendeesCell.setBackgroundDrawable(ViewStyler.cellBackground());
                    attendeesCell.setLayoutParams(childViewParams);
                }
            }

            // Website
            if (session.hasValue("url")) {
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("url", session.getString("url"));
                        ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.WEBSITE, session.getString("name"));
                        AnalyticsTracker.instance.trackActionWithExtra("website", "session", sessionId, session.getString("url"));
                    }
                };
                final Cell websiteCell;
                if (agendaMode) {
                    websiteCell = ViewStyler.createAgendaCell(rootView,
                            Localization.getLocalizedValue(getActivity(), "session_action_website"),
                            listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_website,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    websiteCell = ViewStyler.createActionCell(rootView,
                            Localization.getLocalizedValue(getActivity(), "session_action_website"),
                            listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_website,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                }
                websiteCell.setBackgroundDrawable(ViewStyler.cellBackground());
                websiteCell.setLayoutParams(childViewParams);
            }

            // Meetings read the location from "location" and sessions read it from "locationname".
            // The plain page falls back to "location". When no location is found, no cell is
            // added.
            String locationKey = session.getString((session.getString("meeting", "0").equals("1")) ? "location" : "locationname");
            if (locationKey == null && !agendaMode) {
                locationKey = session.getString("location");
            }
            if (locationKey != null) {
                final Cell locationCell;
                final String locationTitle = locationKey;
                OnClickListener listener = null;
                // The floor plan link is added only when xpos is present and not zero. A
                // non-numeric xpos throws NumberFormatException. Without a link the cell gets a
                // null listener.
                if (session.hasValue("xpos") && Float.parseFloat(session.getString("xpos")) != 0) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("eventid", session.getString("eventid"));
                            intent.putExtra("mapid", session.getString("mapid"));
                            intent.putExtra("sessionid", session.getString("id"));

                            ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.FLOOR_PLAN, locationTitle);
                            AnalyticsTracker.instance.trackAction("showonfloorplan", "session", sessionId);
                        }
                    };
                }
                if (agendaMode) {
                    locationCell = ViewStyler.createAgendaCell(rootView, locationKey, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_floorplan,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    locationCell = ViewStyler.createActionCell(rootView, locationKey, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_floorplan,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                }
                locationCell.setBackgroundDrawable(ViewStyler.cellBackground());
            }

            ViewStyler.hideById(R.id.confbag, rootView);

            // Notes
            if (LauncherHelper.isNotesEnabled(LauncherHelper.sessions)) {
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("type", "sessions");
                        intent.putExtra("typeid", sessionId);
                        intent.putExtra("eventid", session.getString("eventid"));

                        ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.NOTES, session.getString("name", ""));
                        AnalyticsTracker.instance.trackAction("notes", "session", sessionId);
                    }
                };
                final Cell notesCell;
                if (agendaMode) {
                    notesCell = ViewStyler.createAgendaCell(rootView,
                            LauncherHelper.getLauncherTitle(LauncherHelper.notes, session.getString("eventid")),
                            listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_notes_agenda,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    notesCell = ViewStyler.createActionCell(rootView,
                            LauncherHelper.getLauncherTitle(LauncherHelper.notes, session.getString("eventid")),
                            listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_notes_agenda,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                }
                notesCell.setBackgroundDrawable(ViewStyler.cellBackground());
            }

            // The toggle is created when the session allows adding to the conference bag, and
            // always in agenda mode. In agenda mode it receives the agenda key; otherwise it
            // receives the conference bag key. Both keys come from confbagKey, set earlier.
            if (session.getString("allowAddToConfbag", "0").equals("1") || agendaMode) {
                agendaAdapter = new ConfbagToggle(this, rootView, ConfbagToggle.ItemType.session, session.getString("id"), session.getString("eventid"), null);
                if (agendaMode)
                    agendaAdapter.setAgendaKey(confbagKey);
                else
                    agendaAdapter.setConfbagKey(confbagKey);
            }

            // A missing capacity counts as 0. A non-numeric value throws NumberFormatException.
            // Capacity 0 on the plain page shows the program manager's button.
            int maximumcapacity = Integer.parseInt(session.getString("maximumcapacity", "0"));
            if (maximumcapacity == 0 && !agendaMode) {
                programManager.showButton();
            }

            Favorites.FavoriteButtonController favController = new Favorites.FavoriteButtonController(this, session, LauncherHelper.sessions);
            if (agendaMode) {
                favController.attachOverlayButton(rootView);
            } else {
                favController.attachButton(rootView);
            }

            if (session.getString("meeting", "0").equals("0")) {
                // The column argument carries the event condition in front of moduletypeid, and
                // moduletypeid is matched against the value. The event id is written into that
                // text between single quotes.
                if (Database.DatabaseHelper.countRows("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "61") > 0) {
                    if (session.hasValue("allowQandA") && session.getString("allowQandA").equals("1")) {
                        final DataRow questionLauncher = Database.DatabaseHelper.queryFirst("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "61");
                        OnClickListener listener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A native launcher opens a query of this session's speakers.
                                // Otherwise the launcher's mobileurl is opened with parameters
                                // appended after "&", so that URL must already contain a query
                                // part.
                                if (questionLauncher.getString("displaytype", "").equals("native")) {
                                    Intent intent = new Intent();
                                    String format = "SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s";
                                    String query = String.format(format, sqlLiteral(sessionId));
                                    intent.putExtra("launcherid", questionLauncher.getString("id"));
                                    intent.putExtra("query", query);
                                    ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.QUERY_LAUNCHER, questionLauncher.getString("title"));
                                } else {
                                    String url = questionLauncher.getString("mobileurl", "");
                                    url += "&datasource=speaker&datasourceparent=session&datasourceparentid=" + sessionId;
                                    IntentUtils.openUrl(SessionDetailFragment.this, url);
                                }
                                AnalyticsTracker.instance.trackAction("askaquestion", "session", sessionId);
                            }
                        };
                        final Cell questionCell;

                        if (agendaMode) {
                            questionCell = ViewStyler.createAgendaCell(rootView, questionLauncher.getString("title", ""),
                                    listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_question,
                                            ThemeColors.getColor("actionImageOverlayColor")));
                        } else {
                            questionCell = ViewStyler.createActionCell(rootView, questionLauncher.getString("title", ""),
                                    listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_question,
                                            ThemeColors.getColor("actionImageOverlayColor")));
                        }

                        questionCell.setBackgroundDrawable(ViewStyler.cellBackground());
                    }
                }
            }

            if (session.getString("meeting", "0").equals("0")) {
                if (Database.DatabaseHelper.countRows("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "102") > 0) {
                    setupQuestionAction(agendaMode);
                }
            }

            // The rating cell needs the event's type 60 launcher and the session's
            // allowSessionRating flag set to "1". A web launcher gets the session id appended as
            // rateobjectid.
            if (session.getString("meeting", "0").equals("0")) {
                if (Database.DatabaseHelper.countRows("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "60") > 0) {
                    if (session.hasValue("allowSessionRating") && session.getString("allowSessionRating").equals("1")) {
                        final DataRow ratingLauncher = Database.DatabaseHelper.queryFirst("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "60");
                        OnClickListener listener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ratingLauncher.getString("displaytype", "").equals("native")) {
                                    String query = String.format("SELECT name FROM sessions WHERE id == %1$s", sqlLiteral(sessionId));
                                    Intent intent = new Intent();
                                    intent.putExtra("launcherid", ratingLauncher.getString("id"));
                                    intent.putExtra("query", query);
                                    ActivityNavigator.navigateToClassName(getActivity(), intent, ActivityNavigator.QUERY_LAUNCHER, ratingLauncher.getString("title"));
                                } else {
                                    Database.DatabaseHelper.queryTable("app");

                                    String url = ratingLauncher.getString("mobileurl", "");
                                    url += "&rateobject=session&rateobjectid=" + sessionId;
                                    IntentUtils.openUrl(SessionDetailFragment.this, url);
                                }
                            }
                        };
                        final Cell ratingCell;

                        if (agendaMode) {
                            ratingCell = ViewStyler.createAgendaCell(rootView, ratingLauncher.getString("title", ""),
                                    listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_rating,
                                            ThemeColors.getColor("actionImageOverlayColor")));
                        } else {
                            ratingCell = ViewStyler.createActionCell(rootView, ratingLauncher.getString("title", ""),
                                    listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_rating,
                                            ThemeColors.getColor("actionImageOverlayColor")));
                        }
                        ratingCell.setBackgroundDrawable(ViewStyler.cellBackground());
                    }
                }
            }

            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {
                final String locationName = locationKey;
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only meetings list their attendees in the calendar entry, one "First
                        // Last" per line. The location is the value found for the location cell
                        // and may be null.
                        String attendees = "";
                        if (session.getString("meeting", "0").equals("1")) {
                            for (DataRow attendee : loadAttendees(sessionId)) {
                                attendees += attendee.getString("firstname") +
                                        " " + attendee.getString("name") + "\n";
                            }
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                        AnalyticsTracker.instance.trackAction("addtocalendar", "session", session.getString("id", ""));

                        IntentUtils.addToCalendar(getActivity(), session.getString("startdate"),
                                session.getString("enddate"), session.getString("name", ""), attendees, locationName, false);
                    }
                };
                final Cell calendarCell;

                if (agendaMode) {
                    calendarCell = ViewStyler.createAgendaCell(rootView,
                            Localization.getLocalizedValue(getActivity(), "session_action_add_to_calendar"),
                            listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_agenda, ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    calendarCell = ViewStyler.createActionCell(rootView,
                            Localization.getLocalizedValue(getActivity(), "session_action_add_to_calendar"),
                            listener, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_agenda, ThemeColors.getColor("actionImageOverlayColor")));
                }
                calendarCell.setBackgroundDrawable(ViewStyler.cellBackground());

            }

            // Each conference bag document linked to this session gets its own cell. The label
            // shows the normalized URL, but tapping opens the raw documentlink.
            List<DataRow> confbag = Database.DatabaseHelper.queryAll("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final DataRow confbagItem : confbag) {
                String url = confbagItem.getString("documentlink");
                url = UrlUtils.normalizeUrl(url);
                final String formatted = url;

                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED
                        ) {
                            IntentUtils.openDocument(getActivity(), confbagItem.getString("documentlink"));
                        } else {

                            // Remember the document so it can be opened once the permission is granted
                            pendingPermissions.add(new PendingPermission(80, confbagItem.getString("documentlink")));
                            // Request code 80 matches the code stored in the pending entry. The
                            // two must be kept the same.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    80);
                        }
                    }
                };

                final Cell filelinkCell;
                if (agendaMode) {
                    filelinkCell = ViewStyler.createAgendaCell(rootView, formatted, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_attachment,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                } else {
                    filelinkCell = ViewStyler.createActionCell(rootView, formatted, listener,
                            ViewStyler.tintedIcon(getActivity(), R.drawable.icon_attachment,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                }

                filelinkCell.setBackgroundDrawable(ViewStyler.cellBackground());
            }


            // Checkin
            if (!fromAgendaMeeting)
                CheckInApi.SelfServiceCheckin.addCheckinCell((ViewGroup) rootView.findViewById(R.id.container), session.getString("eventid"), sessionId, getActivity(), true, false, true);


            // Common actions
            ViewStyler.addCommonActions(this, "session", sessionId, rootView, agendaMode);

            ActionBarHelper.addActions(SessionDetailFragment.this, rootView, "session", session.getString("id"));

            // Forms are included only when active and not deleted. They are linked to the session
            // itself, to its session group when it has one, or to any of its tracks. Grouping by
            // destination lists each form once. Example: session 42 in group 7 matches origin
            // '42', origin '7', or the ids of the tracks of session 42.
            StringBuilder qry = new StringBuilder();
            qry.append("select linkedobject.* from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = " + sqlLiteral(session.getString("id")));

            if (session.hasValue("sessiongroupid"))
                qry.append(" OR linkedobject.originitemid = " + sqlLiteral(session.getString("sessiongroupid")));

            qry.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = " + sqlLiteral(session.getString("id")) + ")");

            qry.append(" group by linkedobject.destinationitemid");

            // Forms linked to this session, its session group or its tracks
            List<DataRow> forms = Database.DatabaseHelper.queryRaw(qry.toString());
            if (forms != null && !forms.isEmpty()) {
                ActionBarHelper.addActions(SessionDetailFragment.this, rootView, forms, agendaMode);

            }

            // In agenda mode the session image is shown as a header. The images cell opens the
            // gallery. imageUrls is still empty here, because the pager block above is skipped in
            // agenda mode, so the list holds only this image. The URLs are joined with a trailing
            // comma, for example "a.jpg,".
            if (agendaMode && session.hasValue("imageurl")) {
                ImageView eventImg = rootView.findViewById(R.id.iv_session);
                final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
                final int displayWidth = displayMetrics.widthPixels;
                ImageUtil.load(getContext(), eventImg, session.getString("imageurl"));

                imageUrls.add(session.getString("imageurl"));

                String urlsString = "";
                for (String url : imageUrls
                ) {
                    urlsString += url + ",";
                }

                final String urlsToSend = urlsString;
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Gallery.class);
                        intent.putExtra("local", false);
                        intent.putExtra("urls", urlsToSend);
                        intent.putExtra("index", 0);
                        getActivity().startActivity(intent);
                    }
                };
                final Cell imagesCell;
                imagesCell = ViewStyler.createAgendaCell(rootView,
                        Localization.getLocalizedValue(getActivity(), "info_action_images"),
                        listener, ViewStyler.tintedIcon(getActivity(), R.drawable.ic_camera,
                                ThemeColors.getColor("actionImageOverlayColor")));
            }

            // Without an image, the detail block is moved down with 20/40/20/20 dp margins and the
            // add-to-agenda container gets 50/0/50/50 dp margins. Both views must sit in a
            // CoordinatorLayout, or the cast of the layout params fails.
            if (agendaMode && !session.hasValue("imageurl")) {
                CoordinatorLayout.LayoutParams llParams;
                llParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                llParams.setMargins(AgendaRequestHandler.dpToPx(20),
                        AgendaRequestHandler.dpToPx(40),
                        AgendaRequestHandler.dpToPx(20),
                        AgendaRequestHandler.dpToPx(20));

                LinearLayout detailCon = rootView.findViewById(R.id.ll_detail);
                detailCon.setLayoutParams(llParams);

                CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) addToAgendaContainer
                        .getLayoutParams();
                lParams.setMargins(AgendaRequestHandler.dpToPx(50),
                        AgendaRequestHandler.dpToPx(0),
                        AgendaRequestHandler.dpToPx(50),
                        AgendaRequestHandler.dpToPx(50));

                View emptyView = rootView.findViewById(R.id.empty_view);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setBackgroundColor(ThemeColors.getColor("navbarColor"));
            }

            // Child sessions that are not meetings are ordered by start time, then by name
            // ignoring case. Here only the section header and an empty container are added, and
            // the container is kept in the container field.
            List<DataRow> subSessions = Database.DatabaseHelper.queryAllOrdered("sessions", "meeting == '0' AND parentid", sessionId, "starttime, name COLLATE NOCASE");
            if (subSessions.size() > 0) {
                ViewStyler.addSectionHeader(Localization.getLocalizedValue(getActivity(), "session_header_subsessions"), rootView);
                this.container = ViewStyler.createContainer(rootView);
            }

            // A persprog row for this session and the logged-in attendee with status 'awaiting
            // response' shows the accept and decline buttons. Their clicks go to this fragment's
            // onClick. A found row is detected by its sessionid being present.
            boolean result = Database.DatabaseHelper.queryFirst("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
                    SessionUtils.LoginChecker.getAttendeeArgs(getActivity())).hasValue("sessionid");
            if (result) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }

        } else if (!LauncherHelper.hasLauncherForEvent(LauncherHelper.activityFeed, session.getString("eventid"))) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        View v;

        if (LauncherHelper.hasLauncherForEvent(LauncherHelper.activityFeed, session.getString("eventid")) && session.getString("meeting", "0").equals("0")) {
            ViewStyler.addSectionHeader(LauncherHelper.getLauncherTitle(LauncherHelper.activityFeed, session.getString("eventid")), rootView);

            // The feed view is kept across calls. When it is reused, it is first detached from its
            // previous parent so it can be returned and attached again. The cached rootView stays
            // inside it, which is why rootView is only detached when there is no feed.
            if (activityFeedView == null) {
                activityFeedView = new ActivityFeedView(getActivity(), session.getString("eventid"), session.getString("id"), null, rootView);
            } else {
                ((ViewGroup) activityFeedView.getParent()).removeView(activityFeedView);
            }
            v = activityFeedView;
        } else {
            // Without a feed, the detail tree is wrapped in a fresh ScrollView on every call. This
            // relies on rootView having been detached above on repeat calls.
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(rootView);
            v = scrollView;

            if (agendaMode) {
                // Fill the viewport so that in agenda mode a short detail still stretches to full
                // height, and the margins and empty view set below for image-less sessions cover
                // the screen.
                scrollView.setFillViewport(true);
                AgendaRequestHandler.addRecentAgenda(session.getString("id"));

            } else {
                if (fromAgendaMeeting) {
                }
            }
        }
        return v;
    }

    /**
     * Quotes a value so it can be placed directly in SQL text. String.valueOf turns null into the
     * text null, so a null id becomes the string literal 'null', not SQL NULL. Example: 42 becomes
     * '42', and O'Neil becomes 'O''Neil'.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
