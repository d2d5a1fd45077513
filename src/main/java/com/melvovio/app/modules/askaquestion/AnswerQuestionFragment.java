/*
 * Shows one stored question with its asker, its target speaker and any answer, and lets a speaker
 * send an answer to the server. onCreateView reads the question, event and role arguments, loads
 * the question row from the local database, binds and styles the views, then fills them in
 * populateQuestion. Tapping the send menu item builds a signed parameter list in sendAnswer and
 * starts loader 100014. onLoadFinished checks the reply and, on success, posts message 2 to the
 * handler, which closes the screen. The isSubmitting flag is shared between the menu handler and
 * the loader reply so that only one send runs at a time.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringKeys.AskQuestionStrings;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that is also its own loader callback, so the send request, its loader and the reply
 * handling all use the single id 100014 together with the bundle key "addQuestionRequestObject".
 */
public class AnswerQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {

    private RoundedImageView questionerImage;
    private TextView questionerName;
    private TextView companyNameQuestioner;
    private TextView questionToSpeaker;
    private TextView answerText;
    private TextView questionerInitial;
    private TextView speakerInitial;
    private TextView anonymousNameText;
    private EditText answerEditText;
    private ImageView anonymousImage;
    private RelativeLayout answerFromSpeakerLayout;
    private RelativeLayout typeAnswerLayout;
    private RoundedImageView speakerImage;
    private TextView speakerName;
    private TextView speakerCompanyName;
    private View rootView;
    private MenuItem sendMenuItem;
    private TextView speakerNameCenter;

    /**
     * Arguments read in onCreateView; registrantRole decides whether the send item and the answer
     * field are enabled.
     */
    private String questionId;
    private String eventId;
    private String registrantRole;
    /**
     * Row of the "question" table whose id equals questionId; it is null when no row matched, and
     * populateQuestion then leaves every view as bindViews styled it.
     */
    private DataRow questionData;
    private DataRow speakerData = null;
    private String existingAnswer;
    /**
     * True when question_isanswered is present and is anything other than "0", so "1" or "2" both
     * count as answered, while a missing value leaves it false.
     */
    private boolean isAnswered;
    /**
     * Set just before a request starts and cleared only by a matching reply that is not answered;
     * while it is true, taps on the send item do nothing.
     */
    private boolean isSubmitting;

    /**
     * Message 2 is posted from onLoadFinished after a successful send and pops back to the
     * previous screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    getActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment machinery attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_answer, null, false);

        Bundle arg = getArguments();
        questionId = arg.getString("questionid");
        eventId = arg.getString("eventid");
        registrantRole = arg.getString("registrant_role");

        // The question must be loaded before bindViews and populateQuestion run, because
        // populateQuestion reads questionData, isAnswered and existingAnswer.
        questionData = DatabaseHelper.queryFirst("question", "id", questionId);
        if (questionData != null) {
            String ans = questionData.get("question_isanswered");
            existingAnswer = questionData.get("question_answer");
            if (ans != null) {
                // Compared without regard to case, so only the exact string "0" means unanswered.
                isAnswered = !ans.equalsIgnoreCase("0");
            }
        }
        // Views are bound first because populateQuestion writes straight into these fields.
        bindViews(rootView);
        populateQuestion();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 9012 is the id of the "send answer" menu item
        sendMenuItem = menu.add(0, 9012, 0, Localization.getLocalizedValue(getActivity(), AskQuestionStrings.sendAction));
        sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        sendMenuItem.setVisible(false);
        // Only an unanswered question viewed with the speaker role shows the send item. Enabling
        // the answer field here reverses the setEnabled(false) in populateQuestion; for other
        // roles the key listener was also removed there, so the field stays read-only.
        if(isAnswered){
            sendMenuItem.setVisible(false);
        }
        else if(registrantRole.equalsIgnoreCase(AskQuestionStrings.speakerRole)){
            sendMenuItem.setVisible(true);
            answerEditText.setEnabled(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 9012:
                // A tap while a send is in flight is ignored. Otherwise there are three checks in
                // order: connectivity, then a non-empty trimmed answer, then the send. Each failed
                // check only shows a snackbar and leaves isSubmitting false.
                if(!isSubmitting){
                    if (AppUtils.isOnline(getActivity())) {
                        String answer = answerEditText.getText().toString().trim();
                        // Trimming means an answer of only spaces, such as "   ", has length 0 and
                        // gets the fill-answer error rather than being sent.
                        if (answer.length() > 0) {
                            isSubmitting = true;
                            sendAnswer(answer);
                        } else {
                            Snackbar.make(rootView,
                                    Localization.getLocalizedValue(getActivity(), AskQuestionStrings.fillAnswerError),
                                    Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Snackbar.make(rootView,
                                Localization.getLocalizedValue(getActivity(), AskQuestionStrings.checkinNoInternetLabelAsk),
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendAnswer(String answer) {
        // Current time in whole seconds: the millisecond clock divided by 1000 and truncated to an
        // int. This one string is used both in the hash input and as the currenttimestamp field.
        String str1 = String.valueOf((int) (System.currentTimeMillis() / 1000L));
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        ParcelableNameValuePair eventIdNVP = new ParcelableNameValuePair("eventid", eventId);
        // The question id is taken from the loaded row, not from the questionId argument, and
        // onLoadFinished compares the reply against this same row id.
        ParcelableNameValuePair questionIdNVP = new ParcelableNameValuePair("questionid", questionData.get("id"));
        // The answer is sent through escapeUnicode; stored answers are shown through
        // unescapeUnicode in populateQuestion.
        ParcelableNameValuePair answerNVP = new ParcelableNameValuePair("answer", TextHelper.escapeUnicode(answer));
        String login = LoginChecker.getLogin(getContext());
        // request signature: login + timestamp + password + salt
        String hashString = login + str1 + LoginChecker.getPassword(getContext()) + "YOUR_API_SALT";
        hashString = HtmlText.hashString(hashString);

        ParcelableNameValuePair loginNVP = new ParcelableNameValuePair("login", login);
        ParcelableNameValuePair hashNVP = new ParcelableNameValuePair("hash", hashString);
        ParcelableNameValuePair timestampNVP = new ParcelableNameValuePair("currenttimestamp", str1);

        nameValuePairs.add(eventIdNVP);
        nameValuePairs.add(questionIdNVP);
        nameValuePairs.add(answerNVP);
        nameValuePairs.add(loginNVP);
        nameValuePairs.add(hashNVP);
        nameValuePairs.add(timestampNVP);

        // Six pairs in this order: eventid, questionid, answer, login, hash, currenttimestamp.
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, true);
        // Operation id 100014 matches the loader id used below and the case checked in
        // onLoadFinished.
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100014,
                questionRequestObject
        );

        Bundle bundle = new Bundle();
        // Key read back by onCreateLoader.
        bundle.putParcelable("addQuestionRequestObject", asyncInputOperations);

        // restartLoader replaces any loader with this id so the new arguments are used, and
        // forceLoad starts the request.
        getActivity()
                .getSupportLoaderManager()
                .restartLoader(100014, bundle, this)
                .forceLoad();
    }

    private void populateQuestion() {
        boolean isAnonymous;
        if (questionData != null) {
            DataRow questionerData = DatabaseHelper.queryFirst("registrant", "id", questionData.get("question_registrantid"));
            // A missing anonymous flag defaults to "0", so only "1" hides the asker's identity.
            isAnonymous = questionData.getOrDefault("question_anonymous", "0").equalsIgnoreCase("1");

            String qName = questionData.get("question_askedbyname");
            String qCompany = questionData.get("question_askedbycompany");

            // Four cases pick what identifies the asker: the anonymous flag; no registrant row
            // fields, which falls back to the name and company stored on the question; a
            // registrant with a picture URL; and a registrant without one, which shows initials
            // text.
            if (isAnonymous) {
                questionerName.setVisibility(View.GONE);
                companyNameQuestioner.setVisibility(View.GONE);
                anonymousNameText.setVisibility(View.VISIBLE);

                anonymousNameText
                        .setText(Localization.getLocalizedValue(getActivity(), AskQuestionStrings.anonymousLabel));
                questionerImage.setVisibility(View.GONE);
                anonymousImage.setVisibility(View.VISIBLE);
                questionerInitial.setVisibility(View.GONE);
            } else if (questionerData.values.size() == 0) {
                if (qName != null) {
                    questionerName.setText(qName);
                    if (qCompany != null) {
                        companyNameQuestioner.setText(qCompany);
                    }
                    questionerImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                } else {
                    questionerName.setVisibility(View.GONE);
                    companyNameQuestioner.setVisibility(View.GONE);
                    anonymousNameText.setVisibility(View.VISIBLE);

                    anonymousNameText.setText(
                            Localization.getLocalizedValue(getActivity(), AskQuestionStrings.anonymousLabel));
                    questionerImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                    questionerInitial.setVisibility(View.GONE);
                }
            } else {
                // The picture view is shown first; if the image loader calls onComplete, the
                // picture is hidden and the initials view shows the escaped first name and name
                // joined with no space.
                if (questionerData.has("imageurl")) {

                    questionerImage.setVisibility(View.VISIBLE);
                    questionerInitial.setVisibility(View.GONE);

                    ImageUtil.ImageCallback imageCallback = new ImageUtil.ImageCallback() {

                        @Override
                        public void onComplete() {
                            questionerImage.setVisibility(View.GONE);
                            questionerInitial.setVisibility(View.VISIBLE);
                            questionerInitial.setText(HtmlText.escapeHtml(
                                    questionerData.get("firstname"))
                                            + HtmlText.escapeHtml(
                                                    questionerData.get("name")
                                            ));
                        }
                    };
                    ImageUtil.loadWithCallback(getActivity(), questionerData.get("imageurl"), questionerImage, imageCallback);
                } else {
                    questionerImage.setVisibility(View.GONE);
                    questionerInitial.setVisibility(View.VISIBLE);
                    questionerInitial.setText(HtmlText.escapeHtml(
                            questionerData.get("firstname"))
                                    + HtmlText.escapeHtml(
                                    questionerData.get("name")
                            ));
                }
                // Missing parts default to "", so a registrant with neither field gives " ", which
                // trims to length 0 and falls to the anonymous label in the else branch.
                String questionerNm = questionerData.getOrDefault("firstname", "") + " " +
                        questionerData.getOrDefault("name", "");
                if (questionerNm != null && questionerNm.trim().length() > 0) {
                    questionerName.setVisibility(View.VISIBLE);
                    companyNameQuestioner.setVisibility(View.VISIBLE);
                    questionerName.setText(questionerNm);
                    anonymousNameText.setVisibility(View.GONE);

                    // Without a company, the name moves from the two-line name/company pair to the
                    // single anonymousNameText view, so no empty company line is left.
                    if (questionerData.has("company")) {
                        companyNameQuestioner.setText(questionerData.get("company"));
                    } else {
                        questionerName.setVisibility(View.GONE);
                        companyNameQuestioner.setVisibility(View.GONE);
                        anonymousNameText.setVisibility(View.VISIBLE);

                        anonymousNameText.setText(questionerNm);
                    }
                } else {
                    questionerName.setVisibility(View.GONE);
                    companyNameQuestioner.setVisibility(View.GONE);
                    anonymousNameText.setVisibility(View.VISIBLE);

                    anonymousNameText
                            .setText(Localization.getLocalizedValue(getActivity(), AskQuestionStrings.anonymousLabel));
                    questionerImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                }
            }

            // Question text is stored escaped and unescaped for display, as the answer text is.
            questionToSpeaker.setText(TextHelper.unescapeUnicode(questionData.get("question_description")));

            // Without a speaker id, the speaker views keep their bound state; with one, the
            // picture-or-initials choice mirrors the asker's, except that the name is built with
            // TextHelper.joinWords.
            String speakerId = questionData.get("question_speakerid");
            if (speakerId != null) {
                speakerData = DatabaseHelper.queryFirst("speakers", "id", speakerId);
                if (speakerData.has("imageurl")) {

                    speakerImage.setVisibility(View.VISIBLE);
                    speakerInitial.setVisibility(View.GONE);

                    ImageUtil.ImageCallback imageCallback = new ImageUtil.ImageCallback() {

                        @Override
                        public void onComplete() {
                            speakerImage.setVisibility(View.GONE);
                            speakerInitial.setVisibility(View.VISIBLE);
                            String speakerFullName =
                                    TextHelper.joinWords(
                                            speakerData.get("firstname"),
                                            speakerData.get("name")
                                    );
                            speakerInitial.setText(HtmlText.escapeHtml(speakerFullName));
                        }
                    };
                    ImageUtil.loadWithCallback(getActivity(), speakerData.get("imageurl"), speakerImage, imageCallback);

                } else {
                    speakerImage.setVisibility(View.GONE);
                    speakerInitial.setVisibility(View.VISIBLE);
                    String speakerFullName =
                            TextHelper.joinWords(
                                    speakerData.get("firstname"),
                                    speakerData.get("name")
                            );
                    speakerInitial.setText(HtmlText.escapeHtml(speakerFullName));
                }
                String speakerNm = TextHelper.joinWords(
                        speakerData.get("firstname"),
                        speakerData.get("name")
                );

                // A name that is blank after trimming shows the anonymous label in the centred
                // speaker view and sets the anonymous profile drawable on the speaker image.
                if (speakerNm != null) {
                    if (speakerNm.trim().length() > 0) {
                        speakerName.setVisibility(View.VISIBLE);
                        speakerCompanyName.setVisibility(View.VISIBLE);
                        speakerName.setText(speakerNm);

                        // As with the asker, a speaker without a company has the name shown alone
                        // in speakerNameCenter instead of the name/company pair.
                        if (speakerData.has("company")) {
                            speakerCompanyName.setText(speakerData.get("company"));
                        } else {
                            speakerName.setVisibility(View.GONE);
                            speakerCompanyName.setVisibility(View.GONE);

                            speakerNameCenter.setVisibility(View.VISIBLE);
                            speakerNameCenter.setText(speakerNm);
                        }
                    } else {
                        speakerName.setVisibility(View.GONE);
                        speakerCompanyName.setVisibility(View.GONE);

                        speakerNameCenter.setVisibility(View.VISIBLE);
                        speakerNameCenter
                                .setText(Localization.getLocalizedValue(getActivity(), AskQuestionStrings.anonymousLabel));
                        speakerImage.setImageResource(R.drawable.profile_anonymous);
                    }
                }
            }

            // The field starts disabled for every role; onCreateOptionsMenu re-enables it only for
            // a speaker on an unanswered question.
            answerEditText.setEnabled(false);
            // Answered with text shows the answer block. Answered with a null answer shows the
            // input block as a read-only hint saying it was answered during the presentation.
            // Unanswered shows the input block with a waiting hint.
            if (isAnswered) {
                answerFromSpeakerLayout.setVisibility(View.VISIBLE);
                typeAnswerLayout.setVisibility(View.GONE);

                if (existingAnswer == null) {
                    answerFromSpeakerLayout.setVisibility(View.GONE);
                    typeAnswerLayout.setVisibility(View.VISIBLE);
                    answerEditText.setHint(Localization.getLocalizedValue(getActivity(),
                            AskQuestionStrings.answeredDuringPresentationLabel));
                    answerEditText.setEnabled(false);
                    answerEditText.setKeyListener(null);

                } else {
                    answerText.setText(TextHelper.unescapeUnicode(questionData.get("question_answer")));
                }
            } else {
                answerFromSpeakerLayout.setVisibility(View.GONE);
                typeAnswerLayout.setVisibility(View.VISIBLE);
                answerEditText.setHint(Localization.getLocalizedValue(getActivity(),
                        AskQuestionStrings.waitingForAnswerLabel));

                // A speaker gets an empty hint and keeps the key listener so the field can be
                // typed in once enabled. Any other role loses the key listener, so the field stays
                // read-only.
                if (registrantRole.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
                    answerEditText.setHint("");
                } else {
                    answerEditText.setEnabled(false);
                    answerEditText.setKeyListener(null);
                }
            }
        }
    }

    /**
     * Binds every view field, applies the shared text style and the theme's "textcolor" to the
     * text views, and sets the waiting hint as a default that populateQuestion may replace.
     */
    private void bindViews(View rootView) {
        questionerImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        questionerName = (TextView) rootView.findViewById(R.id.tv_name_questioner);
        companyNameQuestioner = (TextView) rootView.findViewById(R.id.tv_company_name_questioner);
        questionToSpeaker = (TextView) rootView.findViewById(R.id.tv_question_to_speaker);
        answerText = (TextView) rootView.findViewById(R.id.tv_answer);
        answerEditText = (EditText) rootView.findViewById(R.id.edit_text_answer);
        anonymousNameText = (TextView) rootView.findViewById(R.id.tv_questioner_name_anonymous);
        questionerInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial);
        answerFromSpeakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_answer_from_speaker);
        typeAnswerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_question_type_answer);
        speakerImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_speaker);
        speakerName = (TextView) rootView.findViewById(R.id.tv_name_speaker);
        speakerCompanyName = (TextView) rootView.findViewById(R.id.tv_company_name_speaker);
        speakerInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial_speaker);
        speakerNameCenter = (TextView) rootView.findViewById(R.id.tv_speaker_name_center);
        anonymousImage = (ImageView) rootView.findViewById(R.id.image_view_anonymous);

        ViewStyler.applyStyle(questionerName);
        ViewStyler.applyStyle(questionToSpeaker);
        ViewStyler.applyStyle(answerText);
        ViewStyler.applyStyle(answerEditText);
        ViewStyler.applyStyle(anonymousNameText);
        ViewStyler.applyStyle(speakerName);
        ViewStyler.applyStyle(speakerNameCenter);

        ViewStyler.applyColor(R.id.tv_name_questioner,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.tv_company_name_questioner,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.tv_question_to_speaker,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.tv_answer,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.edit_text_answer,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.tv_name_speaker,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.tv_company_name_speaker,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.tv_questioner_name_anonymous,
                ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.applyColor(R.id.tv_speaker_name_center,
                ThemeColors.getColor("textcolor"), rootView);

        // Default hint; populateQuestion replaces it for answered questions and clears it for
        // speakers.
        answerEditText.setHint(Localization.getLocalizedValue(getActivity(), AskQuestionStrings.waitingForAnswerLabel));
        rootView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * args is null when the loader is built without a bundle, and the loader then gets a null
     * input; sendAnswer always passes the bundle holding the request.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations addQuestionAsyncInput = null;
        if (args != null) {
            addQuestionAsyncInput = args.getParcelable("addQuestionRequestObject");
        }

        // The loader runs the request through QuestionApi and hands its result to onLoadFinished.
        return new AsyncDataLoader<>(
                getActivity(),
                new QuestionApi(getActivity()),
                addQuestionAsyncInput
        );
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        switch (loader.getId()) {
            case 100014:
                // A null result, a reply with no id, or an id that differs from the loaded
                // question's id is ignored, and isSubmitting stays true.
                if (data != null) {
                    DataRow response = (DataRow) data;
                    if (response != null
                            && response.get("id") != null
                            && (response.get("id").equalsIgnoreCase(questionData.get("id")))) {
                        // A reply marked answered "1" confirms the send and closes the screen
                        // through the handler; any other value clears isSubmitting so the speaker
                        // can tap send again.
                        if (response.get("question_isanswered").equalsIgnoreCase("1")) {
                            Snackbar.make(rootView, Localization.getLocalizedValue(
                                    getActivity(), AskQuestionStrings.answerSentLabel), Snackbar.LENGTH_LONG)
                                    .show();
                            handler.sendEmptyMessage(2);
                        } else {
                            isSubmitting = false;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * View references are dropped when the view is destroyed so the fragment does not keep the old
     * view tree; onCreateView and onCreateOptionsMenu assign them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        anonymousImage = null;
        answerEditText = null;
        answerFromSpeakerLayout = null;
        typeAnswerLayout = null;
        questionerImage = null;
        speakerImage = null;
        sendMenuItem = null;
        speakerNameCenter = null;
        answerText = null;
        companyNameQuestioner = null;
        questionerName = null;
        speakerCompanyName = null;
        speakerName = null;
        questionToSpeaker = null;
        questionerInitial = null;
        speakerInitial = null;
        rootView = null;
    }
}
