/*
 * Shows the results of one voting poll one question at a time, fetching the questions through a
 * support loader and quietly refetching them every 30 seconds. onCreateView reads the "pollid" and
 * "poll" arguments, binds the views and calls setupViews, which starts the first load with a
 * spinner and starts the countdown. Each time the countdown finishes it restarts itself and
 * reloads without the spinner; onLoadFinished stores the questions, clamps currentIndex and draws
 * through showQuestion, which picks either a pie chart with a colour legend or a plain result list
 * from the poll's chart type. The next and previous buttons move currentIndex and grey out at the
 * ends. onDestroyView stops the timer, pending posts and loader and nulls the views, so results
 * arriving afterwards are ignored.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ImageUtil;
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

/**
 * Acts as its own loader callback and click listener, so every load result and button tap for this
 * screen arrives here.
 */
public class PollAnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {

    private Button nextButton;
    private Button previousButton;
    private TextView questionText;
    private TextView questionNumberText;
    private ProgressBar loadingBar;
    private View rootView;
    private TextView votesText;
    private RecyclerView optionsList;
    private RecyclerView colorOptionsList;
    /**
     * Recreated on every refresh cycle by startTimer; it must be cancelled in onDestroyView or its
     * callbacks would touch views that have been nulled.
     */
    private CountDownTimer timer;
    private ProgressBar timerProgress;
    private TextView timeCountText;
    /**
     * Length of the current countdown in milliseconds, set by startTimer before createTimer reads
     * it.
     */
    private long timerMillis;
    /**
     * Holds the number of questions, not options: it is set from questions.size() and bounds the
     * next button.
     */
    private int optionCount;

    private RelativeLayout answerLayout;
    /**
     * Zero-based position of the question on screen; it starts at 0 and survives refreshes,
     * clamped in onLoadFinished.
     */
    private int currentIndex;
    private String pollId;
    /**
     * Parcelable poll passed in the arguments; only its chart type is read, to choose between pie
     * and list rendering.
     */
    private PollObject poll;
    private List<PollQuestion> questions = new ArrayList<>();
    private PieChartView pieChart;
    private TextView autoRefreshText;

    /**
     * Delays each refresh load by 100 ms; its pending posts are removed in onDestroyView.
     */
    private Handler handler = new Handler();
    /**
     * Seconds between automatic refreshes, used both for the countdown length and for the progress
     * circle's maximum.
     */
    private int refreshSeconds = 30;

    public PollAnswerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_poll_answer, container, false);
        // Both arguments must be present: pollId feeds every request and a missing poll would fail
        // later in showQuestion's chart type check.
        pollId = getArguments().getString("pollid");
        poll = getArguments().getParcelable("poll");
        bindViews();
        // Must run after bindViews, because loadPolls and the styling calls use the bound fields.
        setupViews();

        return rootView;
    }



    private void bindViews() {
        questionText = (TextView) rootView.findViewById(R.id.tv_poll_question);
        questionNumberText = (TextView) rootView.findViewById(R.id.tv_question_number);
        nextButton = (Button) rootView.findViewById(R.id.button_next);
        previousButton = (Button) rootView.findViewById(R.id.button_previous);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        // Kept local and hidden at once; this screen only ever shows results, so the empty-state
        // label stays hidden.
        TextView noPollsAvailable = (TextView) rootView.findViewById(R.id.tv_polls_not_available);
        answerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_poll_answer);
        optionsList = (RecyclerView) rootView.findViewById(R.id.recycler_view_options);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        optionsList.setLayoutManager(layoutManager);
        votesText = (TextView) rootView.findViewById(R.id.tv_poll_question_votes);
        timerProgress = (ProgressBar) rootView.findViewById(R.id.progressbarCircle);
        timeCountText = (TextView) rootView.findViewById(R.id.tvTimeCount);
        noPollsAvailable.setVisibility(View.GONE);

        noPollsAvailable.setText(Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.noPollAvailableLabel));
        nextButton.setText(Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.nextAction));
        previousButton.setText(Localization.getLocalizedValue(getActivity(),StringKeys.VotingStrings.resultsPrevLabel));
        // Second list, used only in pie mode as the colour legend, while optionsList is used in
        // list mode.
        colorOptionsList = (RecyclerView) rootView.findViewById(R.id.recycler_view_option_with_color);
        colorOptionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        pieChart = (PieChartView) rootView.findViewById(R.id.pie_chart_view);
        autoRefreshText = (TextView) rootView.findViewById(R.id.tv_auto_refresh);

    }

    private void setupViews() {
        // The first load shows the spinner; later loads from the timer pass false so the visible
        // results stay on screen while refreshing.
        loadPolls(pollId, true);
        ViewStyler.applyTextStyle(questionText);
        ViewStyler.applyTextStyle(questionNumberText);
        ViewStyler.applyTextStyle(votesText);
        ViewStyler.applyBackground(R.id.tv_poll_question_votes, ThemeColors.getColor("buttonBackgroundColor"),rootView);
        ViewStyler.applyTextColor(R.id.button_next, ThemeColors.getColor("textcolorButtons"),nextButton);
        // The button backgrounds are recoloured in place with the theme colour; onClick and
        // onLoadFinished swap this tint for grey to mark a disabled end.
        tintBackground(nextButton.getBackground(), ThemeColors.getColor("buttonBackgroundColor"));
        nextButton.setOnClickListener(this);
        ViewStyler.applyTextColor(R.id.button_previous, ThemeColors.getColor("textcolorButtons"),previousButton);
        tintBackground(previousButton.getBackground(), ThemeColors.getColor("buttonBackgroundColor"));
        previousButton.setOnClickListener(this);
        startTimer(refreshSeconds);
        autoRefreshText.setText(Localization.getLocalizedValue(getActivity(),StringKeys.VotingStrings.autoRefreshLabelAlt));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer, the handler's pending reloads and the loader are all stopped before the views
        // are nulled, so no callback can reach a nulled view.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        getActivity().getSupportLoaderManager().destroyLoader(200004);
        nextButton = null;
        previousButton = null;
        timerProgress = null;
        questionText = null;
        questionNumberText = null;
        loadingBar = null;
        votesText = null;
        timeCountText = null;
        timerProgress = null;
        optionsList = null;
        colorOptionsList = null;
        pieChart = null;
        autoRefreshText = null;
        answerLayout = null;
        rootView = null;
        // Also clears the base class's root view reference.
        super.rootView = null;
    }

    /**
     * Builds the request from the current event id and pollId, then starts or restarts the loader
     * with id 200004, the same id that onLoadFinished switches on and onDestroyView destroys.
     */
    private void loadPolls(String pollId, boolean showLoader) {
        // When showLoader is false the answer layout stays visible and only its content changes
        // when the result arrives.
        if(showLoader) {
            answerLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }

        List<ParcelableNameValuePair> parcelableNameValuePair = new ArrayList<>();
        ParcelableNameValuePair eventId = new ParcelableNameValuePair("eventid", CurrentEvent.getInstance().getEventId());
        ParcelableNameValuePair pollsId = new ParcelableNameValuePair("votingpollid", pollId);
        parcelableNameValuePair.add(eventId);
        parcelableNameValuePair.add(pollsId);

        VotingRequestObject requestObject = new VotingRequestObject(parcelableNameValuePair, true);

        AsyncInputOperations inputOps = new AsyncInputOperations(200004, requestObject);
        inputOps.setTag("Select * from votingpollquestions where votingpollid = "+pollId);
        Bundle args = new Bundle();
        args.putParcelable("votingRequestObject", inputOps);

        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(200004);

        // restartLoader is used when a loader already exists, because initLoader would reuse that
        // loader and ignore the new arguments; forceLoad then starts the work at once in both
        // branches.
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(200004, args, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(200004, args, this).forceLoad();
        }
    }

    /**
     * Cancels any running countdown first so two timers never tick at once. Example: seconds 30
     * gives timerMillis 30000 and a progress maximum of 30, which counts down one step per second.
     */
    private void startTimer(int seconds) {
        if(timer != null) {
            timer.cancel();
        }
        timerMillis = seconds * 1000;
        timerProgress.setMax(seconds); // millis / 1000
        createTimer();
    }

    private void createTimer() {

        // Ticks every 1000 ms; progress and label are both expressed in whole seconds.
        timer = new CountDownTimer(timerMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long timerValue = millisUntilFinished / 1000;
                timerProgress.setProgress((int) (millisUntilFinished / 1000));
                // Formats the remaining seconds as mm:ss; for example 65000 ms gives 65 seconds,
                // shown as "01:05".
                timeCountText.setText( String.format("%02d", timerValue / 60) + ":" + String.format("%02d", timerValue % 60));
            }

            @Override
            public void onFinish() {
                // Restart the countdown and reload the poll results without the loading indicator
                startTimer(refreshSeconds);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        loadPolls(pollId, false);
                    }
                };
                // The reload is posted rather than called directly, 100 ms later, and
                // onDestroyView removes it if the view goes away first.
                handler.postDelayed(runnable, 100);
            }
        };

        timer.start();

    }

    private void tintBackground(Drawable view, int color) {
        // SRC_ATOP keeps the drawable's shape and transparency and replaces its colour with the
        // given one.
        view.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // With 3 questions, going from index 1 to 2 shows the third question and then greys
            // and disables next, because 2 equals optionCount - 1.
            case R.id.button_next:
                currentIndex = currentIndex + 1;
                if (currentIndex < optionCount) {
                    nextButton.setClickable(true);
                    showQuestion(questions, currentIndex, optionCount);
                    previousButton.setClickable(true);
                    tintBackground(previousButton.getBackground(), ThemeColors.getColor("buttonBackgroundColor"));
                    if (currentIndex == optionCount - 1) {
                        tintBackground(nextButton.getBackground(), ContextCompat.getColor(getActivity(), R.color.grey));
                        nextButton.setClickable(false);
                    }
                }
                break;

            case R.id.button_previous:
                // currentIndex never goes below 0; at 0 the previous button is greyed and made
                // unclickable again.
                if (currentIndex > 0)
                    currentIndex = currentIndex - 1;
                if (currentIndex >= 0) {
                    previousButton.setClickable(true);
                    showQuestion(questions, currentIndex, optionCount);
                    nextButton.setClickable(true);
                    tintBackground(nextButton.getBackground(), ThemeColors.getColor("buttonBackgroundColor"));
                    if (currentIndex == 0) {
                        tintBackground(previousButton.getBackground(), ContextCompat.getColor(getActivity(), R.color.grey));
                        previousButton.setClickable(false);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Renders one question: the "n of total" header, the question text, its vote count and its
     * options, using the poll's chart type to choose the view. Example: index 1 of 5 questions
     * shows "2", the localized "of" label and "5".
     */
    private void showQuestion(List<PollQuestion> pollQuestions, int currentIndex, int optionCount) {
        questionNumberText.setText((currentIndex + 1) + " "
                + Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.ofLabel) + " " + optionCount);
        List<Option> options = new ArrayList<>();
        options = pollQuestions.get(currentIndex).getOptions();
        questionText.setText(pollQuestions.get(currentIndex).getQuestion());
        votesText.setText(pollQuestions.get(currentIndex).getVoteCount() + " " + Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.totalVotesLabel));
        PollResultAdapter resultAdapter = new PollResultAdapter(options, getActivity(), getActivity());
        OptionAdapter optionAdapter = new OptionAdapter(options, getActivity());

        // Any chart type other than "pie", ignoring case, falls through to the plain result list.
        if(poll.getChartType().equalsIgnoreCase("pie")) {

            pieChart.setVisibility(View.VISIBLE);
            colorOptionsList.setVisibility(View.VISIBLE);
            optionsList.setVisibility(View.GONE);

            colorOptionsList.setAdapter(optionAdapter);
            colorOptionsList.setNestedScrollingEnabled(false);

            ArrayList<PercentSlice> slices = new ArrayList<>();

            for(Option option : options) {
                // Percentages come either as decimals or as whole numbers
                String per = option.getPercentage().replace("%","");
                float percentage = 0;
                int percentageInteger = 0;
                // Example: "12.5%" parses as a float 12.5, while "45%" parses as the integer 45
                // and is copied into percentage; an option reading "0%" adds no slice. A value
                // that is empty or not numeric once the percent sign is removed throws a number
                // format exception.
                if(per.contains(".")) {
                    percentage = Float.parseFloat(per);
                } else {
                    percentageInteger = Integer.parseInt(per);
                }
                if(percentage == 0 && percentageInteger > 0) {
                    percentage = percentageInteger;
                }
                if(percentage > 0) {
                    // Slices reuse the option's own colour, so they match the circles in the
                    // colour legend; a colour string Color.parseColor cannot read throws an
                    // IllegalArgumentException.
                    int color = Color.parseColor(option.getColor());
                    slices.add(new PercentSlice(percentage, color));
                }
            }

            pieChart.setData(slices);
            // Called on every refresh, so the pie is redrawn each cycle.
            pieChart.animate(true);

        } else {
            pieChart.setVisibility(View.GONE);
            colorOptionsList.setVisibility(View.GONE);
            optionsList.setVisibility(View.VISIBLE);
            optionsList.setAdapter(resultAdapter);
            optionsList.setNestedScrollingEnabled(false);
        }

    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // With null args a null request is passed on to the loader.
        AsyncInputOperations requestObject = null;
        if(args != null) {
            requestObject = args.getParcelable("votingRequestObject");
        }

        return new AsyncOperationLoader<Object>(getActivity(), new VotingLoaderCallbacks(this), requestObject);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // rootView is null only after onDestroyView, so a result that arrives late is dropped
        // instead of touching nulled views.
        if (rootView == null) {
            return;
        }
        switch (loader.getId()) {
            case 200004:

                // The spinner is hidden and the layout shown before the data is checked, so a null
                // or failed result still leaves the layout visible.
                loadingBar.setVisibility(View.GONE);
                answerLayout.setVisibility(View.VISIBLE);
                if(data != null) {
                    VotingResponseObject votingResponseObject = (VotingResponseObject) data;

                    // The status has to be "200" or "dbsuccess", ignoring case, and the message
                    // has to be null; a null status or a non-null message shows the error
                    // snackbar, while any other status changes nothing.
                    if(votingResponseObject.getStatus() != null && votingResponseObject.getMessage() == null) {
                        if (votingResponseObject.getStatus().equalsIgnoreCase("200") ||
                                votingResponseObject.getStatus().equalsIgnoreCase("dbsuccess")) {
                            // currentIndex is kept unless the list shrank below it, so a periodic
                            // refresh redraws the question being viewed.
                            questions = (List<PollQuestion>) votingResponseObject.getResult();
                            if (questions.size() > 0) {
                                optionCount = questions.size();
                                // Example: viewing index 4 of 5 questions when a refresh returns 3
                                // moves currentIndex to 2, the last question.
                                if (currentIndex >= optionCount) {
                                    currentIndex = optionCount - 1;
                                }
                                showQuestion(questions, currentIndex, optionCount);
                                if (currentIndex == 0) {
                                    tintBackground(previousButton.getBackground(), ContextCompat.getColor(getActivity(), R.color.grey));
                                    previousButton.setClickable(false);
                                }
                            }

                            // With a single question there is nowhere to navigate, so both buttons
                            // are hidden; with zero questions nothing is drawn and the previous
                            // content stays.
                            if (questions.size() == 1) {
                                nextButton.setVisibility(View.GONE);
                                previousButton.setVisibility(View.GONE);

                            }
                        }
                    } else {
                        Snackbar.make(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.VotingStrings.somethingWrongAlertMessage), 0).show();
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
     * Builds the pie chart legend: each row shows the option's colour circle and either its text
     * name or its image.
     */
    private class OptionAdapter extends RecyclerView.Adapter {
        private List<Option> options = new ArrayList<>();
        private Context context;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((OptionViewHolder) holder, position);
        }

        public OptionAdapter(List<Option> options, Context context) {
            this.options = options;
            this.context = context;
        }

        public OptionViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_option_with_color, parent, false);
            OptionViewHolder optionViewHolder = new OptionViewHolder(view);
            return optionViewHolder;
        }

        public void bindHolder(OptionViewHolder holder, int position) {
            Option option = options.get(position);
            // The background is the circle drawable set in the holder's constructor, so the cast
            // to GradientDrawable depends on that resource being a gradient shape.
            GradientDrawable drawable = ((GradientDrawable)holder.colorView.getBackground());
            String color = option.getColor();

            drawable.setColor(Color.parseColor(color));
            // Fill and a 2-pixel stroke use the same colour, so the circle looks solid.
            drawable.setStroke(2, Color.parseColor(color));

            // Any option type other than "text", ignoring case, is shown as an image.
            if(option.getOptionType().equalsIgnoreCase("text")) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(option.getName());
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.GONE);
                // With a blank image URL nothing is loaded into the image view.
                if(!TextHelper.isBlank(option.getImageUrl())) {
                    ImageUtil.loadSized(context, option.getImageUrl(), holder.imageView);
                }
            }

        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {

            private View colorView;
            private TextView textView;
            private ImageView imageView;

            public OptionViewHolder(View itemView) {
                super(itemView);
                colorView = itemView.findViewById(R.id.image_view_option_color);
                // Sets the circle background here so that bindHolder only has to recolour it.
                colorView.setBackgroundResource(R.drawable.circle_option_color);
                textView = (TextView) itemView.findViewById(R.id.text_view_option);
                imageView = (ImageView) itemView.findViewById(R.id.image_view_option);
            }
        }
    }
}
