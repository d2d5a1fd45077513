/*
 * Runs a single poll one question at a time: it fetches the poll's questions, shows the first
 * unanswered one, submits the chosen answer, and then advances or finishes. Work flows through two
 * loaders on the activity's support LoaderManager: id 200002 fetches the questions and id 200003
 * posts one answer, and both report back to onLoadFinished. The fragment holds the question list,
 * the current index and the selected answer id across those callbacks, while the option adapter
 * reports each choice through onResult. After the last answer, a posted handler message leads to
 * returnPollResult, which leaves the screen and may open the results screen.
 */
package com.melvovio.app.modules.voting;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncOperationLoader;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, ResultCallback {
    private View rootView;
    private TextView questionText;
    private RecyclerView optionsList;
    private RelativeLayout questionLayout;
    private ProgressBar progressBar;
    private Button voteButton;
    private TextView questionNumberText;
    private TextView notAvailableText;
    private PollOptionAdapter optionsAdapter;
    private String selectedAnswerId;
    /**
     * Replaced wholesale by the result of the 200002 load; until then it is empty, so everything
     * that indexes into it must wait for that load.
     */
    private List<PollQuestionObject> questions = new ArrayList<>();
    private String pollId;
    private PollObject poll;
    /**
     * Set together with the list on a successful fetch; onLoadFinished compares
     * currentQuestionIndex with questionCount - 1 to tell whether the answer just sent was the
     * last one.
     */
    private int questionCount;
    private int currentQuestionIndex = 0;

    /**
     * Message 2 is the only one handled; posting it rather than calling returnPollResult directly
     * lets the current click or loader callback finish before the fragment navigates away.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                returnPollResult();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poll_question, container, false);

        // Both arguments must be supplied by the caller: pollId drives the requests, and poll
        // supplies the confirmation text, the results flag and the name used for the results
        // screen.
        pollId = getArguments().getString("pollid");
        poll = getArguments().getParcelable("poll");

        // Views are bound before setupViews because setupViews starts the load and styles the same
        // views at once.
        bindViews();
        setupViews();

        return rootView;
    }

    private void bindViews() {
        questionText = (TextView) rootView.findViewById(R.id.tv_poll_question);
        questionNumberText = (TextView) rootView.findViewById(R.id.tv_question_number);
        voteButton = (Button) rootView.findViewById(R.id.button_vote);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        notAvailableText = (TextView) rootView.findViewById(R.id.tv_polls_not_available);
        questionLayout = (RelativeLayout) rootView.findViewById(R.id.rel_poll_question);
        optionsList = (RecyclerView) rootView.findViewById(R.id.recycler_view_options);

        // Options are listed vertically; the adapter itself is attached later, in showQuestion,
        // once the questions have arrived.
        LinearLayoutManager layoutManger = new LinearLayoutManager(getActivity());
        optionsList.setLayoutManager(layoutManger);

        notAvailableText.setVisibility(View.GONE);
        notAvailableText.setText(
            Localization.getLocalizedValue(
                getActivity(), StringKeys.VotingStrings.noPollAvailableLabel
            )
        );

        voteButton.setText(
            Localization.getLocalizedValue(
                getActivity(), StringKeys.VotingStrings.voteAction
            )
        );
    }

    private void setupViews() {
        // The fetch starts before styling, but its result is always delivered through
        // onLoadFinished, so the styling below is done before any question is shown.
        loadQuestions(pollId);

        ViewStyler.styleTextView(questionText);
        ViewStyler.setTextColor(R.id.tv_poll_question, ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.styleTextView(questionNumberText);
        ViewStyler.setTextColor(R.id.tv_question_number, ThemeColors.getColor("textcolor"), rootView);
        ViewStyler.setButtonTextColor(R.id.button_vote, ThemeColors.getColor("textcolorButtons"), voteButton);

        voteButton.setOnClickListener(this);

        // The cast requires the button's background to be a GradientDrawable; fill and one-pixel
        // stroke share the theme color so the border blends with the fill.
        GradientDrawable drawable = (GradientDrawable) voteButton.getBackground();
        int voteFillColor = ThemeColors.getColor("buttonBackgroundColor");
        drawable.setColor(voteFillColor);
        drawable.setStroke(1, voteFillColor);
    }

    /**
     * Hides the question area and shows the spinner until onLoadFinished for id 200002 reverses
     * this.
     */
    private void loadQuestions(String pollId) {
        questionLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        List<ParcelableNameValuePair> parameters = new ArrayList<>();

        parameters.add(new ParcelableNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        parameters.add(new ParcelableNameValuePair("pollid", pollId));
        // The device's ANDROID_ID is sent as "udid", so the server sees the same device id on both
        // the fetch and the answer request.
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        parameters.add(new ParcelableNameValuePair("udid", androidId));
        VotingRequestObject votingQuestionsRequestObject = new VotingRequestObject(parameters, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(200002, votingQuestionsRequestObject);

        // The SQL text is attached as the tag of the operation, alongside the network parameters
        // in the request object.
        String query = "Select * from votingpollquestions where votingpollid = " + pollId;
        asyncInputOperations.setTag(query);

        Bundle args = new Bundle();
        args.putParcelable("votingRequestObject", asyncInputOperations);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // restartLoader is used when a loader with this id already exists, because initLoader
            // would reuse that loader and ignore the new args; forceLoad then starts the load
            // straight away in either case.
            Loader<Object> loader = activity.getSupportLoaderManager().getLoader(200002);
            if (loader != null) {
                activity.getSupportLoaderManager().restartLoader(200002, args, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200002, args, this).forceLoad();
            }
        }
    }

    private void showQuestion(List<PollQuestionObject> questionObjects, int questionNumber, int questionCount) {
        // questionNumber is zero-based, so index 1 of 5 shows as "2", the localized "of" word and
        // "5".
        questionNumberText.setText((questionNumber + 1) + " " + Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.ofLabel) + " " + questionCount);
        List<Option> options = new ArrayList<>();
        options = questionObjects.get(questionNumber).getOptions();
        questionText.setText(questionObjects.get(questionNumber).getName());
        // A new adapter is built for every question, with this fragment as its ResultCallback, so
        // the options shown always belong to the current question.
        optionsAdapter = new PollOptionAdapter(options, getActivity(), getActivity(), this);
        optionsList.setAdapter(optionsAdapter);
        optionsList.setNestedScrollingEnabled(false);
    }

    // Index after the last answered question, or 0 when every question is answered
    private int findAnsweredIndex(List<PollQuestionObject> questions) {
        List<Integer> answers = new ArrayList<>();
        int index = 0;
        for (PollQuestionObject question : questions) {
            index = question.getIsAnswered().equalsIgnoreCase("1") ? questions.indexOf(question) + 1 : index;
        }
        return index == questions.size() ? 0 : index;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_vote:
                // No option chosen yet, or the choice was cleared after the previous answer, so
                // the user is asked to pick one.
                if (selectedAnswerId == null) {
                    Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.emptyVoteAlertMessage), Snackbar.LENGTH_LONG).show();
                } else {
                    if (AppUtils.isOnline(getActivity())) {
                        int questionIndex = 0;
                        // The index is never set below zero in this class, so the current question
                        // is used as it stands.
                        if (currentQuestionIndex >= 0) {
                            questionIndex = currentQuestionIndex;
                        }
                        PollQuestionObject question = questions.get(questionIndex);
                        submitAnswer(question);
                    } else {
                        Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.checkinNoInternetLabel), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Hides the question while the answer is sent; the 200003 branch of onLoadFinished shows it
     * again.
     */
    private void submitAnswer(PollQuestionObject question) {
        questionLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> parameters = new ArrayList<>();

        parameters.add(new ParcelableNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        // The answer request uses the "votingpoll..." parameter names, unlike the "pollid" name
        // used when fetching questions.
        parameters.add(new ParcelableNameValuePair("votingpollid", pollId));
        parameters.add(new ParcelableNameValuePair("votingpollquestionid", question.getQuestionId()));
        parameters.add(new ParcelableNameValuePair("votingpollquestionanswerid", selectedAnswerId));
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        parameters.add(new ParcelableNameValuePair("udid", androidId));

        VotingRequestObject votingQuestionsRequestObject = new VotingRequestObject(parameters, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(200003, votingQuestionsRequestObject);

        Bundle args = new Bundle();
        args.putParcelable("votingRequestObject", asyncInputOperations);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Same restart-or-init rule as loadQuestions, here for the answer loader 200003.
            Loader<Object> loader = activity.getSupportLoaderManager().getLoader(200003);
            if (loader != null) {
                activity.getSupportLoaderManager().restartLoader(200003, args, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200003, args, this).forceLoad();
            }
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations asyncInputOperations = null;
        // With no args the loader still gets built, but with a null operation.
        if (args != null) {
            asyncInputOperations = args.getParcelable("votingRequestObject");
        }
        // Both loader ids share this factory; the operation inside the bundle decides which
        // request is made.
        return new AsyncOperationLoader<>(getActivity(), new VotingLoaderCallbacks(this), asyncInputOperations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Dispatches on the loader id: 200002 is the question fetch and 200003 is the answer
        // submission.
        switch (loader.getId()) {
            case 200002:
                // The spinner is hidden and the layout shown before the response is checked, so a
                // null result just leaves the question area visible with nothing loaded.
                progressBar.setVisibility(View.GONE);
                questionLayout.setVisibility(View.VISIBLE);
                if (data != null) {
                    VotingResponseObject response = (VotingResponseObject) data;
                    // A response counts only when it has a status and no message; a message with
                    // no valid status is handled in the else branch, which also hides the vote
                    // button.
                    if (response.getStatus() != null && response.getMessage() == null) {
                        // Either "200" or "dbsuccess" is accepted, compared without regard to
                        // case.
                        if (response.getStatus().equalsIgnoreCase("200") || response.getStatus().equalsIgnoreCase("dbsuccess")) {
                            questions = (List<PollQuestionObject>) response.getResult();
                            if (questions.size() > 0) {
                                questionCount = questions.size();
                                // Resumes after the last answered question, or at the start when
                                // all are answered, as findAnsweredIndex works out.
                                currentQuestionIndex = findAnsweredIndex(questions);
                                showQuestion(questions, currentQuestionIndex, questionCount);
                            } else if (questions.size() == 0) {
                                // An empty list replaces the question area with the "no poll
                                // available" label.
                                questionLayout.setVisibility(View.GONE);
                                notAvailableText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String anErrorOccurredLabel = Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.somethingWrongAlertMessage);
                            Snackbar.make(rootView, anErrorOccurredLabel, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        String anErrorOccurredLabel = Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.somethingWrongAlertMessage);
                        Snackbar.make(rootView, anErrorOccurredLabel, Snackbar.LENGTH_LONG).show();
                        voteButton.setVisibility(View.GONE);
                    }
                }
                break;
            case 200003:
                questionLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (data != null) {
                    VotingResponseObject response = (VotingResponseObject) data;
                    // Only status "200" means the answer was stored; any other status shows the
                    // response message, looked up as a localization key, and leaves the same
                    // question in place.
                    if (response.getStatus().equalsIgnoreCase("200")) {
                        // For example, with questionCount 3 the answer sent from index 2 is the
                        // last one.
                        if (currentQuestionIndex == (questionCount - 1)) {
                            // A non-blank confirmation text is first shown in a dialog; otherwise
                            // the results step is posted at once.
                            if (!TextHelper.isBlank(poll.getConfirmationText())) {
                                final Dialog dialog = new Dialog(getActivity());
                                // The dialog cannot be cancelled, so the OK button is the only way
                                // to go on to returnPollResult.
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.poll_confirmation_dialog);
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                Window window = dialog.getWindow();
                                lp.copyFrom(window.getAttributes());
                                // Copies the window's current attributes and then widens them, so
                                // the dialog spans the screen width and wraps its height.
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                window.setAttributes(lp);

                                TextView confirmationText = (TextView) dialog.findViewById(R.id.text_view_confirmation);
                                Button okButton = (Button) dialog.findViewById(R.id.button_confirmation_ok);

                                confirmationText.setText(poll.getConfirmationText());
                                ViewStyler.setButtonTextColor(R.id.button_confirmation_ok, ThemeColors.getColor("textcolorButtons"), okButton);
                                GradientDrawable drawable = (GradientDrawable) okButton.getBackground();
                                int backgroundColor = ThemeColors.getColor("buttonBackgroundColor");
                                drawable.setColor(backgroundColor);
                                drawable.setStroke(1, backgroundColor);
                                okButton.setText(
                                        Localization.getLocalizedValue(
                                                getActivity(), StringKeys.VotingStrings.okButtonLabel
                                        )
                                );
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Hides both the question and the spinner so nothing is
                                        // left showing while the fragment navigates away.
                                        questionLayout.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        handler.sendEmptyMessage(2);
                                    }
                                });

                                dialog.show();
                            } else {
                                questionLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                handler.sendEmptyMessage(2);
                            }
                        } else {
                            // Moves to the next question; the bound check keeps the index inside
                            // the list before showQuestion reads from it.
                            currentQuestionIndex++;
                            if (currentQuestionIndex < questionCount) {
                                showQuestion(questions, currentQuestionIndex, questionCount);
                            }
                            // Clears the stored choice so the next vote has to come from a fresh
                            // selection on the new question.
                            onResult((String) null);
                        }
                    } else {
                        String anErrorOccurredLabel = Localization.getLocalizedValue(getActivity(), response.getMessage());
                        Snackbar.make(rootView, anErrorOccurredLabel, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void returnPollResult() {
        // Goes back first, then opens the results screen with the poll and its id only when
        // showResultsInApp is "1".
        FormNavigator.goBack(this);

        Intent intent = new Intent();
        intent.putExtra("pollid", poll.getPollId());
        intent.putExtra("poll", poll);
        if (poll.getShowResultsInApp().equalsIgnoreCase("1")) {
            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.RESULT_FRAGMENT, poll.getName());
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onResult(String answerId) {
        // Receives the chosen option id from the adapter; null is also used, from onLoadFinished,
        // to clear the selection.
        selectedAnswerId = answerId;
    }

    @Override
    public void onDestroyView() {
        // Destroying both loaders here stops their results from arriving after the views below are
        // set to null.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportLoaderManager().destroyLoader(200002);
            activity.getSupportLoaderManager().destroyLoader(200003);
        }
        super.onDestroyView();
        voteButton = null;
        progressBar = null;
        questionText = null;
        questionNumberText = null;
        optionsList = null;
        questionLayout = null;
        notAvailableText = null;
        optionsAdapter = null;
        rootView = null;
        // BaseFragment keeps its own rootView field, separate from the one in this class, so it is
        // cleared as well.
        super.rootView = null;
    }
}
