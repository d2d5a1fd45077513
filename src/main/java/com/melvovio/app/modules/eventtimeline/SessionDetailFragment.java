/*
 * Shows one session or meeting from the local database in either the agenda layout or the plain
 * layout; the agenda one is used only when the arguments ask for it and the row is not a meeting.
 * onCreate reads the arguments, onCreateView builds the header, registration controls, rating
 * section, polls and action cells once per view, and onResume refreshes the invitation buttons,
 * sub-sessions and voting data. Agenda changes either write the myagenda table directly or run
 * loaders 100020 and 100021, whose results reach onLoadFinished and may chain loader 100032.
 * RatingLoadTask fetches rating data for bindRatingSection, and onClick routes taps.
 */
package com.melvovio.app.modules.eventtimeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Cell;
import java.util.ArrayList;
import java.util.List;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.checkin.selfservice.SelfServiceCheckin;
import com.melvovio.app.utils.AgendaSession;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ActionBarHelper;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.ColorUtils;
import com.melvovio.app.views.LabelView;
import com.melvovio.app.modules.favorites.FavoriteButtonController;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.SnapHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.melvovio.app.modules.voting.VotingLoaderCallbacks;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ShareUtils;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.Snackbar;
import com.melvovio.app.utils.FormNavigator;
import java.util.Arrays;
import java.util.LinkedList;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppConfig.Logger;
import android.support.v4.content.Loader;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.meetings.requests.MeetingRequests;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncOperationLoader;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.InfoDialog;
import android.graphics.PorterDuff;
import android.widget.RatingBar;
import com.melvovio.app.utils.TextHelper;
import android.os.AsyncTask;
import com.melvovio.app.modules.rating.RatingReviewManager;
import java.lang.ref.WeakReference;

/**
 * It is the callback for the loaders it starts (ids 100020, 100021 and 100032, all built by
 * onCreateLoader) and the click listener for the views handled in onClick. Most of its state is
 * filled in onCreateView, so the other methods expect that method to have run for the current
 * view.
 */
public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    /**
     * Cell built by showAttendees for meeting attendees. It is kept so the next call can clear its
     * children before a new cell is made, and onDestroyView clears it.
     */
    private Cell cell;

    /**
     * Star in the agenda layout: filled and tinted with the action colour when the session is in
     * the personal agenda, and an empty grey star otherwise. It is looked up only in agenda mode,
     * so it stays null in the plain layout.
     */
    private ImageView starIcon;
    /**
     * Row being shown. onCreateView, onCreateOptionsMenu, toggleAgenda and onLoadFinished each
     * replace it with a fresh query, so readers see whichever copy was loaded last.
     */
    DataRow session;
    /**
     * Holds the status labels (full, closed, registered, registration required). It is set only
     * when the registration area is shown, and setRegistrationRequired, setRegistrationStatus and
     * onLoadFinished rewrite its children.
     */
    private LinearLayout contentLayout;
    /**
     * Holds the unregister button once the registration area is built, so the agenda callbacks can
     * show or hide it later.
     */
    private TextView subtitleView;
    /**
     * Agenda-layout container around the star. It is hidden when the personal agenda is read-only
     * or when the registration buttons take over.
     */
    private LinearLayout addToAgendaContainer;

    /**
     * Id from the "id" argument. onSaveInstanceState writes it to the saved state, and almost
     * every query in this class uses it as the key.
     */
    private volatile String sessionId;
    /**
     * Holds SQL text, not an id: the agenda session query with its top-level filter replaced by
     * this session's id. onCreateOptionsMenu runs it again to refresh the row and the ismyagenda
     * flag.
     */
    private String agendaId;
    /**
     * Starts from the "myagenda" argument in onCreate. The ismyagenda column and the add and
     * remove paths update it later, and toggleAgenda uses it to choose between adding and
     * removing.
     */
    private boolean isMyAgenda;

    /**
     * Saved-item toggle. It is created only when the row allows saving or in agenda mode; onResume
     * refreshes it when present and onDestroyView drops it.
     */
    private ConfbagToggle agendaAdapter;

    private RecyclerView recyclerView;


    /**
     * True when the arguments carry isFromAgenda = true and the row is not a meeting. It picks the
     * layout, the style of every action cell and what the register buttons do.
     */
    private boolean agendaMode;
    /**
     * Event-wide review switch read from ratingsnreviewssettings in onCreateView;
     * submitRatingIfAllowed compares it with "1".
     */
    private String allowSessionReviews = "";

    /**
     * Blocking dialog shown while a meeting response is sent; it is dismissed on success or on
     * error.
     */
    private ProgressDialog progressDialog;

    /**
     * Launcher id. In agenda mode it is the agenda key (the launcher of module "107"); otherwise
     * it is the saved-item key of the sessions launcher. It also forms part of the link built for
     * result code 415.
     */
    private volatile String confbagKey;
    /**
     * Same value as the menu item id handled as 5344 in onOptionsItemSelected.
     */
    private final int registrationRequestCode = 5344;
    /**
     * Created by setupPollList only when the session has polls, so refreshPolls and onDestroy
     * check it for null.
     */
    private PollsAdapter pollAdapter;
    /**
     * From the isFromAgendaMeeting argument. When it is true, the plain layout skips the attendee
     * cell and the check-in cell is not added.
     */
    private boolean fromAgendaMeeting;
    /**
     * From the isChildAgenda argument, which bindCell sets when it opens a sub-session.
     */
    private boolean childAgenda;

    /**
     * First role of the logged-in registrant. setupQuestionAction compares it with the speaker and
     * attendee role keys.
     */
    private String defaultValue = StringKeys.AskQuestionStrings.attendeeRole;
    private String countryField = "";

    private int pageNumber;
    /**
     * Holds the theme's title background colour, which the plain layout uses for the label and
     * button text.
     */
    private int currentPage;
    /**
     * True when the current event has a launcher of module type "105". It gates the poll list and
     * the voting load in onResume.
     */
    private boolean hasLauncher;
    /**
     * Read from questionsettings.displayquestions by setupQuestionAction. It keeps its previous
     * value when that setting is absent.
     */
    private boolean displayQuestions;

    /**
     * Polls last read by loadPolls for this session and event.
     */
    private List<PollObject> polls = new ArrayList<>();

    /**
     * Feed shown below the details when the event has an activity feed launcher. It is kept across
     * view re-creation until onDestroyView clears it.
     */
    ActivityFeedView activityFeedView;


    private int redColor = Color.rgb(231, 76, 60);
    private int orangeColor = Color.rgb(243, 156, 18);
    private int greenColor = Color.rgb(46, 204, 113);
    /**
     * Content view built once by onCreateView. While it is non-null, a later onCreateView call
     * only wraps it again; onDestroyView sets it to null so the next view is built from scratch.
     */
    View rootView;
    private final int requestCode = 498;

    private boolean isMeeting;
    private String meetingStatus;
    /**
     * Holds the sub-session cells. onCreateView creates it only when sub-sessions exist, and every
     * onResume refills it.
     */
    LinearLayout container;
    // Dismisses the loading dialog and restarts the hosting activity
    private Handler restartHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The dialog is dismissed before the restart so it is not left on the activity that is
            // finishing.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Restarts the screen by finishing the activity and starting it again with its own
            // intent, which rebuilds this fragment from the database. A detached fragment has no
            // activity, and then nothing happens.
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    activity.finish();
                    startActivity(intent);
                }
            }
            return true;
        }
    });
    // Shows a registration error and restarts the activity once confirmed
    private Handler errorHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Shows the text stored under the "registrationErrorMessage" key in a dialog that
            // cannot be cancelled; OK sends the same restart as restartHandler. Returning false
            // lets Handler fall back to its own handleMessage, which does nothing for a plain
            // Handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setMessage(msg.getData().getString("registrationErrorMessage"));
            builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartHandler.sendEmptyMessage(0);

                }
            });
            builder.show();
            return false;
        }
    });
    /**
     * Agenda-layout spinner shown while an agenda change runs. It is found only in agenda mode.
     */
    private ProgressBar progressBar;
    /**
     * Running rating fetch. startRatingTask replaces it and onDestroy cancels it.
     */
    private RatingLoadTask loadTask;
    private TextView titleView;


    /**
     * True when the row's registrationrequired is "1". In that case the agenda callbacks switch
     * labels with setRegistrationStatus or setRegistrationRequired instead of changing the star.
     */
    private boolean fifthTrackVisible;
    /**
     * Holds the register button once the registration area is built.
     */
    private TextView headerView;
    /**
     * Holds the theme's title font colour, used for label text and label backgrounds.
     */
    private int cellSize;
    private int labelColor;

    /**
     * Event-wide rating switch from ratingsnreviewssettings. It stays null until onCreateView
     * reaches the ratings block.
     */
    private String allowSessionRatings;

    /**
     * Records which rating cell was added: "1" for the rating bar, "2" for the review entry, and
     * null when none was added. sendRating and submitRatingIfAllowed branch on it.
     */
    private String ratingEndpoint;


    private int registrationLabelSize;
    private int registeredLabelSize;


    /**
     * Menu item id of the share action.
     */
    private static final int SHARE = 498;
    private volatile String initialLabel;

    /**
     * Saves only the id. onCreateView reads it back when the arguments did not supply one.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("id", sessionId);
    }

    /**
     * Builds rootView on the first call after creation or after onDestroyView, and reuses it
     * otherwise. It then returns rootView wrapped either in the activity feed view or in a new
     * ScrollView. Cells are appended in the order of the blocks below, so that order is their
     * order on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything up to the wrapping step runs only when no view exists yet.
        if (rootView == null) {
            sessionId = getArguments().getString("id");
            // Meetings are forced to the plain layout even when the arguments asked for agenda
            // mode. The check runs only on this first query, before the layout is chosen.
            if (session == null) {
                session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
                if (session.getString("meeting", "0").equals("1")) {
                    agendaMode = false;
                }
            }

            if (agendaMode) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);

                starIcon = rootView.findViewById(R.id.iv_agenda);
                addToAgendaContainer = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);

                // The agenda background is the navbar colour passed through ColorUtils.applyAlpha.
                rootView.setBackgroundColor(ColorUtils.applyAlpha(ThemeColors.getColor("navbarColor"), 5));
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }

            // The agenda query is reused so the row carries the ismyagenda column read below, and
            // swapping its top-level filter limits it to this id. For sessionId 42, the text
            // "(sessions.parentid = 0 OR sessions.parentid IS NULL)" becomes "sessions.id='42'".
            // Query text without that filter runs unchanged, and the first row is taken.
            agendaId = AgendaRequestHandler.buildSessionsQuery();

            if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + sqlLiteral(sessionId));
            }

            if (agendaMode) {
                List<DataRow> listRows = null;
                if (!TextHelper.isBlank(sessionId) && !TextHelper.isBlank(agendaId)) {
                    listRows = DatabaseHelper.queryRaw(agendaId);

                    if (listRows.size() > 0) {
                        session = listRows.get(0);

                        // Only "0" or "1" change the flag; a null or any other value keeps what
                        // onCreate set from the arguments.
                        if (session.getString("ismyagenda") != null) {
                            if (session.getString("ismyagenda").equalsIgnoreCase("0")) {
                                isMyAgenda = false;
                            } else if (session.getString("ismyagenda").equalsIgnoreCase("1")) {
                                isMyAgenda = true;
                            }
                        }
                    }
                }
                // A read-only personal agenda hides the star and its container, so no toggle can
                // start from the star.
                if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                    starIcon.setVisibility(View.GONE);
                    addToAgendaContainer.setVisibility(View.GONE);
                }
            } else {
                // The plain layout reads the row straight from the sessions table.
                session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
            }

            if (agendaMode) {
                confbagKey = LauncherHelper.getLauncherIdByModuleId("107", CurrentEvent.getInstance().getEventId());
                // Initial star state. The same choice is made again further down, after the header
                // is styled.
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

            // Registers this fragment with ModuleLoader under a key built from "10", "detail" and
            // the id.
            ModuleLoader.load(this, ModuleLoader.moduleKey("10", "detail", sessionId));

            // Runs only when the arguments gave no id. It repeats the row lookup above using the
            // id from the saved state.
            if (savedInstanceState != null && sessionId == null) {
                sessionId = savedInstanceState.getString("id");

                if (agendaMode) {
                    if (!TextHelper.isBlank(sessionId)) {
                        agendaId = AgendaRequestHandler.buildSessionsQuery();

                        if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                            agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + sqlLiteral(sessionId));
                        }

                        List<DataRow> listRows = DatabaseHelper.queryRaw(agendaId);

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
                    session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
                }
            }

            // Role of the logged-in registrant. reg_roles is a comma list and only its first entry
            // is kept, so "speaker,attendee" becomes "speaker". A null column falls back to the
            // attendee role. split returns at least one element, so values[0] exists.
            DataRow pubRegistrant = DatabaseHelper.queryFirst("registrant", "id",
                    LoginChecker.getRegistrant(getActivity()).getString("id"));
            defaultValue = pubRegistrant.getString("reg_roles");
            if (defaultValue == null) {
                defaultValue = StringKeys.AskQuestionStrings.attendeeRole;
            } else {
                String[] values = defaultValue.split(",");
                if (values != null) {
                    defaultValue = values[0];
                }
            }

            if (agendaMode) {
                ViewStyler.setTextById(R.id.name, session.getString("name", ""), rootView);
            } else {
                // The plain layout shows the name in upper case using the device's default locale
                // rules.
                ViewStyler.setTextById(R.id.name, session.getString("name", "").toUpperCase(Locale.getDefault()), rootView);
            }

            // Handles register and unregister requests for the plain layout; both button handlers
            // below capture it.
            final PersonalProgramManager programManager = new PersonalProgramManager(getActivity(), rootView,
                    PersonalProgramManager.ProgramItemType.session, sessionId, session.getString("eventid"));

            fifthTrackVisible = session.getString("registrationrequired", "").equals("1");

            // The registration area appears only for sessions that require registration, and then
            // either in agenda mode or when the program manager reports that its toggle is
            // available.
            if ((programManager.isToggleAvailable() && fifthTrackVisible) || (agendaMode && fifthTrackVisible)) {
                final Context mContext = getContext();

                final RelativeLayout registration_con;
                // Each layout has its own container, buttons and ids. The unused one is hidden so
                // only one register pair shows.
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
                // Kept in fields so that addAgendaLocally, removeAgendaLocally, the confirm
                // dialogs and onLoadFinished can switch the same buttons later.
                headerView = register;
                subtitleView = unregister;

                if (agendaMode) {
                    registration_con.setGravity(Gravity.CENTER_HORIZONTAL);
                    contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                }

                // cellSize takes the title font colour and currentPage the title background
                // colour; labels and plain buttons below draw with these two.
                cellSize = ThemeColors.getColor("titleFontColor");
                currentPage = ThemeColors.getColor("titleBackgroundColor");

                // Agenda mode tints each button's own GradientDrawable background with the button
                // theme colours, so the cast requires the button layouts to use shape drawables.
                // The plain layout sets text and background colours directly instead.
                if (agendaMode) {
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

                // Registered means at least one persprog row exists for this session id.
                boolean isRegistered = DatabaseHelper.countRows("persprog", "sessionid", sessionId) > 0;
                boolean isClosed = session.getString("isclosed", "").equals("1");
                boolean isFull = session.getString("isfull", "").equals("1");

                register.setText(Localization.getLocalizedValue(mContext, "session_action_register"));
                unregister.setText(Localization.getLocalizedValue(mContext, "session_action_unregister"));

                final Button registerButtonRef = register;
                // In agenda mode both buttons call toggleAgenda, which decides between add and
                // remove from isMyAgenda. In the plain layout a network check comes first; when
                // offline, a generic error toast is shown and nothing is sent.
                register.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (agendaMode) {
                            toggleAgenda();
                        } else {
                            if (AppUtils.isOnline(getContext())) {
                                // The program manager receives restartHandler, errorHandler and
                                // the dialog. restartHandler dismisses the dialog and restarts the
                                // activity, and errorHandler ends in the same restart once its
                                // alert is confirmed.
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

                // Agenda mode hides the star because the buttons now do its job. A full session
                // gets a full label first. setRegistrationRequired and setRegistrationStatus clear
                // the container, so this label survives only for a full or closed session outside
                // the agenda; setRegistrationStatus adds it back itself.
                if (agendaMode) {
                    starIcon.setVisibility(View.GONE);
                    addToAgendaContainer.setVisibility(View.GONE);

                    if (isFull) {
                        contentLayout.addView(new LabelView(mContext,
                                Localization.getLocalizedValue(mContext, "session_label_full"),
                                cellSize, cellSize, true));
                    }

                    // In the agenda, unregister shows with a registered label, preceded by full
                    // when the session is full. Outside the agenda, full plus closed hides both
                    // buttons, either one alone hides register, and an open session shows register
                    // with the registration-required label.
                    if (isMyAgenda) {
                        setRegistrationStatus(register, unregister, contentLayout, isFull);
                    } else {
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

                    // A read-only agenda hides the whole registration area after the state has
                    // been chosen.
                    if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                        unregister.setVisibility(View.GONE);
                        register.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                    }
                } else {
                    // The plain layout stacks labels in the order full, closed, then registered or
                    // registration required. For a full session the user is registered for, it
                    // shows "full" then "registered" with only unregister visible. A full or
                    // closed session they are not registered for shows no button.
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
                // Without required registration or an available toggle, both registration
                // containers are hidden.
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            }

            // The image pager is filled only in the plain layout: the row's imageurl first, then
            // every metavalues image linked to this session, in query order.
            final List<String> imageUrls = new ArrayList<String>();
            ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewerpager);

            if (session.hasValue("imageurl") && !agendaMode) {
                imageUrls.add(session.getString("imageurl"));

                String query = "SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == " + sqlLiteral(sessionId);
                List<DataRow> items = DatabaseHelper.queryRaw(query);
                for (DataRow item : items) {
                    imageUrls.add(item.getString("value"));
                }
                if (!agendaMode) {
                    AgendaSession adapter = new AgendaSession(getActivity(), imageUrls, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER);
                    pager.setAdapter(adapter);
                }
            }

            // The pager is hidden when there are no images and in agenda mode, where the header
            // image further down is used instead.
            if (imageUrls.size() == 0 || agendaMode) {
                pager.setVisibility(View.GONE);
            }

            // The date is stored as dd/MM/yyyy text, and the all-zero value marks a missing date.
            // A parse failure falls back to the current date rather than leaving the view empty.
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

            // Both bounds are reduced to yyyy-MM-dd strings only to test whether the session
            // starts and ends on the same day.
            String startDate = AgendaRequestHandler.formatDate(session.getString("startdate"), "yyyy-MM-dd");
            String endDate = AgendaRequestHandler.formatDate(session.getString("enddate"), "yyyy-MM-dd");

            // Any sentinel value (the epoch start or end stamp, or the all-zero date) hides both
            // the time and the date.
            if (session.getString("startdate", "").equals("1970-01-01 01:00:00") ||
                    session.getString("enddate", "").equals("1970-01-01 01:00:00") ||
                    session.getString("date", "00/00/0000").equals("00/00/0000")) {
                ViewStyler.hideById(R.id.time, rootView);
                ViewStyler.hideById(R.id.date, rootView);
            } else {
                // Same-day sessions show "start - end" in HH:mm. Stored times may use "h" as the
                // separator, so "09h30" becomes "09:30" before formatting. A multi-day session in
                // agenda mode shows a date and a time on both sides and hides the separate date
                // view.
                if (agendaMode) {

                    if (startDate.equalsIgnoreCase(endDate)) {
                        ViewStyler.setTextById(R.id.time,
                                TimeFormatter.formatTime(getActivity(),
                                        session.getString("starttime", "").replace("h", ":"), "HH:mm")
                                        + " - " +
                                        TimeFormatter.formatTime(getActivity(),
                                                session.getString("endtime", "").replace("h", ":"), "HH:mm"), rootView);
                    } else {
                        // The stamps are parsed with the 12-hour hh pattern. On a parse failure
                        // the Date values stay null and are passed to formatDate as null.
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

                    // In the plain layout only the times are shown, even for multi-day sessions.
                    ViewStyler.setTextById(R.id.time,
                            TimeFormatter.formatTime(getActivity(),
                                    session.getString("starttime", "").replace("h", ":"), "HH:mm")
                                    + " - " +
                                    TimeFormatter.formatTime(getActivity(),
                                            session.getString("endtime", "").replace("h", ":"), "HH:mm"), rootView);

                }
            }


            LinearLayout header = (LinearLayout) rootView.findViewById(R.id.header);

            // Agenda header: white background and theme text colour. The name is centred, the date
            // is right-aligned with padding on its right and the time is left-aligned with padding
            // on its left. A multi-day time is centred because the date view was hidden above.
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

                if (!startDate.equalsIgnoreCase(endDate)) {
                    timeView.setGravity(Gravity.CENTER);
                } else
                    timeView.setGravity(Gravity.START);

                dateView.setTextSize(13);
                timeView.setTextSize(13);

                // The star state is set again here, and the star gets this fragment as click
                // listener, which routes to toggleAgenda through onClick.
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
                // The plain header uses the title colours, matching the plain register buttons.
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

                DataRow.Field descValue = session.getField("description");
                // Text of two characters or fewer keeps what createTextCell rendered; longer text
                // is rendered again below with link handling.
                if (descValue.getText() != null && descValue.getText().length() > 2) {
                    String Phtml = Html.fromHtml(descValue.getText()).toString();
                    // The check runs on text that has already been through one round of HTML
                    // decoding. Anchors written as markup are gone by then, so it only matches a
                    // description whose raw text holds an escaped anchor such as &lt;a
                    // href=...&gt;. Otherwise bare web URLs are auto-linked.
                    if (Phtml.contains("<a ")) {
                        descCell.textView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        descCell.textView.setAutoLinkMask(Linkify.WEB_URLS);
                    }
                    // Newlines become <br/> because Html.fromHtml collapses plain line breaks, and
                    // the U+009D control character is removed before HtmlText.prepareHtml runs.
                    Spanned mySpannable = Html.fromHtml(HtmlText.prepareHtml(session.getString("description").replace("\n", "<br/>").replace("\u009d", "")));
                    descCell.textView.setText(mySpannable);
                    descCell.textView.setLinksClickable(true);
                    descCell.textView.setTextColor(ThemeColors.getColor("textcolor"));
                    // Links use plain blue, independent of the theme.
                    descCell.textView.setLinkTextColor(Color.BLUE);
                }
            }

            // The rating block needs a launcher of type "106" for the event and a non-meeting row.
            // The rating bar (type "1") wins when the session and the event both allow ratings;
            // otherwise the review entry (type "2") is used when both allow reviews. Either one
            // also needs a logged-in user or anonymous ratings switched on.
            if (EventLaunchHelper.hasLauncherOfType(CurrentEvent.getInstance().getEventId(), "106") && session.getString("meeting", "0").equals("0")) {
                DataRow ratingSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().getEventId());
                allowSessionRatings = ratingSettings.getString("allowsessionratings", "0");
                String allowAnonym = ratingSettings.getString("anonymous", "0");
                allowSessionReviews = ratingSettings.getString("allowsessionreviews", "0");
                boolean isSession = session.hasValue("allowSessionRating") ? session.getString("allowSessionRating").equals("1") : false;
                boolean allowReviews = session.hasValue("allowsessionreview") ? session.getString("allowsessionreview").equals("1") : false;


                if (isSession && allowSessionRatings.equals("1") && (LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {

                    // The cell is appended to rootView first; the background task fills it later,
                    // and bindRatingSection finds its views by id in rootView.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("1", sessionId);
                    ratingEndpoint = "1";

                } else if (allowReviews && allowSessionReviews.equals("1") && (LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("2", sessionId);
                    ratingEndpoint = "2";
                }
            }

            // Polls come between the rating cell and the action cells.
            if (hasLauncher) {
                setupPollList();
            }

            // The ratingEndpoint == null guard means at most one rating cell is added. This block
            // repeats the same settings read and the same choice as the block above.
            if (EventLaunchHelper.hasLauncherOfType(CurrentEvent.getInstance().getEventId(), "106") && session.getString("meeting", "0").equals("0") && ratingEndpoint == null) {
                DataRow ratingSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().getEventId());
                allowSessionRatings = ratingSettings.getString("allowsessionratings", "0");
                String allowAnonym = ratingSettings.getString("anonymous", "0");
                allowSessionReviews = ratingSettings.getString("allowsessionreviews", "0");
                boolean isSession = session.hasValue("allowSessionRating") ? session.getString("allowSessionRating").equals("1") : false;
                boolean allowReviews = session.hasValue("allowsessionreview") ? session.getString("allowsessionreview").equals("1") : false;


                if (isSession && allowSessionRatings.equals("1") && (LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("1", sessionId);
                    ratingEndpoint = "1";

                } else if (allowReviews && allowSessionReviews.equals("1") && (LoginChecker.isLoggedIn(getContext()) || allowAnonym.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewStyler.addChildView(rootView, view);
                    ViewStyler.styleGroup(((ViewGroup) view));

                    startRatingTask("2", sessionId);
                    ratingEndpoint = "2";
                }
            }

            // Speakers
            String query = "SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) + " ORDER BY name";
            // Speakers linked through speaker_session, ordered by name and listed as "first last"
            // joined by ", ".
            final List<DataRow> speakers = DatabaseHelper.queryRaw(query);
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

                // One speaker opens that speaker's profile, using the speakerid from the join.
                // Several open the speaker list for this session, titled after the module "40"
                // launcher. Agenda mode adds isFromAgenda to the intent.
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
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SPEAKER_DETAIL,
                                    Localization.getLocalizedValue(getActivity(), "speaker_title_detail"));
                        } else {
                            String query = "moduletypeid =? AND eventid =?";
                            String[] queryParams = new String[]{"40", CurrentEvent.getInstance().getEventId()};
                            // queryFirst with a where clause and bound parameters; the title comes
                            // from the first matching launcher.
                            String speakerTitle = DatabaseHelper.queryFirst("launchers", query, queryParams).getString("title");
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.getString("eventid"));
                            if (agendaMode) {
                                intent.putExtra("isFromAgenda", true);
                            }
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SPEAKER_LIST, speakerTitle);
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
            // Attendees come from persprog for this session. The cell is shown only for meetings
            // with at least one attendee.
            final List<DataRow> attendees = DatabaseHelper.queryRaw(query);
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

                // Same one-versus-many rule as the speaker cell: a single attendee opens their
                // detail, and several open the attendee list filtered by session and event.
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (attendees.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("id", attendees.get(0).getString("id"));
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ATTENDEE_DETAIL,
                                    Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.getString("eventid"));

                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ATTENDEES,
                                    Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
                        }
                    }
                };
                // Agenda mode adds the cell whenever the checks above pass; the plain layout skips
                // it when opened from an agenda meeting.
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
                // Opens the session's url in the app's website screen, titled with the session
                // name, and logs the action with the url as extra.
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("url", session.getString("url"));
                        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.WEBSITE, session.getString("name"));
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

            // Meetings store their place in location and sessions in locationname. When
            // locationname is null, the plain layout falls back to location; agenda mode does not.
            String locationKey = session.getString((session.getString("meeting", "0").equals("1")) ? "location" : "locationname");
            if (locationKey == null && !agendaMode) {
                locationKey = session.getString("location");
            }
            if (locationKey != null) {
                final Cell locationCell;
                final String locationTitle = locationKey;
                OnClickListener listener = null;
                // A floor plan link is added only when xpos parses to a non-zero float, so "0" or
                // "0.0" gives a cell with no click listener. A non-numeric xpos throws
                // NumberFormatException.
                if (session.hasValue("xpos") && Float.parseFloat(session.getString("xpos")) != 0) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("eventid", session.getString("eventid"));
                            intent.putExtra("mapid", session.getString("mapid"));
                            intent.putExtra("sessionid", session.getString("id"));

                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.FLOOR_PLAN, locationTitle);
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
                // The notes cell appears when notes are enabled for sessions. Its title is the
                // notes launcher's title for the event.
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("type", "sessions");
                        intent.putExtra("typeid", sessionId);
                        intent.putExtra("eventid", session.getString("eventid"));

                        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTES, session.getString("name", ""));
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

            // The toggle gets the agenda key in agenda mode and the saved-item key otherwise; both
            // keys come from confbagKey.
            if (session.getString("allowAddToConfbag", "0").equals("1") || agendaMode) {
                agendaAdapter = new ConfbagToggle(this, rootView, ConfbagToggle.ItemType.session, session.getString("id"), session.getString("eventid"), null);
                if (agendaMode)
                    agendaAdapter.setAgendaKey(confbagKey);
                else
                    agendaAdapter.setConfbagKey(confbagKey);
            }

            // maximumcapacity must be numeric text, and a missing value counts as 0. With 0 in the
            // plain layout, the program manager's button is shown.
            int maximumcapacity = Integer.parseInt(session.getString("maximumcapacity", "0"));
            if (maximumcapacity == 0 && !agendaMode) {
                programManager.showButton();
            }

            // The favourite button is an overlay button in agenda mode and a regular button
            // otherwise.
            FavoriteButtonController favController = new FavoriteButtonController(this, session, LauncherHelper.sessions);
            if (agendaMode) {
                favController.attachOverlayButton(rootView);
            } else {
                favController.attachButton(rootView);
            }

            if (session.getString("meeting", "0").equals("0")) {
                // countRows and queryFirst take a where fragment ending in a column name, plus a
                // value for that column. This one matches launchers of module "61" for the row's
                // event, with the eventid pasted in quotes.
                if (DatabaseHelper.countRows("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "61") > 0) {
                    if (session.hasValue("allowQandA") && session.getString("allowQandA").equals("1")) {
                        final DataRow questionLauncher = DatabaseHelper.queryFirst("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "61");
                        OnClickListener listener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A native display opens the query launcher with a
                                // speakers-for-this-session query. Otherwise the launcher's mobile
                                // url is opened with datasource parameters for this session
                                // appended.
                                if (questionLauncher.getString("displaytype", "").equals("native")) {
                                    Intent intent = new Intent();
                                    String format = "SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s";
                                    String query = String.format(format, sqlLiteral(sessionId));
                                    intent.putExtra("launcherid", questionLauncher.getString("id"));
                                    intent.putExtra("query", query);
                                    FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.QUERY_LAUNCHER, questionLauncher.getString("title"));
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
                if (DatabaseHelper.countRows("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "102") > 0) {
                    // Module "102" uses setupQuestionAction, which chooses between asking and
                    // reading questions based on the user's role.
                    setupQuestionAction(agendaMode);
                }
            }

            if (session.getString("meeting", "0").equals("0")) {
                // Rating cell for module "60", added only when the row allows session ratings.
                // Native launchers get a query selecting this session's name; others get the
                // mobile url with rateobject parameters for this session appended.
                if (DatabaseHelper.countRows("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "60") > 0) {
                    if (session.hasValue("allowSessionRating") && session.getString("allowSessionRating").equals("1")) {
                        final DataRow ratingLauncher = DatabaseHelper.queryFirst("launchers", "eventid == '" + session.getString("eventid") + "' AND moduletypeid", "60");
                        OnClickListener listener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ratingLauncher.getString("displaytype", "").equals("native")) {
                                    String query = String.format("SELECT name FROM sessions WHERE id == %1$s", sqlLiteral(sessionId));
                                    Intent intent = new Intent();
                                    intent.putExtra("launcherid", ratingLauncher.getString("id"));
                                    intent.putExtra("query", query);
                                    FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.QUERY_LAUNCHER, ratingLauncher.getString("title"));
                                } else {
                                    DatabaseHelper.queryAll("app");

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

            // A build resource flag controls the calendar cell. For meetings, the attendee names
            // go into the event text one per line. The location used is whatever locationKey held
            // when the view was built.
            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {
                final String locationName = locationKey;
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

            // One attachment cell per saved-item row linked to this session, labelled with the
            // normalised document link.
            List<DataRow> confbag = DatabaseHelper.queryAll("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final DataRow confbagItem : confbag) {
                String url = confbagItem.getString("documentlink");
                url = IntentUtils.normalizeUrl(url);
                final String formatted = url;

                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening requires both storage permissions. Without them, the link is
                        // queued under request code 80, the same code used for the permission
                        // request.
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
                SelfServiceCheckin.addCheckinCell((ViewGroup) rootView.findViewById(R.id.container), session.getString("eventid"), sessionId, getActivity(), true, false, true);


            // Common actions
            ViewStyler.addCommonActions(this, "session", sessionId, rootView, agendaMode);

            // ActionBarHelper adds the session actions, keyed on the row's id.
            ActionBarHelper.addActions(SessionDetailFragment.this, rootView, "session", session.getString("id"));

            StringBuilder qry = new StringBuilder();
            // The OR terms are appended after the join, so they extend the WHERE clause. The join
            // keeps only active, undeleted forms, and GROUP BY keeps one row per destination form
            // even when several origins link to it. Every id goes through sqlLiteral.
            qry.append("select linkedobject.* from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = " + sqlLiteral(session.getString("id")));

            if (session.hasValue("sessiongroupid"))
                qry.append(" OR linkedobject.originitemid = " + sqlLiteral(session.getString("sessiongroupid")));

            qry.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = " + sqlLiteral(session.getString("id")) + ")");

            qry.append(" group by linkedobject.destinationitemid");

            // Forms linked to this session, its session group or its tracks
            List<DataRow> forms = DatabaseHelper.queryRaw(qry.toString());
            if (forms != null && !forms.isEmpty()) {
                ActionBarHelper.addActions(SessionDetailFragment.this, rootView, forms, agendaMode);

            }

            // Agenda header image. In agenda mode imageUrls is still empty at this point, so the
            // gallery receives only this url, sent as a comma-terminated string such as "url1,".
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

            // Without an image, the agenda layout pushes the details down with margins, adds
            // margins around the star container and shows a navbar-coloured empty view where the
            // image would be. The cast requires addToAgendaContainer to sit in a
            // CoordinatorLayout.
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

            // Only the header and an empty container are created here, and onResume fills the
            // container. A session without children gets no container.
            List<DataRow> subSessions = DatabaseHelper.queryAllOrdered("sessions", "meeting == '0' AND parentid", sessionId, "starttime, name COLLATE NOCASE");
            if (subSessions.size() > 0) {
                ViewStyler.addSectionHeader(Localization.getLocalizedValue(getActivity(), "session_header_subsessions"), rootView);
                this.container = ViewStyler.createContainer(rootView);
            }

            // The logged-in attendee still owes a response to this invitation, so accept and
            // decline are shown. onResume repeats this check.
            boolean result = DatabaseHelper.queryFirst("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
                    LoginChecker.getAttendeeArgs(getActivity())).hasValue("sessionid");
            if (result) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }

        } else if (!LauncherHelper.hasLauncherForEvent(LauncherHelper.activityFeed, session.getString("eventid"))) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        View v;

        // With an activity feed for the event and a non-meeting row, the feed view becomes the
        // fragment's view and receives rootView at construction. A feed kept from an earlier view
        // is first detached from its old parent, because a view cannot be added to a second
        // parent.
        if (LauncherHelper.hasLauncherForEvent(LauncherHelper.activityFeed, session.getString("eventid")) && session.getString("meeting", "0").equals("0")) {
            ViewStyler.addSectionHeader(LauncherHelper.getLauncherTitle(LauncherHelper.activityFeed, session.getString("eventid")), rootView);

            if (activityFeedView == null) {
                activityFeedView = new ActivityFeedView(getActivity(), session.getString("eventid"), session.getString("id"), null, rootView);
            } else {
                ((ViewGroup) activityFeedView.getParent()).removeView(activityFeedView);
            }
            v = activityFeedView;
        } else {
            ScrollView scrollView = new ScrollView(getActivity());
            // When rootView survives from an earlier call, it was detached from its old parent in
            // the branch above, so it can be added to the new ScrollView.
            scrollView.addView(rootView);
            v = scrollView;

            if (agendaMode) {
                scrollView.setFillViewport(true);
                // Agenda mode records the session id through AgendaRequestHandler.addRecentAgenda
                // and stretches the content to the viewport height.
                AgendaRequestHandler.addRecentAgenda(session.getString("id"));

            } else {
                if (fromAgendaMeeting) {
                }
            }
        }
        return v;
    }

    /**
     * Quotes a value for SQL through DatabaseUtils.sqlEscapeString, so a'b becomes 'a''b'.
     * String.valueOf turns null into the text null, so a null id becomes the literal 'null', not
     * SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


    /**
     * Reads the arguments before any view exists. hasLauncher counts launchers of module "105" for
     * the current event. isFromAgenda, isFromAgendaMeeting, myagenda and isChildAgenda are copied
     * only when present, so absent keys keep the field defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int size = DatabaseHelper.countRows(
                "launchers",
                "eventid == '" + CurrentEvent.getInstance().getEventId()
                        + "' AND moduletypeid", "105");
        if (size > 0) {
            hasLauncher = true;
        }

        Bundle args = getArguments();

        if (args.containsKey("isFromAgenda")) {
            agendaMode = args.getBoolean("isFromAgenda");
        }
        if (args.containsKey("isFromAgendaMeeting")) {
            fromAgendaMeeting = args.getBoolean("isFromAgendaMeeting");
        }

        if(args!= null){
            if(args.containsKey("myagenda")){
                String myagenda = getArguments().getString("myagenda");
                // Only "1" or "0", in either case, change isMyAgenda.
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


        // Without this call, onCreateOptionsMenu would not run and the share item would not be
        // added.
        setHasOptionsMenu(true);

    }

 /**
  * Shows rr, hides rs and rebuilds ll so it holds the "registration required" label.
  * Its text and background take cellSize, the title font colour.
  */
 private void setRegistrationRequired(TextView rr, TextView rs, LinearLayout ll) {
  // Shows register and hides unregister. Clearing the container first means it ends up holding
  // only the registration-required label added below.
  rr.setVisibility(View.VISIBLE);
        rs.setVisibility(View.GONE);
        ll.removeAllViews();
        TextView tv = (TextView) ll.getChildAt(0);
        if (tv == null) {
            ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"),
                    cellSize, cellSize, true));
        } else {
            if (Localization.getLocalizedValue(getActivity(), "session_label_registered").equalsIgnoreCase(tv.getText().toString())) {
                tv.setText(Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"));
            } else if (!Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired").equalsIgnoreCase(tv.getText().toString())) {
                ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"),
                        cellSize, cellSize, true));
            }
        }

    }

    /**
     * The reverse of setRegistrationRequired: it hides register, shows unregister and rebuilds the
     * labels. With showfull the container becomes full then registered; without it, just
     * registered. After clearing, the first child is either the new full label or nothing, so the
     * registered label is always appended after it.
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
                    cellSize, cellSize, true));
        } else {
            if (tv.getText().toString().equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_registrationrequired"))) {
                tv.setText(Localization.getLocalizedValue(getActivity(), "session_label_registered"));
            } else if (!tv.getText().toString().equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_registered"))) {
                ll.addView(new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_registered"),
                        cellSize, cellSize, true));
            }
        }
    }


	/**
	 * Reloads the polls for this session. An empty result keeps the adapter's current list, and
	 * without an adapter nothing happens.
	 */
	public void refreshPolls() {

        if(pollAdapter == null) return;
        polls = loadPolls();
        if(polls.size() > 0){
            pollAdapter.replacePolls(polls);
        }

	}


    /**
     * Appends a divider and a horizontal poll carousel to rootView. The adapter, snapping and
     * scroll listener are attached only when polls exist; otherwise the list stays empty and
     * pollAdapter stays null.
     */
    private void setupPollList() {

        recyclerView = new RecyclerView(getActivity());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        recyclerView.setLayoutParams(params);
        // The params object is already set on the view, so changing its margins afterwards still
        // takes effect at the next layout.
        params.setMargins(0 , 0 , 0 ,12);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayout.HORIZONTAL, false);
        // Auto-measure lets the horizontal list size itself to its items inside wrap_content
        // parents.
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
            // PagerSnapHelper settles on one poll per swipe.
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
                    // Each scroll step rebinds every poll through notifyDataSetChanged.
                    pollAdapter.notifyDataSetChanged();

                }
            });


            recyclerView.setAdapter(pollAdapter);


        }
    }

    private List<PollObject> loadPolls() {

        // Reads votingpolls for this session and the current event, with both ids pasted into the
        // SQL unquoted. PollObject.fromCursor turns the rows into objects, and the cursor is
        // closed before returning.
        final Cursor cursor = DatabaseHelper.getDatabase().rawQuery(
                "SELECT * FROM votingpolls WHERE sessionid = " + sessionId +
                        " and " + "votingpolls.eventid == " + CurrentEvent.getInstance().getEventId(),
                null);

        List<PollObject> list = new ArrayList<PollObject>();
        PollObject poll = new PollObject();
        list = poll.fromCursor(cursor);
        cursor.close();
        return list;
    }

    /**
     * Adds one question action when the row allows Q&A. An attendee, or a speaker not listed for
     * this session, gets the module "102" launcher entry unless questionsettings.displayquestions
     * is "1". Every other role, and attendees with display on, get the questions-list entry
     * carrying the session name. agendaMode only picks the icon and the add method.
     */
    private void setupQuestionAction(boolean agendaMode) {
        boolean value = false;
        if (session.hasValue("allowQandA") && session.getValue("allowQandA").equals("1")) {
            DataRow usr = LoginChecker.getLoggedInUser(getActivity());
            DataRow reg = null;
            // The role comes from the registrant row of the logged-in user, and a blank reg_roles
            // counts as the attendee role.
            reg = DatabaseHelper.queryFirst("registrant", "id", usr.getValue("id"));
            defaultValue = reg.getValueOrDefault("reg_roles", "");

            // Only the first of the registrant's roles is taken into account
            if(TextHelper.isBlank(defaultValue)){
                defaultValue  = StringKeys.AskQuestionStrings.attendeeRole;
            }else{
                String[] split = defaultValue.split(",");
                if(split != null ){
                    defaultValue = split[0];
                }

            }
            // A speaker who does not speak in this session is treated as an attendee
            if(defaultValue.equalsIgnoreCase(StringKeys.AskQuestionStrings.speakerRole)){
                          // Speaker check: the registrant must be linked as a speaker of this
                          // session. Both ids are pasted into the SQL unquoted.
                          String registrantId = LoginChecker.getRegistrantId(getActivity());
                        String q = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = "+session.getValue("id")+" AND speakers.registrantid= "+registrantId;
                        List<DataRow> dataRows = DatabaseHelper.queryRaw(q);
                        if(dataRows == null || dataRows.isEmpty()){
                            defaultValue = StringKeys.AskQuestionStrings.attendeeRole;
                        }
            }

           if(StringKeys.AskQuestionStrings.attendeeRole.equals(defaultValue)){


            DataRow settings = DatabaseHelper.queryFirst("questionsettings", "eventid", session.getValue("eventid"));

            if (settings.hasValue("displayquestions")) {
                if (settings.getValue("displayquestions").equalsIgnoreCase("1")) {
                    displayQuestions = true;
                } else {
                    displayQuestions = false;
                }
            }


           }else{
               value = true;
           }

            if(displayQuestions != true && value == false )
            {


                    // The first module "102" launcher in the table, found without an event filter,
                    // supplies the entry's title.
                    DataRow launcher = DatabaseHelper.queryFirst("launchers", "moduletypeid", "102");
                    View.OnClickListener layout = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent goToNextActivity = new Intent();
                            goToNextActivity.putExtra("sessionid", sessionId);
                            goToNextActivity.putExtra("eventid", session.getValue("eventid"));
                            FormNavigator.navigateToClassName(getActivity(), goToNextActivity, FormNavigator.questionLauncherScreen, session.getValue("name"));
                        }
                    };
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
                        FormNavigator.navigateToClassName(getActivity(), goToNextActivity, FormNavigator.questionScreen,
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

    /**
     * Reloads the row before building the menu: from the agenda query in agenda mode, from the
     * sessions table otherwise. A share item is added when social sharing is enabled for the
     * sessions module of the row's event.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (agendaMode) {
            if (!TextHelper.isBlank(sessionId) && !TextHelper.isBlank(agendaId)) {
                List<DataRow> rows = DatabaseHelper.queryRaw(agendaId);
                if (rows.size() > 0) {
                    session = rows.get(0);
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
            session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
        }
        if (LauncherHelper.isSocialShareEnabled(LauncherHelper.moduleTypeIds.get(LauncherHelper.sessions), session.get("eventid"))) {
            MenuItem shareItem = menu.add(0, SHARE, 0, Localization.getLocalizedValue(getActivity(), "session_action_share"));
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareItem.setIcon(ViewStyler.getTintedDrawable(getActivity(),
                    R.drawable.icon_share,
                    ThemeColors.getColor("navigationColor")));
        }
    }

    /**
     * SHARE runs share(). Item id 5344 opens the target screen with the type, typeid and eventid
     * extras also used for notes. super is called for every item, so the base class supplies the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SHARE:
                share();
                break;
            case 5344:
                Intent intent = new Intent();
                intent.putExtra("type", "sessions");
                intent.putExtra("typeid", sessionId);
                intent.putExtra("eventid", session.get("eventid"));
                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.targetActivity, "");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the session name as text through ShareUtils with a localised chooser title, then logs
     * the share against the session id.
     */
    public void share() {
        String subject = session.get("name");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(getActivity()));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
        ShareUtils.shareText(getActivity(), subject, null,Localization.getLocalizedValue(getActivity(), "session_action_share"));
        AnalyticsTracker.instance.trackAction("share", "session", session.getOrDefault("id", ""));
    }

    /**
     * Builds a plain-layout sub-session cell: name, time range, speaker names (hidden when empty),
     * registration labels and a tap that opens the sub-session's detail. Each call runs its own
     * speaker query and, when registration applies, a persprog count.
     */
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
        // The id is wrapped in single quotes without escaping.
        String querySpeakers = "SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
                "WHERE speaker_session.sessionid == '" + row.get("id") + "' " +
                "ORDER BY name;";
        final List<DataRow> itemRows = DatabaseHelper.queryRaw(querySpeakers);
        if (itemRows.size() > 0) {
            int size = itemRows.size();
            for (int j = 0; j < size; j++) {
                speakerNames += TextHelper.joinWords(itemRows.get(j).get("firstname"), itemRows.get(j).get("name"));
                if (j != size - 1) speakerNames += ", ";
            }
        }

        if (speakerNames.equals("")) speakerNames = "";
        // Times such as "14h00" become "14:00" before formatting as HH:mm, giving a period like
        // "14:00 - 15:30".
        String sTime = row.getOrDefault("starttime", "").replace("h", ":");
        String eTime = row.getOrDefault("endtime", "").replace("h", ":");

        sTime = TimeFormatter.format(getActivity(), sTime, "HH:mm");
        eTime = TimeFormatter.format(getActivity(), eTime, "HH:mm");
        String period = sTime + " - " + eTime;

        text1.setText(row.get("name"));
        text2.setText(period);
        text3.setText(speakerNames);
        text3.setVisibility(speakerNames.length() == 0 ? View.GONE : View.VISIBLE);
        // Registration state labels are only shown when launcher type "43" is present
        if (EventLaunchHelper.hasLauncherOfType(CurrentEvent.getInstance().getEventId(),"43")){
            String registrationReq = row.getOrDefault("registrationrequired", "");
            boolean isRegistrationReq = registrationReq.equals("1");
            LinearLayout tagContainer = (LinearLayout) cellView.findViewById(R.id.tag_container);
            Context context = getContext();
            String registeredString = Localization.getLocalizedValue(context, "session_label_registered");
            int registeredColor = Color.rgb(46, 204, 113);
            String closedString = Localization.getLocalizedValue(context, "session_label_closed");
            int closedColor = Color.rgb(231, 76, 60);
            String fullString = Localization.getLocalizedValue(context, "session_label_full");
            int fullColor = Color.rgb(231, 76, 60);
            String reqString = Localization.getLocalizedValue(context, "session_label_registrationrequired");
            int reqColor = Color.rgb(243, 156, 18);
            // A registration-required row can show several labels at once, in white text on fixed
            // colours. Full, closed and registered each add one label, and registration required
            // is added only when none of them applies. isclosed and isfull must be non-null here,
            // since equals is called on them directly.
            if (isRegistrationReq) {
                tagContainer.setVisibility(View.VISIBLE);
                String id = row.getOrDefault("id", "");
                boolean registered = DatabaseHelper.countRows("persprog", "sessionid", id) > 0 ? true: false;
                boolean isClosed = row.get("isclosed").equals("1");
                boolean isFull = row.get("isfull").equals("1");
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
                if(!isFull && !isClosed && !registered){
                    LabelView labelView = new LabelView(context, reqString, Color.WHITE, reqColor);
                    tagContainer.addView(labelView);
                }
            }else {
                // A parent session is marked when any of its child sessions requires registration
                int count = DatabaseHelper.countRows("sessions", "registrationrequired = 1 AND parentid", row.getOrDefault("id", ""));
                if (count > 0) {
                    tagContainer.setVisibility(View.VISIBLE);
                    LabelView labelView = new LabelView(context, reqString, Color.WHITE, reqColor);
                    tagContainer.addView(labelView);
                }
            }
        }

        cellView.setBackgroundDrawable(ViewStyler.getCellBackground());
        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                // Tapping opens the detail target with only the id, so the new screen starts
                // without agenda arguments.
                intent.putExtra("id", row.get("id"));
                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.detailTarget, Localization.getLocalizedValue(getActivity(), "session_title_detail"));
            }
        });
        // premium is the joined premium.tableId. When it is present, its colour replaces the cell
        // background drawable set above.
        if (row.get("premium") != null) {
            int premiumBgColor = ThemeColors.getColor("premiumCellBgColor");
            cellView.setBackgroundColor(premiumBgColor);
        }
        return cellView;
    }

    /**
     * Refreshes what can change while the screen is away: attendee statuses, invitation buttons,
     * the feed, the sub-session list, the saved-item toggle and, when online with polls enabled,
     * the voting data.
     */
    @Override
    public void onResume() {
        super.onResume();
        showAttendees();

        // Same awaiting-response check as in onCreateView, matched here against the attendee id.
        // It also sets the localised button texts, and hides the buttons once the invitation is
        // answered.
        DataRow awaitingAttendingSession = DatabaseHelper.queryFirst("persprog",
                "meetingstatus == 'awaiting response' AND sessionid == '" + sessionId + "' AND attendeeid",
                LoginChecker.getAttendeeId(getActivity()));

        boolean awaitingAttending = awaitingAttendingSession.hasValue("sessionid");

        if (awaitingAttending) {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView accept = (TextView) rootView.findViewById(R.id.accept);
            Localization.applyText(accept, "inbox_action_accept");
            accept.setOnClickListener(this);
            TextView decline = (TextView) rootView.findViewById(R.id.decline);
            Localization.applyText(decline, "inbox_action_decline");
            decline.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }

        if (activityFeedView != null) {
            activityFeedView.startLoading();
        }

        List<DataRow> rows = new ArrayList<>();
        // Agenda rows come from the agenda query, reshaped to the children of this session and
        // sorted by date, time and name.
        String query = AgendaRequestHandler.buildSessionsQuery() +

                "  ORDER BY sessions.startdate ASC,  sessions.starttime, " +
                "sessions.name COLLATE NOCASE";
        // Limit the agenda query to the children of this session
        if (query.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
            query = query.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid='" + sessionId + "'");
        }

        if (agendaMode) {
            rows = DatabaseHelper.queryRaw(query);
        } else {
            // Plain rows come from the sessions table, non-meetings only, with the premium marker
            // joined in, sorted by start time and name.
            query = "Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON " +
                    "premium.tableId == sessions.id AND premium.tablename == 'session' " +
                    " where meeting == '0'  AND sessions.parentid='" + sessionId +
                    "' ORDER BY  starttime, name COLLATE NOCASE";
            rows = DatabaseHelper.queryRaw(query);
        }
        // The container is null when the session had no sub-sessions at build time, so nothing is
        // drawn. Otherwise it is cleared first so repeated resumes do not stack duplicate cells.
        if (container != null) {
            container.removeAllViews();
            for (DataRow row : rows) {
                if (!agendaMode) {
                    container.addView(buildSessionCell(row));
                } else {
                    // Agenda sub-sessions reuse the agenda list row layout with the timeline side
                    // line hidden, and bindCell fills them.
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.agenda_recycle_view, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(layoutParams);
                    View sideLine = view.findViewById(R.id.side_line);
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

        // VotingLoaderCallbacks receives this fragment and starts loading; nothing is loaded when
        // offline.
        if(hasLauncher){
            if(AppUtils.isOnline(getActivity())){
                VotingLoaderCallbacks callbacks = new VotingLoaderCallbacks(this);
                callbacks.startLoading();
            }
        }
    }

    /**
     * Binds a session or meeting row to its cell: texts, colours, location, speakers,
     * star icon, registration label and track colour markers.
     */
    private void bindCell(final SessionViewHolder holder, final DataRow row) {
        // Colours follow three cases. Premium rows with an extra line use the premium text colour
        // and the icon variants ending in 1. Premium rows without one use the theme text colour
        // and the unsuffixed icons. Plain rows get a white background, the theme text colour and
        // the icons ending in 2.
        String title = row.get("name");
        holder.nameView.setText(title);
        holder.sessionLayout.setAlpha(1.0f);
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
        // Same-day rows show "HH:mm - HH:mm". Multi-day rows put each side's date before its time;
        // the dates are parsed with the 12-hour hh pattern and passed on as null when parsing
        // fails.
        if(AgendaRequestHandler.formatDate(row.get("startdate"), "yyyy-MM-dd").equalsIgnoreCase(AgendaRequestHandler.formatDate(row.get("enddate"), "yyyy-MM-dd"))) {
            startTime = AgendaRequestHandler.formatHourForDisplay(row.get("starttime"));
            endTime = AgendaRequestHandler.formatHourForDisplay(row.get("endtime"));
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
        // take "location", and the location line is hidden when it has no value.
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

        // speakernames is a column of the agenda query; without it, the speaker row is hidden.
        if(row.get("speakernames")!=null){
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(row.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }
        //If the row has a meeting status, hide the star image
        if (row.get("meetingstatus") == null) {
            // Non-meeting rows need a non-null ismyagenda here. A row in the agenda gets a filled
            // star, in the premium colour on premium rows and in the action colour otherwise; any
            // other row gets the empty dark grey star.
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

        if (row.get("meetingstatus") == null) {

            if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }

            final boolean inMyAgenda = row.get("ismyagenda").equalsIgnoreCase("1");
            {
                // A registration-required row shows exactly one label, chosen in the order full,
                // closed, registered (in the agenda), registration required, and its star is
                // hidden because the label takes its place. A read-only agenda hides the labels
                // instead.
                if (row.get("registrationrequired").equalsIgnoreCase("1")) {
                    if (!AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                        holder.tagContainer.setVisibility(View.VISIBLE);
                        boolean isFull = row.get("isfull").equalsIgnoreCase("1");
                        boolean isClosed = row.get("isclosed").equalsIgnoreCase("1");

                        // Cleared before adding because the same holder is bound again after a
                        // star tap.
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
        // Meeting rows open the detail with isFromAgendaMeeting. Session rows open it with
        // isFromAgenda, isChildAgenda and the row's ismyagenda as myagenda, which are the
        // arguments onCreate reads.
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

            final boolean inMyAgenda = row.get("ismyagenda").equalsIgnoreCase("1");

            // A star tap on a sub-session follows the same choices as toggleAgenda, but it changes
            // the row's ismyagenda in memory and rebinds this cell itself.
            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View vw) {

                    String date = row.get("date");
                    String start = row.get("starttime");
                    String end = row.get("endtime");
                    // starttime and endtime must contain ":" or "h". For example "9:30" becomes
                    // "9h30" and splits into ["9", "30"]; the part after the separator goes to
                    // convertTo24h together with the whole string. A time without a separator
                    // makes index 1 throw.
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
                    // Device-stored agenda: a read-only agenda only shows a notice. To add, the
                    // row goes straight in when isParallelSessionsBlocked is true or nothing
                    // overlaps, with a notice first if something does overlap; a full session only
                    // gets the full notice. With parallel sessions allowed and an overlap, a
                    // dialog offers to replace the overlapping rows. Removal asks through
                    // showAgendaConfirmList.
                    if (AgendaSettings.getInstance().isStoreLocally()) {
                        if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                            Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else {
                            if (!inMyAgenda) {
                                if (AgendaSettings.getInstance().isParallelSessionsBlocked() || !AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                    if (isFull) {
                                        Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "session_label_full"), Snackbar.LENGTH_LONG).show();
                                    } else {
                                        if (AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                            Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session"), Snackbar.LENGTH_LONG).show();
                                        }
                                        row.values.put("ismyagenda", "1");
                                        addAgendaLocally(row, false);
                                        bindCell(holder, row);
                                    }
                                } else {
                                    List<DataRow> rows = AgendaSettings.getInstance().findSessions(finalDate, finalStart, finalEnd);
                                    showAgendaConfirmDialog(rows,true, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session_delete_prev"), row);
                                }
                            } else {
                                List<DataRow> rows = new ArrayList<>();
                                rows.add(row);
                                showAgendaConfirmList(rows,true, Localization.getLocalizedValue(getActivity(), "agenda_remove_alert_message"));
                                row.values.put("ismyagenda", "0");
                                bindCell(holder, row);
                            }
                        }
                    } else {
                        // Server-stored agenda: offline shows the no-connection notice, and a user
                        // without an id is sent to login. The add, overlap and remove choices
                        // mirror the device branch, except that adding goes through
                        // loadAgendaForSession and the overlap test comes first, so a full session
                        // can still reach the replace dialog.
                        if (AppUtils.isOnline(getActivity())) {
                            if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
                                Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            } else {
                                if (LoginChecker.getLoggedInUser((Context) getActivity()) == null || LoginChecker.getLoggedInUser((Context) getActivity()).get("id") == null) {
                                    openLogin();
                                } else {
                                    if (!inMyAgenda) {
                                        if (!AgendaSettings.getInstance().isParallelSessionsBlocked() && AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                            List<DataRow> rows = AgendaSettings.getInstance().findSessions(finalDate, finalStart, finalEnd);
                                            showAgendaConfirmDialog(rows,false, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session_delete_prev"), row);
                                        } else {
                                            if (isFull) {
                                                Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "session_label_full"), Snackbar.LENGTH_LONG).show();
                                            } else {
                                                if (AgendaSettings.getInstance().hasSession(finalDate, finalStart, finalEnd)) {
                                                    Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), "persprog_alert_message_already_scheduled_session"), Snackbar.LENGTH_LONG).show();
                                                }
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
                            Snackbar.make(vw, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        // measure(0, 0) passes UNSPECIFIED specs, which gives the panel's natural height for the
        // timeline sizing below.
        holder.sessionLayout.measure(0, 0);
        final int panelHeight = holder.sessionLayout.getMeasuredHeight();

        // trackscolor is a comma list of colour strings. Up to five circles are shown and later
        // entries are dropped. A blank entry falls back to R.color.black; any other entry is
        // trimmed and given to Color.parseColor, which throws IllegalArgumentException on text it
        // cannot read. "#112233, #445566" shows two circles. A null value shows one grey circle,
        // while an empty string splits into one empty entry and goes through the single-entry
        // branch.
        String tracksColorValue = row.get("trackscolor");
        String[] colors = null;

        if(tracksColorValue != null) {
            colors = tracksColorValue.split(",");
        }

        List<String> colorCodes = new LinkedList<>();

        if (colors != null && colors.length > 0) {
            colorCodes = new LinkedList<>(Arrays.asList(colors));
        }

        if (colorCodes.size() > 0) {
            int grey = ContextCompat.getColor(getActivity(), R.color.black);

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

        // Only the first circle's border layer is set to white.
        LayerDrawable ld = (LayerDrawable) holder.trackColor1.getDrawable();

        GradientDrawable circle = (GradientDrawable) ld.findDrawableByLayerId(R.id.track_border_circle);
        circle.setColor(ContextCompat.getColor(getActivity(), R.color.white));

        holder.circleLayout.measure(0, 0);
        int circleHeight = holder.circleLayout.getMeasuredHeight();

        int finalPanelHeight = panelHeight > circleHeight ? panelHeight : circleHeight;

        ViewGroup.LayoutParams sessionLayoutParams = holder.sessionLayout.getLayoutParams();
        sessionLayoutParams.height = finalPanelHeight + 5;

        ViewGroup.LayoutParams sideLineParams = holder.sideLine.getLayoutParams();
        sideLineParams.height = finalPanelHeight + 30;

        holder.sideLine.requestLayout();

        // Meeting rows swap the circles for the meeting icon and size the side line from the icon
        // height instead; the panel keeps the height set above.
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

	/**
	 * Login is started from the activity with request code 0, so its result is delivered to the
	 * activity rather than to this fragment's onActivityResult.
	 */
	private void openLogin() {
		Intent intent = Login.createIntent(getActivity());
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		getActivity().startActivityForResult(intent, 0);
	}

	/**
	 * Builds the meeting attendee cell with one line per attendee. The first character of each "X
	 * " prefix is covered by a status icon: accepted for confirmed, declined for declined and
	 * pending for anything else. Icons are bounded to 48 by 48 pixels. A single attendee opens
	 * their detail, and several open the attendee list.
	 */
	private void showAttendees() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		final List<DataRow> attendees = loadAttendees(sessionId);

		if (session.getOrDefault("meeting", "0").equals("1")) {
			if (attendees.size() > 0) {
				Drawable ic_accept = getContext().getResources().getDrawable(
						R.drawable.meeting_accepted);
				ic_accept.setBounds(0, 0, 48, 48);

				Drawable ic_decline = getContext().getResources().getDrawable(
						R.drawable.meeting_declined);
				ic_decline.setBounds(0, 0, 48, 48);

				Drawable ic_pending = getContext().getResources().getDrawable(
						R.drawable.meeting_pending);
				ic_pending.setBounds(0, 0, 48, 48);

				int size = attendees.size();
				CharSequence meetingLabel = "";

				for (int i = 0; i < size; i++) {
					DataRow currentRow = attendees.get(i);
					SpannableString curstr = new SpannableString("X "
							+ currentRow.get("firstname") + " "
							+ currentRow.get("name"));

					// meetingstatus must be non-null for every attendee, since equals is called on
					// it.
					curstr.setSpan(
							currentRow.get("meetingstatus").equals("confirmed") ? new ImageSpan(
									ic_accept, ImageSpan.ALIGN_BOTTOM)
									: currentRow.get("meetingstatus").equals(
											"declined") ? new ImageSpan(
											ic_decline, ImageSpan.ALIGN_BOTTOM)
											: new ImageSpan(ic_pending,
													ImageSpan.ALIGN_BOTTOM),
							0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					// The first line is used as is; later lines are joined with "\n" through
					// TextUtils.concat, which keeps the icon spans.
					meetingLabel = meetingLabel.equals("") ? curstr : TextUtils
							.concat(meetingLabel, "\n", curstr);
				}
				// The old cell is emptied before the new one is made, because both onResume and a
				// successful meeting response call this method.
				if (cell != null) {
					cell.removeAllViews();
				}
				cell = ViewStyler.makeCell(rootView,
						new SpannableString(meetingLabel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (attendees.size() == 1) {
									Intent i = new Intent();
									i.putExtra("id",
											attendees.get(0).get("id"));
									FormNavigator
											.navigateToClassName(
													getActivity(),
													i,
													FormNavigator.ATTENDEE_DETAIL,
													Localization.getLocalizedValue(
															getActivity(),
															"attendee_title_detail"));
								} else {
									Intent i = new Intent();
									i.putExtra("sessionid", sessionId);
									i.putExtra("eventid",
											session.get("eventid"));
									FormNavigator
											.navigateToClassName(
													getActivity(),
													i,
													FormNavigator.ATTENDEES,
													Localization.getLocalizedValue(
															getActivity(),
															"attendee_title_detail"));
								}

							}
						}, 0, ViewStyler.tintDrawable(getActivity(),
								R.drawable.icon_contact,
								ThemeColors.getColor("actionImageOverlayColor")));
				cell.setBackgroundDrawable(ViewStyler.cellBackground());
				cell.setLayoutParams(params);
			}
		}

	}

	/**
	 * Returns the attendees of the session with their persprog meetingstatus, ordered by first
	 * name then name. A null id is formatted as the text null.
	 */
	private List<DataRow> loadAttendees(String sessionid) {
		// single quotes are doubled so the id cannot break out of the SQL literal
		return DatabaseHelper
				.queryRaw(String
						.format("SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid WHERE persprog.sessionid == '%1$s' ORDER BY firstname, name",
								sessionid == null ? null : sessionid.replace("'", "''")));
	}

	// ***********EVENTS***********
	@Override
	public void onClick(View v) {
		// Accept sends the response straight away, while decline opens the decline screen with the
		// session id and name. The star toggles the agenda, and the three rating views pass their
		// tagged row to sendRating.
		switch (v.getId()) {
		case R.id.accept: {
			updateMeetingStatus(v.getId());
			break;
		}
		case R.id.decline: {
			Intent i = new Intent();
			i.putExtra("id", session.get("id"));
			FormNavigator.navigateToClassName(getActivity(), i,
					FormNavigator.DECLINE_TARGET, session.get("name"));
			break;
		}
		case R.id.iv_agenda: {
			toggleAgenda();
			break;
		}
		case R.id.view_rating:
		case R.id.view_review:
		case R.id.view_review_agenda: {
			// The tag carries the user's rating row that bindRatingSection set on these views.
			DataRow userRating = (DataRow) v.getTag();
			sendRating(userRating);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Adds this session to or removes it from the personal agenda, choosing from isMyAgenda after
	 * reloading the row from the sessions table. The spinner is shown first. Paths that end here
	 * hide it; paths that continue leave that to addAgendaLocally, removeAgendaLocally, the
	 * dialogs or onLoadFinished.
	 */
	private void toggleAgenda() {
		session = DatabaseHelper.queryFirst("sessions", "id",
				sessionId);
		progressBar.setVisibility(View.VISIBLE);

		String date = session.get("date");
		String starttime = session.get("starttime");
		String endtime = session.get("endtime");

		// isfull must be non-null on the sessions row.
		boolean isSessionFull = session.get("isfull")
				.equalsIgnoreCase("1") ? true : false;

		// Device-stored agenda: changes go to the myagenda table and need no network or login.
		if (AgendaSettings.getInstance().isStoreLocally()) {
			if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(
						getActivity(),
						Localization
								.getLocalizedValue(
										getActivity(),
										"agenda_info_msg_not_allow_to_perform_this_action"),
						Toast.LENGTH_LONG).show();
			} else {

				// Without login Session
				if (!isMyAgenda) {
					// already added a session & parallel sessions not blocked
					if (!AgendaSettings.getInstance()
							.isParallelSessionsBlocked()
							&& AgendaSettings.getInstance().hasSession(date,
									starttime, endtime)) {
						// Parallel sessions are allowed and the times overlap, so a dialog asks
						// whether to replace the overlapping sessions with this one.
						showAgendaConfirmDialog(
								AgendaSettings.getInstance().findSessions(date,
										starttime, endtime),
								true,
								Localization
										.getLocalizedValue(
												getActivity(),
												"persprog_alert_message_already_scheduled_session_delete_prev"),
								session);

					} else if (isSessionFull) {
						Toast.makeText(
								getActivity(),
								Localization
										.getLocalizedValue(
												getActivity(),
												"session_label_full"),
								Toast.LENGTH_LONG).show();
						progressBar.setVisibility(View.GONE);
					} else {
						if (AgendaSettings.getInstance().hasSession(date,
								starttime, endtime)) {
							Toast.makeText(
									getActivity(),
									Localization
											.getLocalizedValue(
													getActivity(),
													"persprog_alert_message_already_scheduled_session"),
									Toast.LENGTH_LONG).show();
						}
						// Reached when isParallelSessionsBlocked is true or nothing overlaps; an
						// overlap only raises a notice before the row is added.
						addAgendaLocally(session, false);
					}

				} else {
					List<DataRow> sessions = new ArrayList<DataRow>();
					sessions.add(session);
					showAgendaConfirmList(
							sessions,
							true,
							Localization
									.getLocalizedValue(
											getActivity(),
											"agenda_remove_alert_message"));
				}

			}

		} else {

			// With login Session
			if (AppUtils.isOnline(getActivity())) {
				// Server-stored agenda: it needs a connection and a user with an id. Without a
				// user, login opens and the spinner is hidden.
				if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(
							getActivity(),
							Localization
									.getLocalizedValue(
											getActivity(),
											"agenda_info_msg_not_allow_to_perform_this_action"),
							Toast.LENGTH_LONG).show();

				} else {
					if (LoginChecker.getCurrentUser((Context) getActivity()) == null
							|| LoginChecker.getCurrentUser((Context) getActivity()).get(
									"id") == null) {
						openLogin();
						progressBar.setVisibility(View.GONE);
					} else {

						if (!isMyAgenda) {
							if (!AgendaSettings.getInstance()
									.isParallelSessionsBlocked()
									&& AgendaSettings.getInstance().hasSession(
											date, starttime, endtime)) {

								showAgendaConfirmDialog(
										AgendaSettings.getInstance()
												.findSessions(date, starttime,
														endtime),
										false,
										Localization
												.getLocalizedValue(
														getActivity(),
														"persprog_alert_message_already_scheduled_session_delete_prev"),
										session);
							} else {

								if (isSessionFull) {
									Toast.makeText(
											getActivity(),
											Localization
													.getLocalizedValue(
															getActivity(),
															"session_label_full"),
											Toast.LENGTH_LONG).show();
									progressBar.setVisibility(View.GONE);
								}

								if (AgendaSettings.getInstance().hasSession(
										date, starttime, endtime)) {
									Toast.makeText(
											getActivity(),
											Localization
													.getLocalizedValue(
															getActivity(),
															"persprog_alert_message_already_scheduled_session"),
											Toast.LENGTH_LONG).show();
								}
								// Sends the add request through loader 100020, and onLoadFinished
								// updates the screen.
								loadAgendaForSession(session);

							}
						} else {
							List<DataRow> sessions = new ArrayList<DataRow>();
							sessions.add(session);
							showAgendaConfirmList(
									sessions,
									false,
									Localization
											.getLocalizedValue(
													getActivity(),
													"agenda_remove_alert_message"));
						}
					}
				}
			} else {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(
						getActivity(),
						Localization.getLocalizedValue(getActivity(),
								StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk),
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Inserts or updates a myagenda row keyed by sessionid, storing the device's ANDROID_ID as
	 * registrantid. When the session is the one on screen in agenda mode, the registered labels or
	 * the filled star are shown. Errors are logged, and the spinner is hidden in finally whether
	 * or not the write succeeds.
	 */
	public void addAgendaLocally(Object session, boolean showToast) {
		String android_id = Settings.Secure.getString(getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		DataRow dr = (DataRow) session;
		String sessionid = dr.get("id");
		ContentValues cv = new ContentValues();
		cv.put("sessionid", dr.get("id"));
		cv.put("eventid", CurrentEvent.getInstance().getEventId());
		cv.put("registrantid", android_id);

		try {
			DataRow d = DatabaseHelper.queryFirst("myagenda", "sessionid", sessionid);
			if (d.hasKey("id")) {
				DatabaseHelper.updateRow("myagenda", cv, "sessionid=?", new String[]{sessionid});
			} else {
				DatabaseHelper.insertRow("myagenda", cv);
			}
			// Other session ids, such as a replacement from the overlap dialog, change only the
			// table and not this screen.
			if (agendaMode && sessionid.equalsIgnoreCase(this.sessionId)) {
				if (fifthTrackVisible) {
					setRegistrationStatus(headerView, subtitleView,
							contentLayout, false);
				} else {
					starIcon.setImageDrawable(ViewStyler.tintDrawable(
							getActivity(),
							R.drawable.ic_star_filled,
							ThemeColors.getColor("actionImageOverlayColor")));
				}
				isMyAgenda = true;
			}

		} catch (Exception e) {
			Logger.logTagged("ADD AGENDA LOCALLY",
					"Error while updating dttb MY AGENDA ADD LOCALLY "
							+ e.getMessage());
		} finally {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Deletes the myagenda row for oldsession. When that is this screen's session in agenda mode,
	 * it restores the registration-required labels or the empty star. A non-null newsession is
	 * then added with addAgendaLocally, which lets the overlap dialog swap session A for session B
	 * in one step.
	 */
	public void removeAgendaLocally(Object oldsession, Object newsession) {
		DataRow old = (DataRow) oldsession;
		DataRow replacement = (DataRow) newsession;
		String sessionid = old.get("id");
		ContentValues cv = new ContentValues();
		cv.put("sessionid", old.get("id"));
		cv.put("eventid", CurrentEvent.getInstance().getEventId());

		try {
			DatabaseHelper.deleteWhereEquals("myagenda", "sessionid", sessionid);
		} catch (Exception e) {
			Logger.logTagged("REMOVE AGENDA LOCALLY",
					"Error while updating db MY AGENDA REMOVE LOCALLY "
							+ e.getMessage());
		}

		if (agendaMode && sessionid.equalsIgnoreCase(this.sessionId)) {
			if (fifthTrackVisible) {
				setRegistrationRequired(headerView, subtitleView,
						contentLayout);
			} else {
				starIcon.setImageDrawable(ViewStyler.tintDrawable(
						getActivity(), R.drawable.ic_star_empty,
						Color.parseColor("#d1d1d1")));
			}
			isMyAgenda = false;
		}
		if (replacement != null) {
			replacement.values.put("ismyagenda", "1");
			addAgendaLocally(replacement, true);
		}
		progressBar.setVisibility(View.GONE);
	}

    /**
     * Confirm dialog for replacing overlapping sessions. Yes empties the star, marks each
     * overlapping row as out of the agenda and removes it: locally with the new session as
     * replacement, or through loader 100021 with the new session as root. With two overlapping
     * rows, the local replacement is added twice and the second add updates the row the first one
     * made. No just closes the dialog and hides the spinner.
     */
    private void showAgendaConfirmDialog(final List<DataRow> sessions, final boolean remove, final String message, final DataRow session) {
        final InfoDialog dialog = new InfoDialog(getActivity(), false);
        dialog.setCancelable(false);
        dialog.setBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
        dialog.setTitleText(message);
        dialog.setPositiveText(Localization.getLocalizedValue(getActivity(), "general_alert_button_yes"));
        int positiveBackground = ThemeColors.getColor("buttonBackgroundColor");
        int positiveTextcolor = ThemeColors.getColor("textcolorButtons");
        dialog.setPositiveBackgroundColor(positiveBackground);
        dialog.setPositiveTextColor(positiveTextcolor);
        dialog.setNegativeText(Localization.getLocalizedValue(getActivity(), "general_alert_button_no"));
        dialog.setNegativeBackgroundColor(positiveBackground);
        dialog.setNegativeTextColor(positiveTextcolor);
        dialog.setPositiveListener(new InfoDialog.PositiveClickListener() {
            @Override
            public void onClick(View view) {
                int color2 = Color.parseColor("#d1d1d1");
                Drawable emptyStar = ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, color2);
                starIcon.setImageDrawable(emptyStar);
                for (DataRow sessionRemove : sessions) {
                    sessionRemove.values.put("ismyagenda", "0");
                    if (remove) {
                        removeAgendaLocally(sessionRemove, session);
                    } else {
                        loadAgendaForSessions(sessionRemove, session);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setNegativeListener(new InfoDialog.NegativeClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Confirm dialog for removals. Yes shows the registration-required labels in agenda mode when
     * registration applies, empties the star and removes every listed row, either locally or
     * through loader 100021, without a replacement.
     */
    private void showAgendaConfirmList(final List<DataRow> subSessions, final boolean remove, final String message) {
        final InfoDialog dialog = new InfoDialog(getActivity(), false);
        dialog.setCancelable(false);
        dialog.setBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
        dialog.setTitleText(message);
        dialog.setPositiveText(Localization.getLocalizedValue(getActivity(), "general_alert_button_yes"));
        int positiveBackground = ThemeColors.getColor("buttonBackgroundColor");
        int positiveTextcolor = ThemeColors.getColor("textcolorButtons");
        dialog.setPositiveBackgroundColor(positiveBackground);
        dialog.setPositiveTextColor(positiveTextcolor);
        dialog.setNegativeText(Localization.getLocalizedValue(getActivity(), "general_alert_button_no"));
        dialog.setNegativeBackgroundColor(positiveBackground);
        dialog.setNegativeTextColor(positiveTextcolor);
        dialog.setPositiveListener(new InfoDialog.PositiveClickListener() {
            @Override
            public void onClick(View view) {
                if (agendaMode && fifthTrackVisible) {
                    setRegistrationRequired(headerView, subtitleView, contentLayout);
                }
                int color2 = Color.parseColor("#d1d1d1");
                Drawable emptyStar = ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, color2);
                starIcon.setImageDrawable(emptyStar);
                for (DataRow session : subSessions) {
                    if (remove) {
                        removeAgendaLocally(session, null);
                    } else {
                        loadAgendaForSessions(session, null);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeListener(new InfoDialog.NegativeClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Removal request. Loader 100021 receives the eventid, the removed session's id and, if there
     * is one, the replacement's id as search query. An existing loader is restarted with the new
     * bundle, otherwise a new one is created, and forceLoad starts the work in both cases. The
     * loader manager belongs to the activity, so this id is shared with the activity's other
     * fragments.
     */
    public void loadAgendaForSessions(Object session, Object rootSession) {
        DataRow dataRow = (DataRow) session;
        DataRow rootSessionRow = (DataRow) rootSession;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new ParcelableNameValuePair("eventid", this.session.getValue("eventid")));
        nameValuePairs.add(new ParcelableNameValuePair("sessionid", dataRow.getValue("id")));

        AgendaRequestObject agendas = new AgendaRequestObject(nameValuePairs, false);
        if (rootSessionRow != null) {
            agendas.setSearchQuery(rootSessionRow.getValue("id"));
        }
        AsyncInputOperations input = new AsyncInputOperations(100021, agendas);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", input);

        Loader loader = getActivity().getSupportLoaderManager().getLoader(100021);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100021, bundle, this).forceLoad();

        } else {
            Loader newLoader = getActivity().getSupportLoaderManager().initLoader(100021, bundle, this);
            newLoader.forceLoad();
        }
    }

    /**
     * Add request through loader 100020, following the same pattern as loadAgendaForSessions
     * without a replacement.
     */
    public void loadAgendaForSession(Object session) {
        DataRow dataRow = (DataRow) session;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new ParcelableNameValuePair("eventid", this.session.getValue("eventid")));
        nameValuePairs.add(new ParcelableNameValuePair("sessionid", dataRow.getValue("id")));
        AgendaRequestObject agendas = new AgendaRequestObject(nameValuePairs, false);
        AsyncInputOperations input = new AsyncInputOperations(100020, agendas);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", input);
        Loader loader = getActivity().getSupportLoaderManager().getLoader(100020);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100020, bundle, this).forceLoad();
        } else {
            Loader newLoader = getActivity().getSupportLoaderManager().initLoader(100020, bundle, this);
            newLoader.forceLoad();
        }
    }

    /**
     * Every loader id gets the same loader type with an AgendaRequestHandler, and the bundle
     * decides the request. Null args give a null input.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations input = null;
        if (args != null) {
            input = args.getParcelable("agendaRequestObject");
        }
        return new AsyncOperationLoader<>(getActivity(), new AgendaRequestHandler(getActivity()), input);
    }

    /**
     * Sends accept or decline for this meeting. On success, the local persprog row for this
     * session and attendee takes the new status, the attendee list is rebuilt and the buttons
     * hide. On error, the dialog closes and the message is shown.
     */
    private void updateMeetingStatus(final int actionId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
        progressDialog.setCancelable(false);
        progressDialog.show();

        MeetingRequests.respondToMeeting(getActivity(), new MeetingRequests.MeetingCallback() {
            @Override
            public void onSuccess() {
                String status = actionId == R.id.accept ? "confirmed" : "declined";
                ContentValues updateValues = new ContentValues();
                updateValues.put("meetingstatus", status);
                DatabaseHelper.updateRow("persprog",
                        updateValues, "sessionid = " + DatabaseUtils.sqlEscapeString(String.valueOf(sessionId))
                                + " AND attendeeid = "
                                + DatabaseUtils.sqlEscapeString(String.valueOf(LoginChecker.getAttendeeId(getContext()))));
                showAttendees();
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                new AlertDialog.Builder(getActivity())
                        .setMessage(error)
                        .setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null)
                        .show();

            }
        }, sessionId, actionId == R.id.accept);
    }

    /**
     * Handles the results of the agenda loaders. Every branch of cases 100020 and 100021 ends in
     * break, so neither falls through into case 100032.
     */
    @Override
    public void onLoadFinished(Loader<Object> objectLoader, Object value) {
        switch (objectLoader.getId()) {
            case 100020:
            case 100021:
                final DataRow newSession = (DataRow) value;
                progressBar.setVisibility(View.GONE);

                // A failure carries both message and errormessage. When the message mentions
                // maximum capacity, the session is marked full in the local table, the row is
                // reloaded, only the full label is left and both buttons are hidden. The message
                // is then shown in a toast.
                if (newSession.getString("message") != null && newSession.getString("errormessage") != null) {
                    String message = newSession.getString("message");
                    if (message.contains("maximum capacity")) {
                        ContentValues values = new ContentValues();
                        values.put("isfull", "1");
                        DatabaseHelper.updateRow("sessions", values, "id = '"+sessionId+"' AND eventid = '"+ CurrentEvent.getInstance().getEventId()+"'");
                        session = DatabaseHelper.queryFirst("sessions", "id", sessionId);

                        contentLayout.removeAllViews();
                        LabelView labelView = new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_full"), cellSize, cellSize, true);
                        contentLayout.addView(labelView);
                        headerView.setVisibility(View.GONE);
                        subtitleView.setVisibility(View.GONE);
                    }

                    Toast.makeText(getActivity(), newSession.getString("message"), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // When the result has an id, its ismyagenda (which must be non-null) says
                    // whether that session is now in the agenda.
                    if (newSession.getString("id") != null) {

                        // Only update the registration view and the star when the changed session is the one shown.
                        String isMyAgenda = newSession.getString("ismyagenda");
                        if (isMyAgenda.equalsIgnoreCase("1")) {
                            if (agendaMode && fifthTrackVisible && newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                setRegistrationStatus(headerView, subtitleView, contentLayout, false);
                            }
                            if (newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                starIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, ThemeColors.getColor("actionImageOverlayColor")));
                                SessionDetailFragment.this.isMyAgenda = true;
                            }
                        } else if (isMyAgenda.equalsIgnoreCase("0")) {

                            // A removal frees a seat, so a full session is set back to not full in
                            // the local table and the row is reloaded. isfull must be non-null
                            // here.
                            if (agendaMode && fifthTrackVisible && newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                setRegistrationRequired(headerView, subtitleView, contentLayout);

                                // Also set isfull to '0' to indicate that it isn't full anymore.
                                String isFull = session.getString("isfull");
                                if (isFull.equalsIgnoreCase("1")) {
                                    ContentValues values = new ContentValues();
                                    values.put("isfull", "0");
                                    DatabaseHelper.updateRow("sessions", values, "id = '"+sessionId+"' AND eventid = '"+CurrentEvent.getInstance().getEventId()+"'");
                                    session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
                                }
                            }
                            if (newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                starIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                                SessionDetailFragment.this.isMyAgenda = false;
                            }
                            // Add the pending session, if there is one.
                            if (newSession.getString("sessionIdToAdd") != null && objectLoader.getId() == 100021) {
                                // Only results of loader 100021 are checked for sessionIdToAdd;
                                // that session is then sent as a new add through loader 100020.
                                DataRow newPrivateSession = new DataRow();
                                newPrivateSession.values.put("id", newSession.getString("sessionIdToAdd"));
                                loadAgendaForSession((Object) newPrivateSession);
                            }
                        }

                        // Every result with an id ends in the registration refresh through
                        // loadAgenda.
                        loadAgenda();
                    } else {
                        // A result without an id shows its errormessage, if it has one, as a
                        // snackbar.
                        progressBar.setVisibility(View.GONE);
                        if (newSession.containsKey("errormessage")) {
                            Snackbar.make(rootView, newSession.getString("errormessage"), Snackbar.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
            // Registration refresh: reloads the row and, if it is now full while the first label
            // reads registered, rebuilds the labels as full then registered.
            case 100032:
                session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
                String isFull = session.getString("isfull");
                if (isFull.equalsIgnoreCase("1")) {
                    TextView childAt = (TextView) contentLayout.getChildAt(0);
                    if (childAt != null && childAt.getText() != null) {
                        String text = childAt.getText().toString();
                        if (text.equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_registered"))) {
                            setRegistrationStatus(headerView, subtitleView, contentLayout, true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * No loader result is held, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(final Loader<Object> ObjectLoader) {

    }

    /**
     * Result code 415 with no data finishes the activity with 415 and a link back here, built as
     * "/launcherId:" + confbagKey + "/detailId:" + sessionId, for example
     * "/launcherId:7/detailId:42". With data present, nothing happens here. RESULT_OK whose
     * KEY_TYPE is "2" reloads the rating cell.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 415) { // Finish with a link back to this session.
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.getString("eventid"));
                data.putExtra("linktomodule", "/launcherId:"+confbagKey+"/detailId:"+sessionId);
                getActivity().setResult(415, data);
                getActivity().finish();
            }
        } else if (Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            String type = data.getStringExtra("KEY_TYPE");
            if (TextHelper.isBlank(type) || !"2".equals(type)) {
                return;
            }

            submitRatingIfAllowed(sessionId);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the rating fetch and stops the poll adapter's refresh and timer. The views were
     * already released in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (pollAdapter != null) {
            pollAdapter.stopRefresh();
            pollAdapter.stopTimer();
        }
        pollAdapter = null;
    }

    /**
     * Reloads the rating cell only when the row and the event still allow that kind of rating, and
     * reuses the cell type chosen in onCreateView.
     */
    private void submitRatingIfAllowed(String objectKey) {
        boolean singleQuestion = session.containsKey("allowSessionRating") && session.getString("allowSessionRating").equals("1");
        boolean googleForm = session.containsKey("allowsessionreview") && session.getString("allowsessionreview").equals("1");
        boolean singleRating = singleQuestion && allowSessionRatings.equals("1");
        boolean googleReviews = googleForm && allowSessionReviews.equals("1");
        if (singleRating || googleReviews) {
            startRatingTask(ratingEndpoint, objectKey);
        }
    }

    /**
     * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so an earlier fetch cannot
     * overwrite the newer one. The session id is passed as the task's argument.
     */
    private void startRatingTask(String mLaunchedEndPoint, String mLaunchedObjectKey) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new RatingLoadTask(this, mLaunchedEndPoint);
        loadTask.execute(mLaunchedObjectKey);
    }

    /**
     * Draws the rating cell. Type "1" shows the rating bar with a description and tags view_rating
     * with the fetched row; type "2" shows the review entry, tags it with the row and tints its
     * icon. Both tags reach sendRating through onClick.
     */
    private void bindRatingSection(String type, DataRow average) {
        if ("1".equals(type)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.view_rating).setOnClickListener(this);
            rootView.findViewById(R.id.view_rating).setTag(average);

            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);
            // Layer 2 gets the action colour, layer 1 is cleared with colour 0, and every other
            // layer gets the half-transparent text colour.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            int mLayers = stars.getNumberOfLayers();
            int mTextColor = ThemeColors.getColor("textcolor");
            // Half-transparent text colour: an opaque 0xFF333333 gives "ff333333"; the first two
            // digits are dropped and 7F is put in front, giving #7F333333. This relies on the
            // colour's hex string having eight digits.
            String hexStringLight = "7F"+Integer.toHexString(mTextColor).substring(2);
            int lightText = Color.parseColor("#"+hexStringLight);
            for(int i = 0 ; i < mLayers ;i++ ) {
                if (i == 2) {
                    stars.getDrawable(i).setColorFilter(ThemeColors.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    stars.getDrawable(i).setColorFilter(0, PorterDuff.Mode.SRC_IN);
                } else {
                    stars.getDrawable(i).setColorFilter(lightText, PorterDuff.Mode.SRC_ATOP);
                }
            }

            TextView ratingValue = (TextView) rootView.findViewById(R.id.tv_rating_value);
            ratingValue.setTextColor(mTextColor);

            TextView ratingDescription = (TextView) rootView.findViewById(R.id.tv_rating_description);
            ratingDescription.setTextColor(lightText);

            View imageViewArrow = rootView.findViewById(R.id.image_view_arrow);
            imageViewArrow.setVisibility(View.GONE);

            DataRow ratingsNReviewsSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().getEventId());
            String showAverageRating = ratingsNReviewsSettings.getString("showratings", "1");
            boolean showRatings = showAverageRating.equals("1");
            // No average, or an average of 0, shows "no rating yet", or "you have not rated" when
            // averages are hidden. Otherwise, an own rating shows "you rated" with the count and
            // that rating. A missing deviceid shows "not rated yet" with the count. Any other case
            // shows the count alone, or nothing when averages are hidden.
            String averageRating = "";
            if (average == null) {
                averageRating = "";
            } else {
                averageRating = average.getString("averagerating", "0.0");
            }
            String ownRating = "";
            String deviceId = "";
            String numberofrates = "";
            if (TextHelper.isBlank(averageRating) || "0.0".equals(averageRating) || "0".equals(averageRating)) {
                ratingBar.setRating((float) 0);
                if (showRatings) {
                    ratingDescription.setText(Localization.getLocalizedValue(getContext(), "session_label_no_rating_yet"));
                } else {
                    String localizedValue = Localization.getLocalizedValue(getContext(), "rating_lable_you_not_rated_yet");
                    ratingDescription.setText(localizedValue);
                }
            } else {
                if (average == null) {
                    deviceId = "";
                } else {
                    deviceId = average.getString("deviceid", "");
                }
                if (average == null) {
                    ownRating = "";
                } else {
                    ownRating = average.getString("ownrating", "");
                }
                if (average == null) {
                    numberofrates = "";
                } else {
                    numberofrates = average.getString("numberofrates", "");
                }
                if (!TextHelper.isBlank(ownRating) && !"0.0".equals(ownRating) && !"0".equals(ownRating)) {
                    String localizedValue;
                    if (showRatings) {
                        localizedValue = Localization.getLocalizedValue(getContext(), "session_action_label_rate_you_rated_android");
                        localizedValue = String.format(localizedValue, numberofrates, ownRating);
                    } else {
                        localizedValue = Localization.getLocalizedValue(getContext(), "rating_label_you_rated_android");
                        localizedValue = String.format(localizedValue, ownRating);
                    }
                    ratingDescription.setText(localizedValue);
                } else if (TextHelper.isBlank(deviceId)) {
                    String localizedValue;
                    if (showRatings) {
                        localizedValue = Localization.getLocalizedValue(getContext(), "session_action_label_rate_not_rated_yet_android");
                        localizedValue = String.format(localizedValue, numberofrates);
                    } else {
                        localizedValue = Localization.getLocalizedValue(getContext(), "rating_lable_you_not_rated_yet");
                    }
                    ratingDescription.setText(localizedValue);
                } else if (showRatings) {
                    String localizedValue = Localization.getLocalizedValue(getContext(), "rating_label_ratings_android");
                    localizedValue = String.format(localizedValue, numberofrates);
                    ratingDescription.setText(localizedValue);
                } else {
                    ratingDescription.setText("");
                }

                float aFloat = 0.0f;
                try {
                    aFloat = Float.valueOf(averageRating);
                } catch (NumberFormatException e) {
                    // Keep 0 when the average is not a number.
                }

                // The bar shows the average when averages are shown; otherwise it shows the user's
                // own rating, or 0 when that is not a number.
                if (showRatings) {
                    ratingBar.setRating(aFloat);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(averageRating);
                } else {
                    float ownValue = 0.0f;
                    try {
                        ownValue = Float.parseFloat(ownRating);
                    } catch (NumberFormatException e) {
                        // Not rated yet by this user.
                    }
                    ratingBar.setRating(ownValue);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(ownRating);
                }
            }
        } else if ("2".equals(type)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));
            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

            View viewReview = rootView.findViewById(R.id.view_review_agenda);
            viewReview.setVisibility(View.VISIBLE);
            viewReview.setTag(average);
            viewReview.setOnClickListener(this);

            TextView textView = (TextView) rootView.findViewById(R.id.tv_review_agenda);
            int mTextColor = ThemeColors.getColor("textcolor");
            textView.setTextColor(mTextColor);
            String localizedValue = Localization.getLocalizedValue(getContext(), "rating_cell_label_review");
            textView.setText(localizedValue);

            int mActionColor = ThemeColors.getColor("actionImageOverlayColor");
            Drawable icon = ViewStyler.getTintedDrawable(getContext(), R.drawable.icon_notes_agenda, mActionColor);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_edit_agenda);
            imageView.setImageDrawable(icon);
        }
    }

    /**
     * Opens the rating flow after a tap. Settings are read again, and the local
     * allowSessionRatings and allowSessionReviews shadow the fields, so the stored values decide.
     * A user with no deviceid, no ratingstatus and no non-zero own rating, or with no reviewid on
     * the review cell, gets the rating form. Everyone else gets the results when ratings or
     * reviews are shown, and an already-rated notice otherwise.
     */
    private void sendRating(final DataRow userRating) {
        DataRow row = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().getEventId());

        String showRatings = row.getValue("showratings", "0");
        String allowSessionRatings = row.getValue("allowsessionratings", "0");
        String allowSessionReviews = row.getValue("allowsessionreviews", "0");
        String showReviews = row.getValue("showreviews", "0");
        String anonymous = row.getValue("anonymous", "0");
        String sessionModeration = row.getValue("sessionmoderation", "0");

        String moduleTitle = LauncherHelper.getLauncherTitleByModuleId("106", CurrentEvent.getInstance().getEventId());


        boolean isRatingAllowedForSession = session.getValue("allowSessionRating", "0").equals("1");
        boolean isAllowedSessionReview = session.getValue("allowsessionreview", "0").equals("1");

        boolean isRatingOrReviewAllowed = showReviews.equals("1") || showRatings.equals("1");

        if ("1".equals(ratingEndpoint)) {
            // Nothing rated yet: open the rating form instead of the results
            if (TextHelper.isBlank(userRating == null ? "" : userRating.getValue("deviceid", ""))
                    && TextHelper.isBlank(userRating == null ? "" : userRating.getValue("ratingstatus", ""))
                    && (TextHelper.isBlank(userRating == null ? "" : userRating.getValue("ownrating", "")) || "0.0".equals(userRating == null ? "" : userRating.getValue("ownrating", "")) || "0".equals(userRating == null ? "" : userRating.getValue("ownrating", "")))) {

                (new RatingReviewManager()).openRatingReview(getActivity(), moduleTitle, "2", sessionId, "", session.getString("name"), "", ""
                        , isRatingAllowedForSession && allowSessionRatings.equals("1"), (isAllowedSessionReview && allowSessionReviews.equals("1")), (allowSessionReviews.equals("1") && isAllowedSessionReview && anonymous.equals("1")),
                        (sessionModeration.equals("1")), isRatingOrReviewAllowed, showReviews.equals("1"), showRatings.equals("1")
                );
                return;
            }
        } else if ("2".equals(ratingEndpoint) && (userRating == null || !userRating.has("reviewid"))) {
            (new RatingReviewManager()).openRatingReview(getActivity(), moduleTitle, "2", sessionId, "", session.getString("name"), "", ""
                    , isRatingAllowedForSession && allowSessionRatings.equals("1"), (isAllowedSessionReview && allowSessionReviews.equals("1")), (allowSessionReviews.equals("1") && isAllowedSessionReview && anonymous.equals("1")),
                    sessionModeration.equals("1"), isRatingOrReviewAllowed, showReviews.equals("1"), showRatings.equals("1")
            );
            return;
        }
        if (isRatingOrReviewAllowed) {

            (new RatingReviewManager()).openRatingResults(getActivity(), "2", sessionId, session.getString("name")
                    , showRatings.equals("1"), showReviews.equals("1"), "", "", "",isRatingAllowedForSession && allowSessionRatings.equals("1"), isAllowedSessionReview && allowSessionReviews.equals("1"));
        } else {
            Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registration refresh through loader 100032, sent only when online, with the agenda stored on
     * the server and registration-required sessions present. The request carries eventid and
     * appid, and onLoadFinished then rechecks the full state.
     */
    public void loadAgenda() {
        if (AppUtils.isOnline(getActivity()) && !AgendaSettings.getInstance().isStoreLocally()) {
            if (AgendaRequestHandler.hasRegistrationRequiredSessions()) {
                List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
                params.add(new ParcelableNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
                params.add(new ParcelableNameValuePair("appid", AppConfig.appId));
                AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
                AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100032, requestObject);
                Bundle bundle = new Bundle();
                bundle.putParcelable("agendaRequestObject", asyncInputOperations);

                Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(100032);
                if (loader != null) {
                    getActivity().getSupportLoaderManager().restartLoader(100032, bundle, this).forceLoad();
                } else {
                    getActivity().getSupportLoaderManager().initLoader(100032, bundle, this).forceLoad();
                }

            }

        }
    }

    /**
     * Drops the view references so nothing holds the old view tree. With rootView null, the next
     * onCreateView builds everything again, including a new feed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        recyclerView = null;
        container = null;
        agendaAdapter = null;
        progressDialog = null;
        cell = null;
        loadingDialog = null;
        activityFeedView = null;
    }
    /**
     * Fetches rating or review data off the main thread. It holds the fragment through a
     * WeakReference, so a running task does not keep a destroyed fragment in memory, and both
     * steps check that the fragment is still there.
     */
    private static final class RatingLoadTask extends AsyncTask<String, Void, DataRow> {

        private WeakReference<SessionDetailFragment> contextRef;
        private String ratingType;

        public RatingLoadTask(SessionDetailFragment context, String ratingType) {
            contextRef = new WeakReference<>(context);
            this.ratingType = ratingType;
        }

        @Override
        protected DataRow doInBackground(String... sessionId) {
            return loadRating(sessionId);
        }

        @Override
        protected void onPostExecute(DataRow row) {
            deliverResult(row);
        }

        /**
         * Type "1" asks for the rating summary and type "2" for the user's review, passing the
         * same object type "2" that sendRating uses and the application context so no activity is
         * held. A blank id or a collected fragment returns null, which bindRatingSection treats as
         * having no rating.
         */
        protected DataRow loadRating(String... sessionId) {
            DataRow result = null;
            if (contextRef.get() != null && !TextHelper.isBlank(sessionId[0])) {
                switch (ratingType) {
                    case "1":
                        result = (new RatingReviewManager()).getRating(contextRef.get().getContext().getApplicationContext(), "2", sessionId[0]);
                        break;
                    case "2":
                        result = (new RatingReviewManager()).getUserReview(contextRef.get().getContext().getApplicationContext(), "2", sessionId[0]);
                        break;
                    default:
                        break;
                }

            }
            return result;
        }

        /**
         * Runs on the main thread. When the fragment has been collected, the result is dropped.
         */
        protected void deliverResult(DataRow rating) {
            super.onPostExecute(rating);
            if (contextRef.get() != null) {
                contextRef.get().bindRatingSection(ratingType, rating);
            }
        }
    }

    /**
     * Holds the views of one agenda sub-session row plus the label texts and colours bindCell
     * needs. The label strings are localised from the fragment's activity when the holder is made,
     * so the fragment must be attached at that point. Full and closed share one RGB value, while
     * registration required and registered each have their own.
     */
    class SessionViewHolder {
        String fullLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_full");
        int fullTextColor = Color.WHITE;
        int fullColor = Color.rgb(231, 76, 60);
        String closedLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_closed");
        int closedTextColor = Color.WHITE;
        int closedColor = Color.rgb(231, 76, 60);
        String registrationLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_registrationrequired");
        int registrationTextColor = Color.WHITE;
        int registrationColor = Color.rgb(243, 156, 18);
        String registeredLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_registered");
        int registeredTextColor = Color.WHITE;
        int registeredColor = Color.rgb(46, 204, 113);
        private View rootView;
        private TextView nameView;
        private TextView extraLineView;
        private TextView dateTimeView;
        private TextView locationView;
        private TextView speakersView;
        private ImageView starImage;
        private LinearLayout sessionLayout;


        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;
        private LinearLayout tagContainer;
        private LinearLayout circleLayout;
        private View sideLine;
        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;
        private ImageView trackColor1, trackColor2, trackColor3, trackColor4, trackColor5;
        private GradientDrawable trackCircle1, trackCircle2, trackCircle3, trackCircle4, trackCircle5;

        /**
         * Looks up each view once and applies the theme font and text colour. The track circles
         * are the track_circle layers inside each track image's LayerDrawable, and bindCell
         * recolours them through these references.
         */
        public SessionViewHolder(View rootView) {
            this.rootView = rootView;

            nameView = (TextView) rootView.findViewById(R.id.tv_session_name);
            extraLineView = (TextView) rootView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeView = (TextView) rootView.findViewById(R.id.tv_session_date_and_time);
            locationView = (TextView) rootView.findViewById(R.id.tv_session_location);
            speakersView = (TextView) rootView.findViewById(R.id.tv_session_speakers);
            starImage = (ImageView) rootView.findViewById(R.id.image_view_star_my_agenda);
            trackColor1 = (ImageView) rootView.findViewById(R.id.track_color1);
            trackColor2 = (ImageView) rootView.findViewById(R.id.track_color2);
            trackColor3 = (ImageView) rootView.findViewById(R.id.track_color3);
            trackColor4 = (ImageView) rootView.findViewById(R.id.track_color4);
            trackColor5 = (ImageView) rootView.findViewById(R.id.track_color5);

            sessionLayout = (LinearLayout) rootView.findViewById(R.id.linear_agenda_session);


            locationLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_location);

            speakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_speaker);


            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            circleLayout = (LinearLayout) rootView.findViewById(R.id.linear_circle);
            sideLine = rootView.findViewById(R.id.side_line);

            meetingImage = (ImageView) rootView.findViewById(R.id.meeting_image);

            speakerImage = (ImageView) rootView.findViewById(R.id.iv_session_speaker);


            locationImage = (ImageView) rootView.findViewById(R.id.iv_session_location);


            ViewStyler.applyFont(nameView);
            ViewStyler.applyTextColor(R.id.tv_session_name, ThemeColors.getColor("textcolor"), rootView);

            // extraLineView
            ViewStyler.applyFont(extraLineView);
            ViewStyler.applyTextColor(R.id.tv_session_premium_extra_line, ThemeColors.getColor("textcolor"), rootView);

            // dateTimeView
            ViewStyler.applyFont(dateTimeView);
            ViewStyler.applyTextColor(R.id.tv_session_date_and_time, ThemeColors.getColor("textcolor"), rootView);

            // locationView
            ViewStyler.applyFont(locationView);
            ViewStyler.applyTextColor(R.id.tv_session_location, ThemeColors.getColor("textcolor"), rootView);

            // speakersView
            ViewStyler.applyFont(speakersView);
            ViewStyler.applyTextColor(R.id.tv_session_speakers, ThemeColors.getColor("textcolor"), rootView);


            LayerDrawable trackDrawable1 = (LayerDrawable) trackColor1.getDrawable();
            LayerDrawable trackDrawable2 = (LayerDrawable) trackColor2.getDrawable();
            LayerDrawable trackDrawable3 = (LayerDrawable) trackColor3.getDrawable();
            LayerDrawable trackDrawable4 = (LayerDrawable) trackColor4.getDrawable();
            LayerDrawable trackDrawable5 = (LayerDrawable) trackColor5.getDrawable();

            trackCircle1 = (GradientDrawable) trackDrawable1.findDrawableByLayerId(R.id.track_circle);
            trackCircle2 = (GradientDrawable) trackDrawable2.findDrawableByLayerId(R.id.track_circle);
            trackCircle3 = (GradientDrawable) trackDrawable3.findDrawableByLayerId(R.id.track_circle);
            trackCircle4 = (GradientDrawable) trackDrawable4.findDrawableByLayerId(R.id.track_circle);
            trackCircle5 = (GradientDrawable) trackDrawable5.findDrawableByLayerId(R.id.track_circle);

        }

        /**
         * Shows the location row with the given text.
         */
        public void showLocation(String labelLocation) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText(labelLocation);
        }

        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }
    }

}
