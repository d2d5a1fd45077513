/*
 * Lists the questions for one session or one speaker and works out from the stored registrant row
 * and the event's question settings whether the viewer acts as attendee, speaker or moderator.
 * onCreateView settles the role and the moderation flag, bindViews and setupViews build the layout
 * for that role and an adapter, and refreshQuestions then asks for page 0. Every list fetch and
 * question update runs as a LoaderManager loader with its own id, and onLoadFinished sends each
 * result by id to a method that appends or patches rows in the shared questions list and redraws
 * through the adapter.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class QuestionListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, AsyncOperationListener
{
    /**
     * Ids for the three options-menu entries added in onCreateOptionsMenu; onOptionsItemSelected
     * tells them apart by these values. The sort context menu uses its own ids, 0 and 1.
     */
    private final int filterItemId = 2361;
    private final int infoItemId = 2362;
    private final int moderationItemId = 2363;

    /**
     * questionAdapter and adapter are assigned together in setupViews and refreshQuestions, so
     * both point at the same adapter; adapter is the one used for onSessionsLoaded redraws. Both
     * are cleared in onDestroyView.
     */
    private QuestionListAdapter questionAdapter;
    private SessionListCallback adapter;
    private ProgressBar loadingProgress;
    private RecyclerView questionsList;
    private RelativeLayout moderateBarLayout, speakerTopLayout, typeQuestionContainer;
    private RoundedImageView attendeeImage;
    private SwipeRefreshLayout swipeRefresh;
    private MenuItem moderationMenuItem, filterMenuItem, infoMenuItem;
    private RelativeLayout typeQuestionButton;
    private TextView allLabelView, moderatedLabel, notAvailableText, speakerListTopText, typeYourQuestionText;
    /**
     * userRole starts as the attendee role and is replaced in onCreateView. moderationMode starts
     * empty, so when the settings have no moderation key it matches none of the mode comparisons.
     */
    private String eventId, sessionId, speakerId, userRole = StringKeys.AskQuestionStrings.attendeeRole, moderationMode = "", sessionName, speakerName;

    private ImageView anonymousImage;
    private boolean isRegistered;
    /**
     * moderated picks the moderated list: requestQuestions sends it as moderated=1 and the offline
     * queries then filter on status. inEditMode is flipped by the moderation menu item and is
     * passed to the adapter's setReadOnly.
     */
    private boolean moderated, inEditMode;
    /**
     * Changed only by the sort context menu; each change reloads from offset 0.
     */
    private String sortOrder = StringKeys.AskQuestionStrings.recentSort;
    /**
     * Question settings row for the event, or null when none is stored. The keys read are
     * moderation, displayquestions, allowlike and allowdislike.
     */
    private DataRow questionSettings;
    /**
     * Also used as the anchor for every Snackbar here and as the view that carries the sort
     * context menu.
     */
    private View rootView;

    /**
     * One list shared by each adapter this fragment creates. refreshQuestions clears it, loads
     * append rows that it does not already contain, and the update methods change its rows in
     * place.
     */
    private ArrayList<DataRow> questions = new ArrayList<>();
    private boolean speakerAsAttendee;
    /**
     * Limit for page 0 and the page size handed to each adapter.
     */
    private int pageSize = 10;
    /**
     * Cleared by fetchQuestions when attendees may not see questions or the settings lack
     * displayquestions. No code here sets it back to true.
     */
    private boolean menuEnabled = true;

    /**
     * toUserRole matches these names to role text ignoring case, and moderator.toString() is
     * compared with userRole when deciding the Edit item and the tab colours.
     */
    public enum UserRole {attendee, moderator, speaker}

    public QuestionListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the layout_ attributes on the layout's root element are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_question_list, null, false);
        isRegistered = LoginChecker.isLoggedIn(getActivity());
        // The arguments must be present; sessionid or speakerid chooses whose questions are
        // listed. Online both go to the server, but the offline query uses the speaker when both
        // are set.
        Bundle bundle = getArguments();
        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        sessionName = bundle.getString("sessionname");
        speakerName = bundle.getString("speakername");
        speakerAsAttendee = bundle.getBoolean("speakerAsAttendee");

        // May return null; fetchQuestions then sends no request while online.
        questionSettings = DatabaseHelper.queryFirst("questionsettings", "eventid", eventId);
        DataRow registrant = LoginChecker.getRegistrant((Context) getActivity());
        // Reads the registrant's row from the local registrant table again by id, because the role
        // text comes from its reg_roles column.
        DataRow register = DatabaseHelper.queryFirst("registrant", "id", registrant.getValue("id"));
        if (questionSettings != null && questionSettings.containsKey("moderation"))
            moderationMode = questionSettings.getValue("moderation");

        // reg_roles may list several roles separated by commas and only the first counts; for
        // example "speaker,moderator" becomes "speaker". With no roles the user is an attendee.
        userRole = register.getValue("reg_roles");
        if (userRole == null)
            userRole = StringKeys.AskQuestionStrings.attendeeRole;
        else
        {
            String[] roles = userRole.split(",");
            if (roles != null)
                userRole = roles[0];
        }

        // A speaker keeps the speaker role on a session screen only if a speaker_session row links
        // this registrant to the session; with no match, for example a speaker of another session,
        // the role drops to attendee. Without a sessionId the check is skipped.
        if (!TextHelper.isBlank(sessionId) && userRole.equalsIgnoreCase(StringKeys.AskQuestionStrings.speakerRole))
        {
            // sqlEscapeString wraps each value in single quotes and doubles any quote inside it,
            // so both ids enter the SQL as quoted literals.
            String rawQuery = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + DatabaseUtils.sqlEscapeString(sessionId) + " AND speakers.registrantid= "
                    + DatabaseUtils.sqlEscapeString(String.valueOf(LoginChecker.getRegistrantId(getActivity())));
            List<DataRow> speakers = DatabaseHelper.queryRaw(rawQuery);
            if (speakers == null || speakers.isEmpty())
                userRole = StringKeys.AskQuestionStrings.attendeeRole;
        }
        // The speakerAsAttendee argument turns any role except moderator into attendee; a
        // moderator with the flag stays moderator.
        if (speakerAsAttendee && !userRole.equalsIgnoreCase(StringKeys.AskQuestionStrings.moderatorRole))
            userRole = StringKeys.AskQuestionStrings.attendeeRole;

        // Comes after both demotions, so only a speaker who kept the role starts on the moderated
        // list, and only in onestep mode.
        if (userRole.equalsIgnoreCase(StringKeys.AskQuestionStrings.speakerRole) && moderationMode.equalsIgnoreCase("onestep"))
            moderated = true;

        // bindViews reads moderationMode and setupViews uses the views bindViews finds, so
        // settings first, then bindViews, then setupViews; setupViews also starts the first fetch.
        bindViews(rootView);
        setupViews(rootView);

        return rootView;
    }

    @Override
    public boolean shouldHideTitle()
    {
        // While edit mode is on, a call leaves edit mode, restores the Edit title, passes false to
        // setReadOnly and returns true without asking the base class; otherwise the base class
        // decides.
        boolean hideTitle;
        if (inEditMode)
        {
            inEditMode = false;
            updateModerationTitle();
            questionAdapter.setReadOnly(inEditMode);
            hideTitle = true;
        } else
        {
            hideTitle = super.shouldHideTitle();
        }
        return hideTitle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        filterMenuItem = menu.add(Menu.NONE, filterItemId, Menu.NONE, Localization.getLocalizedValue(getActivity(), "session_action_filter"));
        filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterMenuItem.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_sessionfilter, ThemeColors.getColor("navigationColor")));
        // Missing keys count as "0". The info item appears for any non-attendee, or for an
        // attendee when likes or dislikes are allowed; an attendee with both at "0" gets no info
        // item.
        boolean likeDislike = questionSettings.getValue("allowlike", "0").equals("1") || questionSettings.getValue("allowdislike", "0").equals("1");
        if (!StringKeys.AskQuestionStrings.attendeeRole.equalsIgnoreCase(userRole) || likeDislike)
        {
            infoMenuItem = menu.add(Menu.NONE, infoItemId, 1, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.infoLabel));
            infoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            infoMenuItem.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.navbar_icon_info, ThemeColors.getColor("navigationColor")));
        }
        // A moderator gets the Edit item unless moderation is "none"; a speaker gets it only when
        // moderation is "none". Attendees never get it, so moderationMenuItem stays null for them.
        if (userRole.equalsIgnoreCase(UserRole.moderator.toString()) && !moderationMode.equalsIgnoreCase("none"))
        {
            moderationMenuItem = menu.add(Menu.NONE, moderationItemId, 2, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.editAction));
            moderationMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (userRole.equalsIgnoreCase(StringKeys.AskQuestionStrings.speakerRole) && moderationMode.equalsIgnoreCase("none"))
        {
            moderationMenuItem = menu.add(Menu.NONE, moderationItemId, 2, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.editAction));
            moderationMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // menuEnabled is false after settings were found without displayquestions, or with the
        // questions hidden from attendees; the items are then hidden as soon as they are created.
        if (!menuEnabled && filterMenuItem != null)
        {
            filterMenuItem.setVisible(false);
            if (infoMenuItem != null)
                infoMenuItem.setVisible(false);
            if (moderationMenuItem != null)
                moderationMenuItem.setVisible(false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        int order = 0;
        // The sort entries are added only for rootView, the view the filter item registers. Their
        // ids 0 (popular) and 1 (recent) are what onContextItemSelected switches on.
        if (v.equals(rootView))
        {
            menu.add(0, order, Menu.NONE, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.mostPopularLabel));
            menu.add(0, ++order, Menu.NONE, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.mostRecentLabel));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case moderationItemId:
                toggleModerationEditMode();
                break;
            case filterItemId:
                // The root view is registered only long enough to open the menu, so a long press
                // on the page does not open it at other times.
                registerForContextMenu(rootView);
                getActivity().openContextMenu(rootView);
                unregisterForContextMenu(rootView);
                break;
            case infoItemId:
                // The info screen gets the role under screen and, when settings exist, booleans
                // for whether likes and dislikes are allowed.
                Intent intent = new Intent();
                intent.putExtra("screen", userRole);
                if (questionSettings != null)
                {
                    //add a boolean value
                    intent.putExtra("showlike", (questionSettings.getValue("allowlike", "0").equals("1")));
                    //add a boolean value
                    intent.putExtra("dislike", questionSettings.getValue("allowdislike", "0").equals("1"));
                }

                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.INFO_SCREEN, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.infoLabel));
                break;
        }
        // The base result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    private void toggleModerationEditMode()
    {
        // The new flag goes to the menu title and to the adapter's setReadOnly. This runs only
        // from the moderation item, so moderationMenuItem is set here.
        inEditMode = !inEditMode;
        updateModerationTitle();
        questionAdapter.setReadOnly(inEditMode);
    }

    /**
     * Matches enum names ignoring case; null or any other text gives attendee, since
     * equalsIgnoreCase(null) is false.
     */
    private UserRole toUserRole(String role)
    {
        for (UserRole value : UserRole.values())
            if (value.name().equalsIgnoreCase(role))
                return value;
        return UserRole.attendee;
    }

    private void updateModerationTitle()
    {
        // Uses moderationMenuItem without a null check, so callers reach this only while
        // inEditMode is true or from paths where that item exists.
        if (inEditMode)
            moderationMenuItem.setTitle(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.doneEditingAction));
        else
            moderationMenuItem.setTitle(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.editAction));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // 0 and 1 follow the order the entries were added in onCreateContextMenu; each choice
            // clears the list and fetches from offset 0.
            case 0:
                sortOrder = StringKeys.AskQuestionStrings.popularSort;
                refreshQuestions();
                break;
            case 1:
                sortOrder = StringKeys.AskQuestionStrings.recentSort;
                refreshQuestions();
                break;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity result reloads the whole list whatever the request code.
        refreshQuestions();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Html.fromHtml turns markup in the title into styled text; from Android N the flag
        // overload is used and older versions keep the one-argument form.
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));
        String title = getTitle();
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT)
        {
            if (title != null)
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title));
        } else
        {
            if (title != null)
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    private void bindViews(View view)
    {
        typeQuestionButton = view.findViewById(R.id.rel_type_question);
        questionsList = view.findViewById(R.id.recycle_view_questions);
        attendeeImage = view.findViewById(R.id.rounded_image_attendee);
        typeYourQuestionText = view.findViewById(R.id.tv_type_your_question);
        allLabelView = view.findViewById(R.id.tv_all_label);
        moderatedLabel = view.findViewById(R.id.tv_moderated_label);
        typeQuestionContainer = view.findViewById(R.id.relative_layout_type_question);
        speakerTopLayout = view.findViewById(R.id.relative_layout_speaker_top);
        moderateBarLayout = view.findViewById(R.id.relative_layout_bar_moderate);
        notAvailableText = view.findViewById(R.id.tv_question_not_available);
        anonymousImage = view.findViewById(R.id.image_view_anonymous);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        notAvailableText.setVisibility(View.GONE);
        notAvailableText.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.contentUnavailableLabel));
        speakerListTopText = view.findViewById(R.id.text_view_speaker_list_top);
        // The heading shows the moderation-off text for none and onestep and the moderation-on
        // text for twostep; other values leave the layout's text.
        if (moderationMode != null && moderationMode.length() > 0)
        {
            if (moderationMode.equalsIgnoreCase(StringKeys.AskQuestionStrings.noneValue))
                speakerListTopText.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.speakerListHeadingModeratorOff));
            else if (moderationMode.equalsIgnoreCase(StringKeys.AskQuestionStrings.oneStepMode))
                speakerListTopText.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.speakerListHeadingModeratorOff));
            else if (moderationMode.equalsIgnoreCase(StringKeys.AskQuestionStrings.twoStepMode))
                speakerListTopText.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.speakerListHeadingModeratorOn));
        }

        typeYourQuestionText.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.typeQuestionLabel));
        ViewStyler.applyStyle(typeYourQuestionText);
        ViewStyler.applyStyle(allLabelView);
        ViewStyler.applyStyle(moderatedLabel);
        ViewStyler.applyTextColorById(R.id.tv_type_your_question, ThemeColors.getColor("textcolor"), view);
        allLabelView.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.allLabel));
        moderatedLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.moderatedLabel));
        // All three views send clicks to this fragment's onClick, which switches on their ids.
        allLabelView.setOnClickListener(this);
        moderatedLabel.setOnClickListener(this);
        typeQuestionButton.setOnClickListener(this);
        loadingProgress = view.findViewById(R.id.pb_loading);
    }

    private void setupViews(final View root)
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        questionsList.setLayoutManager(linearLayoutManager);

        // Signed-in users get their picture or initials and a layout for their role; guests get
        // the anonymous picture and the attendee role.
        if (isRegistered)
        {
            final DataRow registrant = LoginChecker.getRegistrant((Context) getActivity());
            if (registrant.containsKey("imageurl"))
            {
                // Falls back to the registrant's initials when the image cannot be shown
                ImageUtil.ImageCallback imageCallback = new ImageUtil.ImageCallback()
                {
                    @Override
                    public void onComplete()
                    {
                        attendeeImage.setVisibility(View.GONE);
                        TextView tvProfileInitial = root.findViewById(R.id.tv_profile_initial);
                        tvProfileInitial.setVisibility(View.VISIBLE);
                        tvProfileInitial.setText(HtmlText.getInitial(registrant.getValue("firstname")) + HtmlText.getInitial(registrant.getValue("name")));
                    }
                };
                ImageUtil.loadWithCallback(getActivity(), registrant.getValue("imageurl"), attendeeImage, imageCallback);
            } else
            {
                // Without an imageurl key the initials are shown at once: the first letter of the
                // first name followed by that of the name, both from HtmlText.getInitial.
                attendeeImage.setVisibility(View.GONE);
                TextView tvProfileInitial = root.findViewById(R.id.tv_profile_initial);
                tvProfileInitial.setVisibility(View.VISIBLE);
                tvProfileInitial.setText(HtmlText.getInitial(registrant.getValue("firstname")) + HtmlText.getInitial(registrant.getValue("name")));
            }

            // The first entry of reg_roles is matched to a UserRole constant without regard to
            // case; any other value gets the attendee layout.
            switch (toUserRole(userRole))
            {
                // Moderators see the All/Moderated bar and may ask questions; speakers see only
                // the speaker heading and no ask box; attendees see just the ask box.
                case moderator:
                    speakerTopLayout.setVisibility(View.GONE);
                    moderateBarLayout.setVisibility(View.VISIBLE);
                    typeQuestionContainer.setVisibility(View.VISIBLE);
                    break;
                case speaker:
                    moderateBarLayout.setVisibility(View.GONE);
                    typeQuestionContainer.setVisibility(View.GONE);
                    speakerTopLayout.setVisibility(View.VISIBLE);
                    break;
                case attendee:
                    speakerTopLayout.setVisibility(View.GONE);
                    moderateBarLayout.setVisibility(View.GONE);
                    typeQuestionContainer.setVisibility(View.VISIBLE);
                    break;
            }
            // The fragment passes itself, the shared list, the role, the settings and the page
            // size to the adapter.
            questionAdapter = new QuestionListAdapter(questions, getActivity(), this, userRole, questionSettings, pageSize);
            adapter = questionAdapter;
            questionsList.setAdapter(questionAdapter);
        } else
        {
            // Guests are shown as attendees whatever role onCreateView found.
            attendeeImage.setVisibility(View.GONE);
            anonymousImage.setVisibility(View.VISIBLE);
            userRole = StringKeys.AskQuestionStrings.attendeeRole;
            questionAdapter = new QuestionListAdapter(questions, getActivity(), this, userRole, questionSettings, pageSize);

            adapter = questionAdapter;
            questionsList.setAdapter(questionAdapter);
        }
        // Pull to refresh asks for page 0 with interaction false, so only the swipe spinner shows.
        // The list is not cleared first; onQuestionsLoaded replaces it only when that first page
        // holds rows. Offline, the spinner stops and a message is shown.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (AppUtils.isOnline(getActivity()))
                    fetchQuestions(0, pageSize, sortOrder, false);
                else
                {
                    swipeRefresh.setRefreshing(false);
                    Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        // First load, once the adapter exists, since refreshQuestions calls adapter at once.
        refreshQuestions();
    }


    // Loads questions from the server when online, otherwise from the local database
    private void fetchQuestions(int offSet, int limit, String sortType, boolean interaction)
    {
        if (AppUtils.isOnline(getActivity()))
        {
            // Online with null settings no request is made and no view changes.
            if (questionSettings != null)
            {
                if (questionSettings.containsKey("displayquestions"))
                {
                    // Attendees see questions only when displayquestions is "1"; other roles fetch
                    // whenever the key exists. Without the key everyone gets the unavailable view.
                    if (userRole.equalsIgnoreCase(StringKeys.AskQuestionStrings.attendeeRole))
                    {
                        if (questionSettings.getValue("displayquestions").equalsIgnoreCase("1"))
                            requestQuestions(offSet, limit, sortType, interaction);
                        else
                        {
                            // Hides the list, shows the unavailable text and hides whichever menu
                            // items exist; menuEnabled=false also hides items created later.
                            swipeRefresh.setRefreshing(false);
                            questionsList.setVisibility(View.INVISIBLE);
                            notAvailableText.setVisibility(View.VISIBLE);
                            if (filterMenuItem != null)
                            {
                                filterMenuItem.setVisible(false);
                                if (infoMenuItem != null)
                                    infoMenuItem.setVisible(false);
                                if (moderationMenuItem != null)
                                    moderationMenuItem.setVisible(false);
                            }
                            menuEnabled = false;
                        }
                    } else
                        requestQuestions(offSet, limit, sortType, interaction);
                } else
                {
                    swipeRefresh.setRefreshing(false);
                    questionsList.setVisibility(View.INVISIBLE);
                    notAvailableText.setVisibility(View.VISIBLE);
                    if (filterMenuItem != null)
                    {
                        filterMenuItem.setVisible(false);
                        if (infoMenuItem != null)
                            infoMenuItem.setVisible(false);
                        if (moderationMenuItem != null)
                            moderationMenuItem.setVisible(false);
                    }
                    menuEnabled = false;
                }
            }
        } else
        {
            String query = "";
            // Null ids stay null here; the queries below use a value only in the branch where that
            // id is not null.
            String sessionValue = sessionId != null ? DatabaseUtils.sqlEscapeString(sessionId) : null;
            String speakerValue = speakerId != null ? DatabaseUtils.sqlEscapeString(speakerId) : null;
            // Offline sorting compares sortType with the literal "popular". Popularity is
            // like_count minus dislike_count: 5 likes and 2 dislikes give 3, which ranks above 2.
            // Unanswered rows come first, then higher popularity, then newer.
            if (sortType.equalsIgnoreCase("popular"))
            {
                // The speaker branch below runs after this one, so with both ids set the speaker
                // query wins; with neither set the query stays empty. With moderated on, only rows
                // in senttospeaker, approved or denied status or marked answered are kept.
                if (sessionId != null)
                    query = moderated ? "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + sessionValue
                            + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offSet :
                            "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_sessionid = " + sessionValue + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offSet;


                if (speakerId != null)
                    query = moderated ? "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= "
                            + speakerValue + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offSet :
                            "SELECT * ,like_count-dislike_count AS popularity FROM question WHERE  question_speakerid= "
                                    + speakerValue + "  ORDER BY question_answer ASC, popularity DESC,question_timestampcreated DESC  LIMIT " + limit + " OFFSET " + offSet;
            }else
            {
                // Recent order is newest first by creation time, paged with the same LIMIT and
                // OFFSET, for example LIMIT 10 OFFSET 0 for page 0.
                if (sessionId != null)
                    query = moderated ? "Select * from question WHERE  question_sessionid = " + sessionValue + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )   ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offSet :
                            "Select * from question WHERE  question_sessionid = " + sessionValue + "  ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offSet;

                if (speakerId != null)
                    query = moderated ? "Select * from question WHERE  question_speakerid= " + speakerValue
                            + " AND (question_questionstatus= 'senttospeaker' OR question_questionstatus= 'approved' OR  question_questionstatus= 'senttospeaker'  OR question_answer='1' OR  question_questionstatus= 'denied' )  ORDER BY question_timestampcreated DESC LIMIT "
                            + limit + " OFFSET "
                            + offSet :
                            "Select * from question WHERE  question_speakerid= " + speakerValue + " ORDER BY question_timestampcreated DESC LIMIT " + limit + " OFFSET " + offSet;
            }

            // The offline query runs under loader id 100015, whose result onLoadFinished gives to
            // onQuestionListLoaded.
            QuestionRequestObject questionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100015, questionRequestObject);

            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);

            // initLoader would reuse a loader already created for this id with its old bundle, so
            // an existing loader is restarted to take the new query; forceLoad starts the load
            // now.
            Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(100015);
            if (loader != null)
                getActivity().getSupportLoaderManager().restartLoader(100015, bundle, this).forceLoad();
            else
                getActivity().getSupportLoaderManager().initLoader(100015, bundle, this).forceLoad();
        }
    }

    private void requestQuestions(int offSet, int limit, String sortType, boolean interaction)
    {
        // The progress bar shows only for a user-started load of page 0; paging and pull to
        // refresh leave it hidden.
        if (offSet == 0 && interaction)
            loadingProgress.setVisibility(View.VISIBLE);

        // Each id is sent only when set, and offset and limit go as decimal text.
        // onQuestionsLoaded reads the offset back from these pairs to choose between replacing and
        // appending.
        List<ParcelableNameValuePair> parcelableNameValuePairs = new ArrayList<>();
        if (sessionId != null)
            parcelableNameValuePairs.add(new ParcelableNameValuePair("sessionid", sessionId));
        if (speakerId != null)
            parcelableNameValuePairs.add(new ParcelableNameValuePair("speakerid", speakerId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("offset", offSet + ""));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("limit", limit + ""));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
        parcelableNameValuePairs.add(new ParcelableNameValuePair("viewtype", sortType));
        // moderated goes as "1" or "0" and the sort choice as viewtype.
        parcelableNameValuePairs.add(new ParcelableNameValuePair("moderated", moderated ? "1" : "0"));
        DataRow registrant = LoginChecker.getRegistrant((Context) getActivity());
        parcelableNameValuePairs.add(new ParcelableNameValuePair("registrant", registrant.getValue("id")));

        // Runs as loader 10003; onLoadFinished hands its result to onQuestionsLoaded.
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(parcelableNameValuePairs, false);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10003, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);

        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10003);
        if (loader != null)
            getActivity().getSupportLoaderManager().restartLoader(10003, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(10003, bundle, this).forceLoad();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Opens the ask screen with the ids. The title is the session name when there is a
            // session with a non-blank name, otherwise the speaker name: sessionId "12" with a
            // blank sessionName uses speakerName.
            case R.id.rel_type_question:
                Intent intent = new Intent();
                intent.putExtra("sessionid", sessionId);
                intent.putExtra("eventid", eventId);
                intent.putExtra("speakerid", speakerId);
                String title = sessionId != null && !TextHelper.isBlank(sessionName) ? sessionName : speakerName;
                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ASK_QUESTION_SCREEN, title);
                // Leaving the list ends edit mode and resets the item title.
                if (inEditMode)
                {
                    inEditMode = false;
                    updateModerationTitle();
                }
                break;
            // The All label clears moderated and reloads only if it was set; the Moderated label
            // below sets it, so tapping the active tab does nothing.
            case R.id.tv_all_label:
                if (moderated)
                {
                    moderated = false;
                    refreshQuestions();
                }
                break;
            case R.id.tv_moderated_label:
                if (!moderated)
                {
                    moderated = true;
                    refreshQuestions();
                }
                break;
        }
    }

    private void refreshQuestions()
    {
        // Only moderators see the tab bar, so only they get the colour update. Both label
        // backgrounds are cast to GradientDrawable, so the layout must give them shape drawables.
        if (userRole.equalsIgnoreCase(UserRole.moderator.toString()))
        {
            Drawable selectedViewBackground = allLabelView.getBackground();
            Drawable unselectedViewBackground = moderatedLabel.getBackground();
            int tabButtonTextColor = ThemeColors.getColor("topTabBackgroundcolorHigh");
            // selectedButtonDrawable is the All label's background and unselectedButtonDrawable
            // the Moderated label's. The active tab gets the theme colour fill with button text
            // colour, the other a white fill with theme-coloured text, and both get a 2-pixel
            // border.
            GradientDrawable selectedButtonDrawable = (GradientDrawable) selectedViewBackground;
            GradientDrawable unselectedButtonDrawable = (GradientDrawable) unselectedViewBackground;
            selectedButtonDrawable.setStroke(2, tabButtonTextColor);
            unselectedButtonDrawable.setStroke(2, tabButtonTextColor);
            if (moderated)
            {
                unselectedButtonDrawable.setColor(tabButtonTextColor);
                moderatedLabel.setTextColor(ThemeColors.getColor("textcolorButtons"));
                allLabelView.setTextColor(tabButtonTextColor);
                selectedButtonDrawable.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            } else
            {
                selectedButtonDrawable.setColor(tabButtonTextColor);
                allLabelView.setTextColor(ThemeColors.getColor("textcolorButtons"));
                moderatedLabel.setTextColor(tabButtonTextColor);
                unselectedButtonDrawable.setColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }
        }
        if (inEditMode)
        {
            inEditMode = false;
            updateModerationTitle();
        }
        // The list is emptied and the old adapter told, then the RecyclerView gets a new adapter
        // over the same list and page 0 is fetched with the progress bar. The new adapter does not
        // get setReadOnly here.
        questions.clear();
        adapter.onSessionsLoaded(questions, false);
        questionsList.setAdapter(null);
        questionAdapter = new QuestionListAdapter(questions, getActivity(), this, userRole, questionSettings, pageSize);
        adapter = questionAdapter;
        questionsList.setAdapter(questionAdapter);
        fetchQuestions(0, pageSize, sortOrder, true);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args)
    {
        // Each loader id uses the same loader type; what it does comes from the operation in the
        // bundle. Without args the operation is null.
        AsyncInputOperations operations = null;
        if (null != args)
            operations = args.getParcelable("addQuestionRequestObject");

        return new AsyncDataLoader<>(getActivity(), new QuestionApi(getActivity()), operations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data)
    {
        // A null result or a String means failure: the progress bar and spinner stop, null shows a
        // generic message and a String is shown as the message.
        if (null == data || data instanceof String)
        {
            loadingProgress.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
        if (null == data)
            Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Snackbar.LENGTH_SHORT).show();
        else if (data instanceof String)
            Snackbar.make(rootView, data.toString(), Snackbar.LENGTH_SHORT).show();
        else
        {
            // Dispatch by the id each request was started under: 10003 and 100015 are list pages,
            // 10004 to 10007 like state, 10008 and 100017 the answered flag, 10009 to 10011 and
            // 100018 the status, 10012 and 10016 the external-screen flag, and 10013 deletion.
            switch (loader.getId())
            {
                case 10003:
                    onQuestionsLoaded(data);
                    break;
                case 10004:
                    updateLikeState(data, "like");
                    break;
                case 10005:
                    updateLikeState(data, null);
                    break;
                case 10006:
                    updateLikeState(data, "dislike");
                    break;
                case 10007:
                    updateLikeState(data, null);
                    break;
                case 10008:
                case 100017:
                    updateIsAnswered(data);
                    break;
                case 10009:
                case 10010:
                case 10011:
                    updateQuestionStatus(data);
                    break;
                case 10012:
                    updateShowOnExternal(data);
                    break;
                case 10013:
                    onQuestionDeleted(data);
                    break;
                case 10016:
                    updateShowOnExternal(data);
                    break;
                case 100015:
                    onQuestionListLoaded(data);
                    break;
                case 100018:
                    updateQuestionStatus(data);
                    break;
            }
        }
    }

    /**
     * Update results are DataRows keyed by id. The first list row with the same id, compared
     * ignoring case, takes the new question_isanswered value. An empty list leaves everything
     * unchanged.
     */
    private void updateIsAnswered(Object result)
    {
        if (result != null)
        {
            DataRow resultDataRow = (DataRow) result;
            if (questions.size() > 0)
            {
                for (DataRow dataRow : questions)
                {
                    if (resultDataRow.getValue("id") != null && resultDataRow.getValue("id").equalsIgnoreCase(dataRow.getValue("id")))
                    {
                        String answered = resultDataRow.getValue("question_isanswered");
                        dataRow.values.put("question_isanswered", answered);
                        break;
                    }
                }
                // Redraws even when no row matched.
                adapter.onSessionsLoaded(questions, false);
            }
        }
    }

    /**
     * Works like updateIsAnswered but copies question_showonexternalscreen.
     */
    private void updateShowOnExternal(Object result)
    {
        if (result != null)
        {
            DataRow resultDataRow = (DataRow) result;
            if (questions.size() > 0)
            {
                for (DataRow dataRow : questions)
                {
                    if (resultDataRow.getValue("id") != null && resultDataRow.getValue("id").equalsIgnoreCase(dataRow.getValue("id")))
                    {
                        String showOnExternalScreen = resultDataRow.getValue("question_showonexternalscreen");
                        dataRow.values.put("question_showonexternalscreen", showOnExternalScreen);
                        break;
                    }
                }
                adapter.onSessionsLoaded(questions, false);
            }
        }
    }


    /**
     * The list is not changed here: when it has rows, edit mode is ended, the title reset and the
     * deleted message shown; with an empty list nothing happens.
     */
    private void onQuestionDeleted(final Object result)
    {
        if (result != null)
        {
            final DataRow resultDataRow = (DataRow) result;
            if (questions.size() > 0)
            {
                for (DataRow dataRow : questions)
                {
                    if (resultDataRow.getValue("id") != null && resultDataRow.getValue("id").equalsIgnoreCase(dataRow.getValue("id")))
                        break;
                }
                inEditMode = false;
                updateModerationTitle();
                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.questionDeletedLabel)), Snackbar.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Handles local results from loader 100015 as a List of DataRows. New rows are appended, rows
     * the list already contains are skipped, and the adapter redraws only when the batch had rows.
     */
    private void onQuestionListLoaded(Object object)
    {
        loadingProgress.setVisibility(View.GONE);
        if (object != null)
        {
            List<DataRow> fetchList = (List<DataRow>) object;
            if (fetchList != null)
            {
                for (DataRow dataRow : fetchList)
                    if (!questions.contains(dataRow))
                        questions.add(dataRow);
                if (fetchList.size() > 0)
                {
                    adapter.onSessionsLoaded(questions, true);
                }
                // Shown whenever a local list came back, empty or not, since this path runs only
                // offline.
                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
            }
        }
        // An empty list after the load gives the unavailable text, turns off pull to refresh and
        // hides the menu items.
        if (questions.size() == 0)
        {
            questionsList.setVisibility(View.INVISIBLE);
            notAvailableText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
            if (filterMenuItem != null)
            {
                filterMenuItem.setVisible(false);
                if (infoMenuItem != null)
                    infoMenuItem.setVisible(false);
                if (moderationMenuItem != null)
                    moderationMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Handles server results from loader 10003. The result object holds both the request pairs and
     * the fetched rows, the attachment; with no attachment only the empty check below runs.
     */
    private void onQuestionsLoaded(Object object)
    {
        loadingProgress.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (object != null)
        {
            QuestionRequestObject questionRequestObject = (QuestionRequestObject) object;
            if (questionRequestObject != null)
                if (questionRequestObject.getAttachment() != null)
                {
                    questionsList.setVisibility(View.VISIBLE);
                    notAvailableText.setVisibility(View.INVISIBLE);
                    swipeRefresh.setEnabled(true);
                    // Finds the offset this page was requested with; it stays empty if the pair is
                    // missing.
                    List<ParcelableNameValuePair> parcelableNameValuePairList = questionRequestObject.getQuestions();
                    String offSet = "";
                    for (ParcelableNameValuePair pair : parcelableNameValuePairList)
                        if (pair.getName().equalsIgnoreCase("offset"))
                        {
                            offSet = pair.getValue();
                            break;
                        }
                    if (filterMenuItem != null)
                    {
                        filterMenuItem.setVisible(true);
                        if (infoMenuItem != null)
                            infoMenuItem.setVisible(true);
                        if (moderationMenuItem != null)
                            moderationMenuItem.setVisible(true);
                    }

                    List<DataRow> fetchList = (List<DataRow>) questionRequestObject.getAttachment();
                    if (fetchList != null)
                    {
                        // Page 0 with rows replaces the list, which is how pull to refresh takes
                        // effect: offset "0" with 10 rows gives 10, then offset "10" with 10 rows
                        // appends to 20. An empty page 0 keeps the old rows.
                        if (offSet.equalsIgnoreCase("0") && fetchList.size() > 0)
                        {
                            questions.clear();
                            if (adapter != null)
                                adapter.onSessionsLoaded(questions, false);
                        }

                        // Skips rows the list already contains, so a page fetched twice adds
                        // nothing.
                        for (DataRow dataRow : fetchList)
                            if (!questions.contains(dataRow))
                                questions.add(dataRow);
                        if (fetchList.size() > 0)
                        {
                            adapter.onSessionsLoaded(questions, true);
                        }
                    }
                }
        }
        // Runs after both branches, so a failed or empty first load ends on the unavailable view
        // with the menu items hidden.
        if (questions.size() == 0)
        {
            questionsList.setVisibility(View.INVISIBLE);
            notAvailableText.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
            if (filterMenuItem != null)
            {
                filterMenuItem.setVisible(false);
                if (infoMenuItem != null)
                    infoMenuItem.setVisible(false);
                if (moderationMenuItem != null)
                    moderationMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Works like updateIsAnswered but copies question_questionstatus.
     */
    private void updateQuestionStatus(Object result)
    {
        if (result != null)
        {
            DataRow resultDataRow = (DataRow) result;
            if (questions.size() > 0)
            {
                for (DataRow dataRow : questions)
                {
                    if (resultDataRow.getValue("id") != null && resultDataRow.getValue("id").equalsIgnoreCase(dataRow.getValue("id")))
                    {
                        String questionStatus = resultDataRow.getValue("question_questionstatus");
                        dataRow.values.put("question_questionstatus", questionStatus);
                        break;
                    }
                }
                adapter.onSessionsLoaded(questions, false);
            }
        }
    }

    /**
     * state is stored in like_dislike and both counts are copied: loader 10004 gives "like", 10006
     * "dislike" and 10005 or 10007 give null. For example a result with id 7 and like_count 4 sets
     * row 7 to "like" and 4.
     */
    private void updateLikeState(Object result, String state)
    {
        if (result != null)
        {
            DataRow resultDataRow = (DataRow) result;
            if (questions.size() > 0)
            {
                for (DataRow dataRow : questions)
                {
                    if (resultDataRow.getValue("id") != null && resultDataRow.getValue("id").equalsIgnoreCase(dataRow.getValue("id")))
                    {
                        String likeCount = resultDataRow.getValue("like_count");
                        String dislikeCount = resultDataRow.getValue("dislike_count");
                        dataRow.values.put("like_dislike", state);
                        dataRow.values.put("like_count", likeCount);
                        dataRow.values.put("dislike_count", dislikeCount);
                        break;
                    }
                }
                adapter.onSessionsLoaded(questions, false);
            }
        }

    }

    /**
     * Nothing to release; loaded rows already live in questions.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader)
    {
    }


    @Override
    public void onDestroyView()
    {
        // Views, adapters and menu items are dropped with the view; questions, settings and flags
        // stay until onCreateView runs again.
        super.onDestroyView();
        anonymousImage = null;
        questionAdapter = null;
        adapter = null;
        loadingProgress = null;
        questionsList = null;
        moderateBarLayout = null;
        speakerTopLayout = null;
        typeQuestionContainer = null;
        typeQuestionButton = null;
        attendeeImage = null;
        swipeRefresh = null;
        allLabelView = null;
        moderatedLabel = null;
        notAvailableText = null;
        speakerListTopText = null;
        typeYourQuestionText = null;
        moderationMenuItem = null;
        filterMenuItem = null;
        infoMenuItem = null;
        rootView = null;
    }

    @Override
    public void onItemAdded(Object dataRow)
    {
        // Sends the question id with the login data under loader 10004. The local list named
        // questions shadows the field, which is not changed here.
        DataRow row = (DataRow) dataRow;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10004, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        // A second call with the same id before the first returns restarts that loader, and
        // LoaderManager delivers only the newer loader's result.
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10004);
        if (loader != null)
            getActivity().getSupportLoaderManager().restartLoader(10004, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(10004, bundle, this).forceLoad();
    }

    @Override
    public void onItemClicked(Object detail)
    {
        // Same request shape under loader 10005; its result clears like_dislike and updates the
        // counts.
        DataRow row = (DataRow) detail;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10005, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10005);
        if (loader != null)
            getActivity().getSupportLoaderManager().restartLoader(10005, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(10005, bundle, this).forceLoad();
    }

    @Override
    public void onTextReady(Object result)
    {
        // Same request shape under loader 10006; its result marks the row "dislike".
        DataRow dataRow = (DataRow) result;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", dataRow.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10006, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10006);
        if (loader != null)
            getActivity().getSupportLoaderManager().restartLoader(10006, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(10006, bundle, this).forceLoad();
    }

    @Override
    public void onAttachmentReady(Object detail)
    {
        // Same request shape under loader 10007; its result clears like_dislike like 10005.
        DataRow dataRow = (DataRow) detail;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", dataRow.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10007, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10007);
        if (loader != null)
            getActivity().getSupportLoaderManager().restartLoader(10007, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(10007, bundle, this).forceLoad();
    }

    @Override
    public void onRangeChanged(int rangeStart, int rangeEnd)
    {
        // rangeStart becomes the offset and rangeEnd the limit, not an end index: (10, 10) gives
        // LIMIT 10 OFFSET 10. The progress bar stays hidden, and a non-zero offset makes
        // onQuestionsLoaded append.
        fetchQuestions(rangeStart, rangeEnd, sortOrder, false);
    }

    @Override
    public void onLoadFailed(Object result)
    {
        // Same request shape under loader 10008; its result updates question_isanswered.
        DataRow dataRow = (DataRow) result;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", dataRow.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10008, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10008);
        if (loader != null)
            getActivity().getSupportLoaderManager().restartLoader(10008, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(10008, bundle, this).forceLoad();
    }

    @Override
    public void onLoadStarted(Object result)
    {
        // Same request shape under loader 10009; its result updates question_questionstatus.
        DataRow dataRow = (DataRow) result;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", dataRow.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10009, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10009);
        if (loader != null)
            getActivity().getSupportLoaderManager().restartLoader(10009, bundle, this).forceLoad();
        else
            getActivity().getSupportLoaderManager().initLoader(10009, bundle, this).forceLoad();
    }

    @Override
    public void onCancelled(Object dataRow)
    {
        // Same request shape under loader 10010; its result updates the status like 10009.
        DataRow row = (DataRow) dataRow;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10010, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10010);
        if (loader != null)
        {
            getActivity().getSupportLoaderManager().restartLoader(10010, bundle, this).forceLoad();
        } else
        {
            getActivity().getSupportLoaderManager().initLoader(10010, bundle, this).forceLoad();
        }
    }

    @Override
    public void onLoadFinished(Object dataRow)
    {
        // Overload of onLoadFinished with a single Object parameter, separate from the loader
        // callback. Sends loader 10011, whose result updates the status.
        DataRow row = (DataRow) dataRow;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10011, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10011);
        if (loader != null)
        {
            getActivity().getSupportLoaderManager().restartLoader(10011, bundle, this).forceLoad();
        } else
        {
            getActivity().getSupportLoaderManager().initLoader(10011, bundle, this).forceLoad();
        }
    }

    @Override
    public void onError(Object dataRow)
    {
        // Same request shape under loader 10012; its result updates question_showonexternalscreen.
        DataRow row = (DataRow) dataRow;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10012, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10012);
        if (loader != null)
        {
            getActivity().getSupportLoaderManager().restartLoader(10012, bundle, this).forceLoad();
        } else
        {
            getActivity().getSupportLoaderManager().initLoader(10012, bundle, this).forceLoad();
        }
    }

    @Override
    public void onResult(Object dataRow)
    {
        // Same request shape under loader 10016, handled like 10012.
        DataRow row = (DataRow) dataRow;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10016, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10016);
        if (loader != null)
        {
            getActivity().getSupportLoaderManager().restartLoader(10016, bundle, this).forceLoad();
        } else
        {
            getActivity().getSupportLoaderManager().initLoader(10016, bundle, this).forceLoad();
        }
    }

    @Override
    public void onItemUpdated(Object updatedInfo)
    {
        // Same request shape under loader 10013; its result goes to onQuestionDeleted.
        DataRow row = (DataRow) updatedInfo;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(10013, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(10013);
        if (loader != null)
        {
            getActivity().getSupportLoaderManager().restartLoader(10013, bundle, this).forceLoad();
        } else
        {
            getActivity().getSupportLoaderManager().initLoader(10013, bundle, this).forceLoad();
        }
    }

    @Override
    public void onProgress(Object updated)
    {
        // Same request shape under loader 100017, handled like 10008 by updateIsAnswered.
        DataRow row = (DataRow) updated;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", row.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(100017, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(100017);
        if (loader != null)
        {
            getActivity().getSupportLoaderManager().restartLoader(100017, bundle, this).forceLoad();
        } else
        {
            getActivity().getSupportLoaderManager().initLoader(100017, bundle, this).forceLoad();
        }
    }

    @Override
    public void onItemRemoved(Object removeData)
    {
        // Same request shape under loader 100018, handled by updateQuestionStatus.
        DataRow dataRow = (DataRow) removeData;
        List<ParcelableNameValuePair> questions = new ArrayList<>();
        questions = withAuthParams(questions);
        questions.add(new ParcelableNameValuePair("eventid", eventId));
        questions.add(new ParcelableNameValuePair("questionid", dataRow.getValue("id")));
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(questions, true);
        AsyncInputOperations operations = new AsyncInputOperations(100018, questionRequestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        Loader<DataRow> loader = getActivity().getSupportLoaderManager().getLoader(100018);
        if (loader != null)
        {
            getActivity().getSupportLoaderManager().restartLoader(100018, bundle, this).forceLoad();
        } else
        {
            getActivity().getSupportLoaderManager().initLoader(100018, bundle, this).forceLoad();
        }
    }

    // Adds the login, a timestamped hash and the registrant id when a user is logged in
    private List<ParcelableNameValuePair> withAuthParams(List<ParcelableNameValuePair> pairs)
    {
        // Whole seconds since the epoch, sent as currenttimestamp and part of the hashed text.
        int ts = (int) (System.currentTimeMillis() / 1000);
        String loWowner = LoginChecker.getLogin(getContext());
        // The hash covers login, timestamp, password and a fixed suffix in that order: login
        // "user1" at ts 1000 hashes "user1" + "1000" + password + suffix. It is built even for a
        // blank login.
        String hash = HtmlText.hashString(loWowner + ts + LoginChecker.getPassword(getContext()) + "HASH_SALT_PLACEHOLDER");
        // With a blank login the list comes back unchanged; the same list is returned in both
        // cases.
        if (!TextHelper.isBlank(loWowner))
        {
            pairs.add(new ParcelableNameValuePair("login", loWowner));
            pairs.add(new ParcelableNameValuePair("hash", hash));
            pairs.add(new ParcelableNameValuePair("currenttimestamp", ts + ""));
            DataRow registrant = LoginChecker.getRegistrant((Context) getActivity());
            pairs.add(new ParcelableNameValuePair("registrant", registrant.getValue("id")));
        }
        return pairs;
    }
}
