/*
 * Shows a form for asking a question about an event, optionally tied to a session and addressed to
 * a speaker, and sends it through a loader. onCreateView reads the arguments and the anonymous
 * setting from the local database, binds and styles the views, then fills the speaker choice: it
 * reads one speaker row directly when a speaker id is given, or otherwise runs a query through
 * loader 10002. The send menu item validates the input, builds name-value pairs in submitQuestion
 * and starts loader 10001. onLoadFinished either posts a message that navigates back or shows the
 * server error. The flags anonymous, nameFieldsVisible and isSubmitting, plus the selectedSpeaker
 * and speakers fields, are shared between the click handlers, the loader callbacks and the speaker
 * picker adapter.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for both loaders, which it tells apart by id, and as the click listener
 * for the anonymous checkbox and the speaker arrow.
 */
public class AddQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>,View.OnClickListener{

    /**
     * Read from the fragment arguments; a null sessionId means no session, and a non-null
     * speakerId fixes the speaker so no picker is offered.
     */
    private String eventId,speakerId,sessionId;
    private DataRow speaker = null;
    private ImageView anonymousCheckbox,arrowDown;
    private EditText questionInput,nameInput,companyInput;
    private RelativeLayout attendeeDetail,speakersContainer,anonymousRow,attendeeDataInput;
    /**
     * allowAnonymous comes from the settings row; anonymous follows the checkbox;
     * nameFieldsVisible is true only for a logged-out, non-anonymous user; isSubmitting blocks
     * repeated sends until a failed reply clears it; sessionTracked limits analytics to one action
     * per send.
     */
    private boolean allowAnonymous = false,anonymous,sessionTracked,loggedIn,nameFieldsVisible,isSubmitting;
    private TextView speakerName,nameLabel,companyLabel,questionerNameCenter;
    /**
     * The row the question is addressed to; it can be the placeholder "to all" row that
     * onLoadFinished inserts.
     */
    private DataRow selectedSpeaker;
    /**
     * Replaced by the result of loader 10002; the picker adapter receives this same list reference
     * when the dialog opens.
     */
    private List<DataRow> speakers = new ArrayList<>();
    private Dialog speakerDialog;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the send action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_question,null,false);
        // The arguments must be present; getString returns null for a missing key, and later code
        // relies on null speakerId and sessionId to pick its branches.
        Bundle bundle = getArguments();
        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        loggedIn = LoginChecker.isLoggedIn(getActivity());
        // Any value other than "0" (case-insensitive) enables anonymity, so "1" gives true and "0"
        // gives false; a missing row or key leaves it false.
        DataRow questionsetting = DatabaseHelper.queryFirst("questionsettings");
        if(questionsetting!=null) {
            if (questionsetting.hasKey("allowanonymous")) {
                allowAnonymous = !questionsetting.get("allowanonymous").equalsIgnoreCase("0");
            }
        }
        // bindViews must run first, because loadSpeakers calls refreshAnonymousState and sets
        // speakerName, and both use the fields bound here.
        bindViews(rootView);
        loadSpeakers();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The two-argument Html.fromHtml with a mode flag exists only from API 24, so older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT < 24) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle()));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle(), Html.FROM_HTML_MODE_LEGACY));
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Item id 9000 is the id matched in onOptionsItemSelected; the action is always shown in
        // the bar rather than the overflow.
        menu.add(0,9000,0,Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.sendAction)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 9000:
                // While a send is waiting for its reply, further taps do nothing.
                if (isSubmitting) {
                    return super.onOptionsItemSelected(item);
                } else {
                    // Reset so submitQuestion can record one analytics action for this send.
                    sessionTracked = false;
                    if (AppUtils.isOnline(getActivity())) {
                        String questiontext = questionInput.getText().toString().trim();
                        // A logged-out, non-anonymous user must give both a name and a company;
                        // the message shown depends on which field is blank, and both blank gets a
                        // combined message.
                        if (nameFieldsVisible) {
                            if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.pleaseTypeNameAndCompany), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (nameInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.fillNameError), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.fillCompanyError), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                        // This applies when anonymity is allowed but not chosen and the input
                        // fields are shown; both fields blank shows the text under the
                        // markAsAnonymousLabel key instead of the combined message.
                        if (!anonymous && allowAnonymous && attendeeDataInput.getVisibility() == View.VISIBLE) {
                            if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.markAsAnonymousLabel), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (nameInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.fillNameError), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            } else if (companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.fillCompanyError), Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                        // Only a non-blank, trimmed question is sent; isSubmitting is set before
                        // the loader starts, so a second tap during the request is ignored.
                        if (questiontext.length() > 0) {
                            isSubmitting = true;
                            submitQuestion(questiontext);
                        } else {
                            Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.fillQuestionError), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                }
        }
        // Every path ends in the superclass result, so the menu click is never reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void submitQuestion(String questionText) {

        String time = String.valueOf((int) (System.currentTimeMillis() / 1000));
        List<ParcelableNameValuePair> parcelableNameValuePairs = new ArrayList<>();
        // eventid is always sent; the other pairs depend on session, speaker, anonymity and login
        // state.
        parcelableNameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));

        if (sessionId != null) {
            parcelableNameValuePairs.add(new ParcelableNameValuePair("sessionid", sessionId));
            // A session is tracked in preference to a speaker; the speaker is tracked only when
            // there is no session.
            if (!sessionTracked) {
                AnalyticsTracker.instance.trackAction("addquestion", "session", sessionId);
                sessionTracked = true;
            }
        }
        if (selectedSpeaker != null) {
            // The placeholder row carries only the localized "to all" label as its name, so its
            // joined name matches that label case-insensitively and no speakerid is sent, which
            // addresses the question to everyone.
            if (!TextHelper.joinWords(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")).equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.toAllLabel))) {
                parcelableNameValuePairs.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.get("id")));
                if (sessionId == null && !sessionTracked) {
                    AnalyticsTracker.instance.trackAction("addquestion", "speaker", selectedSpeaker.get("id"));
                    sessionTracked = true;
                }
            }
        }
            // The question text is passed through TextHelper.escapeUnicode before it goes into the
            // request.
            parcelableNameValuePairs.add(new ParcelableNameValuePair("description", TextHelper.escapeUnicode(questionText)));
        String anon = anonymous ? "1" : "0";
        parcelableNameValuePairs.add(new ParcelableNameValuePair("anonymous", anon));
        DataRow attendee = null;
        // The session is refreshed before the current user is read, so the registrant id comes
        // from the refreshed state.
        LoginChecker.refreshSession(getContext());
        attendee = LoginChecker.getCurrentUser(getActivity());
        // A non-anonymous user sends only the registrant id. An anonymous, logged-in user also
        // sends the profile name and company, alongside the anonymous flag "1".
        if (!anonymous) {
            if (attendee != null && !TextHelper.isBlank(attendee.get("id"))) {
                parcelableNameValuePairs.add(new ParcelableNameValuePair("registrant", attendee.get("id")));
            }
        } else {
            if (attendee != null && !TextHelper.isBlank(attendee.get("id"))) {
                parcelableNameValuePairs.add(new ParcelableNameValuePair("registrant", attendee.get("id")));
                parcelableNameValuePairs.add(new ParcelableNameValuePair("askbyname", attendee.get("name")));
                parcelableNameValuePairs.add(new ParcelableNameValuePair("askbycompany", attendee.get("company")));
            }
        }
        // Typed values are added only while the fields are required and only when non-blank; the
        // values sent are trimmed.
        if (nameFieldsVisible) {
            if (nameInput.getText() != null && !TextHelper.isBlank(nameInput.getText().toString())) {
                parcelableNameValuePairs.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            }
            if (companyInput.getText() != null && !TextHelper.isBlank(companyInput.getText().toString())) {
                parcelableNameValuePairs.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
            }
        }
        QuestionRequestObject questionObject = new QuestionRequestObject(parcelableNameValuePairs,false);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10001,questionObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
        // If a loader with id 10001 already exists, initLoader would keep it with its old
        // arguments, so restartLoader is used to pass the new bundle; forceLoad starts the work at
        // once.
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10001);
        if(loader!= null) {
            getActivity().getSupportLoaderManager().restartLoader(10001, bundle, this).forceLoad();
        }
        else {
            getActivity().getSupportLoaderManager().initLoader(10001, bundle, this).forceLoad();
        }
        }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Both loader ids build the same loader type, and the request carried in the bundle
        // decides what QuestionApi does; without args the operations object stays null.
        AsyncInputOperations asyncInputOperations = null;
        if (null != args) {
            asyncInputOperations = args.getParcelable("addQuestionRequestObject");
        }
        AsyncDataLoader<Object> asyncDataLoader = new AsyncDataLoader<>(getActivity(), new QuestionApi(getActivity()), asyncInputOperations);
        return asyncDataLoader;
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // 10001 is the question send and 10002 is the speaker query.
        switch (loader.getId()) {
            case 10001:
                // The reply is cast to a JSONObject that needs string "status" and "error" fields.
                // For example, {"status":"200","error":""} counts as success. A reply with status
                // 200 but no error key throws on the second read, leaves error empty and still
                // counts as success.
                if (data != null) {
                    JSONObject response = (JSONObject) data;
                    String statusCode = "";
                    String error = "";
                    try {
                        statusCode = response.getString("status");
                        error = response.getString("error");
                    } catch (JSONException e) {
                        isSubmitting = false;
                        Log.e("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }
                    if (statusCode.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        // Navigation is posted to messageHandler, so goBack runs in a later
                        // message rather than inside this loader callback.
                        messageHandler.sendEmptyMessage(2);
                    } else {
                        isSubmitting = false;
                        Snackbar.make(rootView,error,Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 10002:
                if (data != null) {
                    speakers = (ArrayList<DataRow>) data;
                    // With zero speakers the whole row is hidden. With one speaker the arrow is
                    // hidden, so no picker opens. With more, a "to all" row is inserted at index 0
                    // and selected; for example, 3 speakers become 4 rows with "to all" as the
                    // default.
                    if (speakers.size() == 0) {
                        speakersContainer.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        arrowDown.setVisibility(View.GONE);
                    }
                    if(speakers.size() > 0){
                        selectedSpeaker = speakers.get(0);
                        String speakerSelectedName = TextHelper.joinWords(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerName.setText(speakerSelectedName);
                        if(speakers.size() > 1){
                            // The placeholder carries only a "name" value, which is the localized
                            // label that submitQuestion compares against.
                            DataRow dummyAllSpeaker = new DataRow();
                            String speaker = Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.toAllLabel);
                            dummyAllSpeaker.values.put("name", speaker);
                            speakers.add(0, dummyAllSpeaker);
                            selectedSpeaker = speakers.get(0);
                            speakerName.setText(speaker);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Binds and styles every view and sets the localized labels. For a logged-in user it also
     * fills the profile header with a photo or initials, plus the name and company.
     */
    private void bindViews(View view) {
        final RoundedImageView attendeeImage = (RoundedImageView) view.findViewById(R.id.rounded_image_attendee);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name_attendee);
        TextView tvCompanyName = (TextView) view.findViewById(R.id.tv_company_name_attendee);
        nameInput = (EditText)view.findViewById(R.id.et_name_attendee);
        companyInput = (EditText)view.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = (ImageView) view.findViewById(R.id.image_button_checked_anonymous);
        arrowDown = (ImageView) view.findViewById(R.id.iv_arrow_down);
        speakerName = (TextView) view.findViewById(R.id.tv_speaker_name);
        attendeeDataInput = (RelativeLayout) view.findViewById(R.id.rel_attendee_data_input);
        attendeeDetail = (RelativeLayout) view.findViewById(R.id.rel_attendee_detail);
        TextView innitialsTv = (TextView) view.findViewById(R.id.tv_profile_initial);
        new ImageLoader(getActivity());
        anonymousRow = (RelativeLayout)view.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = (TextView) view.findViewById(R.id.tv_label_name);
        companyLabel = (TextView) view.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) view.findViewById(R.id.tv_speaker);
        TextView anonymousLabel = (TextView) view.findViewById(R.id.tv_post_question_anonymously);
        questionInput = (EditText) view.findViewById(R.id.tv_question);
        speakersContainer = (RelativeLayout) view.findViewById(R.id.rel_show_speakers);
        questionerNameCenter = (TextView) view.findViewById(R.id.tv_questioner_name_center);
        ViewStyler.style(tvName);
        ViewStyler.style(tvCompanyName);
        ViewStyler.style(nameInput);
        ViewStyler.style(companyInput);
        ViewStyler.style(speakerName);
        ViewStyler.style(nameLabel);
        ViewStyler.style(companyLabel);
        ViewStyler.style(speakerLabel);
        ViewStyler.style(anonymousLabel);
        ViewStyler.style(questionInput);
        ViewStyler.style(questionerNameCenter);
        // Each view is styled twice: once with defaults and again by id with the theme text color.
        ViewStyler.style(R.id.tv_name_attendee, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.tv_company_name_attendee, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.et_name_attendee, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.et_company_attendee, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.tv_speaker_name, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.tv_label_name, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.tv_label_company, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.tv_post_question_anonymously, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.tv_question, ThemeColors.getColor("textcolor"), view);
        ViewStyler.style(R.id.tv_questioner_name_center, ThemeColors.getColor("textcolor"), view);
        nameLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.namePlaceholder));
        companyLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.companyPlaceholder));
        speakerLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.speakerLabelAlt));
        anonymousLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.postAnonymouslyLabel));
        questionInput.setHint(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.typeQuestionLabel));
        view.setBackgroundColor(Color.TRANSPARENT);
        // Both views route to onClick, which dispatches on the view id.
        anonymousCheckbox.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        if (loggedIn) {
            // Assumes getCurrentUser returns a row whenever isLoggedIn is true, since hasKey is
            // called on it directly.
            final DataRow attendee = LoginChecker.getCurrentUser(getActivity());
            if (attendee.hasKey("imageurl")) {
                // When the callback's onComplete runs, the image view is hidden and the initials
                // of firstname and name are shown in its place, the same as when there is no image
                // URL at all.
                ImageUtil.ImageCallback cb = new ImageUtil.ImageCallback() {
                    @Override
                    public void onComplete() {
                        attendeeImage.setVisibility(View.GONE);
                        TextView tvAttendee = (TextView) view.findViewById(R.id.tv_profile_initial);
                        tvAttendee.setVisibility(View.VISIBLE);
                        tvAttendee.setText(HtmlText.getInitial(attendee.get("firstname")) + HtmlText.getInitial(attendee.get("name")));
                    }
                };
                ImageUtil.loadWithCallback(getActivity(), attendee.get("imageurl"), attendeeImage, cb);
            } else {
                attendeeImage.setVisibility(View.GONE);
                TextView tvAttendee = (TextView) view.findViewById(R.id.tv_profile_initial);
                tvAttendee.setVisibility(View.VISIBLE);
                tvAttendee.setText(HtmlText.getInitial(attendee.get("firstname")) + HtmlText.getInitial(attendee.get("name")));
            }

            tvName.setText(attendee.getOrDefault("firstname", "") + " " + attendee.getOrDefault("name", ""));
            // getOrDefault makes this at least a single space, so the trim check catches a user
            // with neither name part; for example, both parts missing gives " ", which skips the
            // block.
            String attendeeName = attendee.getOrDefault("firstname", "") + " " + attendee.getOrDefault("name", "");
            if(attendeeName != null && attendeeName.trim().length() > 0) {
                tvName.setVisibility(View.VISIBLE);
                tvCompanyName.setVisibility(View.VISIBLE);
                tvName.setText(attendeeName);
                questionerNameCenter.setVisibility(View.GONE);
                // With a company, the name and company are shown on their own lines; without one,
                // both lines are hidden and the name moves to the centered view.
                if (attendee.hasKey("company")) {
                    tvCompanyName.setText(attendee.get("company"));
                } else {
                    tvName.setVisibility(View.GONE);
                    tvCompanyName.setVisibility(View.GONE);
                    questionerNameCenter.setVisibility(View.VISIBLE);
                    questionerNameCenter.setText(attendeeName);
                }
            }
        }
    }


    /**
     * Applies the anonymous and login layout first, then either reads one speaker row directly or
     * queries the speaker list through loader 10002.
     */
    private void loadSpeakers() {
        refreshAnonymousState();
        if (speakerId != null) {
            // Expects the speaker row to exist; the arrow is hidden, and the speakers list stays
            // empty, so the picker never opens.
            speaker = DatabaseHelper.queryFirst("speakers", "id", speakerId);
            selectedSpeaker = speaker;
            speakerName.setText(TextHelper.joinWords(speaker.get("firstname"), speaker.get("name")));
            arrowDown.setVisibility(View.GONE);
        } else {
            // Lists only speakers with allowQandA = 1 for the event. With a session, it lists
            // instead the speakers joined to that session, ordered by name. The ids are joined
            // into the SQL text as they are.
            String query1 = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + eventId;
            if (sessionId != null) {
                query1 = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + sessionId + " ORDER BY speakers.name";
            }
            QuestionRequestObject questionObject = new QuestionRequestObject(query1);
            AsyncInputOperations asyncInputOperations = new AsyncInputOperations(10002, questionObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);
            // restartLoader is always used here so each view creation runs the query again with
            // the current bundle.
            getActivity().getSupportLoaderManager().restartLoader(10002, bundle, this).forceLoad();
        }
    }

    /**
     * Logged-out users see the input fields, with required labels when not anonymous and optional
     * labels when anonymous; logged-in users see their profile instead. Called at creation and
     * again on each checkbox toggle.
     */
    private void refreshAnonymousState() {
        if (!loggedIn) {
            attendeeDetail.setVisibility(View.GONE);
            attendeeDataInput.setVisibility(View.VISIBLE);
            if (!anonymous) {
                nameLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.namePlaceholder));
                companyLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.companyPlaceholder));
                nameFieldsVisible = true;
            } else {
                nameLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.nameOptionalLabel));
                companyLabel.setText(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.companyOptionalLabel));
                nameFieldsVisible = false;
            }
        } else {
            attendeeDetail.setVisibility(View.VISIBLE);
            attendeeDataInput.setVisibility(View.GONE);
        }
        if (!allowAnonymous) {
            anonymousRow.setVisibility(View.GONE);
        } else {
            anonymousRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new dialog on each call, with a list of the current speakers separated by
     * theme-colored dividers.
     */
    private void showSpeakerDialog() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.selectSpeakerAction));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(dialogLayout);
        speakerDialog.setCancelable(true);
        RecyclerView recyclerView = (RecyclerView) speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        GradientDrawable gd = new GradientDrawable();
        // A 2 by 2 rectangle gives the divider its thickness of 2 pixels.
        gd.setSize(2,2);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(ThemeColors.getColor("cellSeparator"));

        ((DividerItemDecoration) itemDecoration).setDrawable(gd);

        recyclerView.addItemDecoration(itemDecoration);
        RecyclerView.Adapter myAdapter = new SpeakerAdapter(speakers);
        recyclerView.setAdapter(myAdapter);
        speakerDialog.show();

    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Toggles the flag, swaps the checkbox image and reapplies the layout, so the labels
            // and nameFieldsVisible follow the new state.
            case R.id.image_button_checked_anonymous:
                if(anonymous == false) {
                    anonymous = true;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                    refreshAnonymousState();
                }
                else {
                    anonymous = false;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                    refreshAnonymousState();
                }
                break;
            case R.id.iv_arrow_down:
                // The picker opens only with at least two entries, which, because of the
                // placeholder, means at least two real speakers were loaded.
                if (speakers.size() > 1) {
                    showSpeakerDialog();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Remove instance references
        super.onDestroyView();
        // Every field cleared here is rebound by bindViews on the next onCreateView; the flags,
        // speakers and selectedSpeaker are left as they are.
        questionInput = null;
        nameInput = null;
        companyInput = null;
        anonymousCheckbox = null;
        arrowDown = null;
        attendeeDetail = null;
        speakersContainer = null;
        anonymousRow = null;
        attendeeDataInput = null;
        nameLabel = null;
        companyLabel = null;
        speakerName = null;
        questionerNameCenter = null;
        speakerDialog = null;
        rootView = null;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment; only
     * message 2, the successful send, is acted on.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 2) {
                goBack();
            }
        }
    };

    /**
     * Lists the speaker rows in the picker dialog. A tap selects the row, updates the shown name
     * and closes the dialog.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter {
        class SpeakerViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;

            SpeakerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the fragment's speakers list rather than the adapter's own field;
                        // both hold the same list passed in showSpeakerDialog, so positions match,
                        // and position 0 is the "to all" row when it was inserted.
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());
                        String selectedSpeakerName = TextHelper.joinWords(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerName.setText(selectedSpeakerName);
                        speakerDialog.dismiss();
                    }
                });
                nameText = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                ViewStyler.style(nameText);
                ViewStyler.style(R.id.text_view_speaker_name, ThemeColors.getColor("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * The list shown in the dialog, set once in the constructor.
         */
        private List<DataRow> speakers;

        SpeakerAdapter(List<DataRow> speakers) {
            this.speakers = speakers;
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SpeakerViewHolder h = (SpeakerViewHolder) holder;
            DataRow speaker = speakers.get(position);
            String speakerName = TextHelper.joinWords(speaker.get("firstname"), speaker.get("name"));
            // The list shows the name converted from HTML to plain text, while the selected name
            // is set on speakerName as joined, without this step.
            speakerName = HtmlText.plainText(Html.fromHtml(speakerName).toString());
            h.nameText.setText(speakerName);
        }

        @Override
        public int getItemCount() {
            // Equal to the row count, including the "to all" placeholder when present.
            return speakers.size();
        }
    }
}
