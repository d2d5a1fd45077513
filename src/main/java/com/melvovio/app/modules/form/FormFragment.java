/*
 * Runs a multi-screen form. It loads the form's details through a background task, then shows one
 * screen fragment at a time in a container and keeps per-screen answers keyed by screen index. The
 * next and previous buttons move a single screenIndex: next validates and stores the current
 * screen's answers first, and may skip ahead along branching options. Previous pops the fragment
 * back stack and takes its index from the screen it reveals. Submit posts the whole answers map
 * through a second background task when online, or saves it locally when offline, then shows a
 * confirmation or returns.
 */
package com.melvovio.app.modules.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment
        extends BaseFragment
        implements View.OnClickListener, BackgroundTaskUtil.BackgroundTaskListener {

    /**
     * The form is looked up by launcherId when it is non-blank, otherwise by linkedObjectId;
     * onCreate, onCreateView and fetchDetails all apply this same precedence.
     */
    private String launcherId;
    private String linkedObjectId;

    /**
     * Screen rows of the current form in display order; screenIndex indexes into this list.
     */
    private List<DataRow> screens;
    /**
     * Detail row of the loaded form; it stays null until handleDetailsResult runs, and
     * showAnonymousOption and the submit paths read its "id" and flags.
     */
    private DataRow currentForm;
    private TextView indicatorText;
    private Button nextButton;
    private Button previousButton;
    private Button submitButton;
    private View anonymousContainer;
    private View anonymousSeparator;
    /**
     * Answers per screen index, each a JSONArray of field answer objects; collectAnswers replaces
     * a screen's whole entry, while updateAnswers edits single fields inside it.
     */
    private HashMap<Integer, JSONArray> answers = new HashMap<>();
    /**
     * Values of sticky fields keyed by field id, gathered in collectAnswers and saved only once a
     * submission succeeds or is queued offline.
     */
    private HashMap<String, String> stickyValues = new HashMap<>();
    /**
     * True when any option of any field in this form names a next screen; it hides the "x of y"
     * indicator because screens may be skipped.
     */
    private boolean hasBranching = false;
    private String confirmationText;
    /**
     * "1" when the anonymous checkbox is selected, "0" otherwise; it is sent with both the online
     * and the offline submission.
     */
    private String anonymousFlag = "0";
    private int screenIndex = 0;
    /**
     * Both task ids are used as switch case labels in performTask and onPostTask. They must stay
     * final and be set from literals, or those switches no longer compile.
     */
    private final String submitTaskId = "TASK_ID_SUBMIT";
    private final String detailsTaskId = "TASK_ID_GET_DETAILS";
    /**
     * Set when the server or the details row reports a prior submission for a slide-in launcher
     * form; after that, next and submit only show a dialog.
     */
    private boolean alreadySubmitted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps answers, screenIndex and the loaded screens across
        // configuration changes instead of reloading the form.
        setRetainInstance(true);
        if (getArguments() == null) {
            FormNavigator.goBack(this);
        } else {
            launcherId = getArguments().getString("launcherid", "");
            linkedObjectId = getArguments().getString("linkedObjectId", "");
            // With neither id there is nothing to load, so the fragment leaves at once; otherwise
            // the page view is tracked under whichever id will be used.
            if (TextHelper.isBlank(launcherId) && TextHelper.isBlank(linkedObjectId)) {
                AppConfig.Logger.logTagged("Form UI", "LauncherId & LinkedObjectId not found");
                FormNavigator.goBack(FormFragment.this);
            } else if (TextHelper.isBlank(launcherId)) {
                AnalyticsTracker.instance.trackPage("linkedobject", linkedObjectId);
            } else {
                AnalyticsTracker.instance.trackPage("launcher", launcherId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (TextHelper.isBlank(this.launcherId)) {
            // Same id precedence as onCreate: the linked object id is used only when there is no
            // launcher id.
            ModuleLoader.loadModule(FormFragment.this, ModuleLoader.buildModuleUrl("44", "detail", linkedObjectId));
        } else {
            ModuleLoader.loadModule(FormFragment.this, ModuleLoader.buildModuleUrl("44", "detail", launcherId));
        }
        View v = inflater.inflate(R.layout.layout_form, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        indicatorText = (TextView) view.findViewById(R.id.tv_indicator);
        indicatorText.setTextColor(ThemeColors.getThemeColor("textcolor"));
        nextButton = (Button) view.findViewById(R.id.bt_next);
        previousButton = (Button) view.findViewById(R.id.bt_prev);
        submitButton = (Button) view.findViewById(R.id.bt_submit);
        anonymousContainer = view.findViewById(R.id.ll_post_anonymous);
        anonymousSeparator = view.findViewById(R.id.view_anonymous_separator);
        TextView anonymousTextView = (TextView) view.findViewById(R.id.tv_check_box_value);
        anonymousTextView.setText(Localization.getLocalizedValue(getContext(), "survey_checkbox_anonymous"));

        int textColor = ThemeColors.getThemeColor("textcolorButtons");
        int backgroundColor = ThemeColors.getThemeColor("buttonBackgroundColor");

        nextButton.setTextColor(textColor);
        previousButton.setTextColor(textColor);
        submitButton.setTextColor(textColor);

        nextButton.setTypeface(null, Typeface.BOLD);
        previousButton.setTypeface(null, Typeface.BOLD);
        submitButton.setTypeface(null, Typeface.BOLD);

        // The casts require the button backgrounds in the layout to be GradientDrawable shapes;
        // any other drawable throws ClassCastException here.
        GradientDrawable nextDrawable = (GradientDrawable) nextButton.getBackground();
        nextDrawable.setColor(backgroundColor);
        nextDrawable.setCornerRadius(10);
        
        GradientDrawable previousDrawable = (GradientDrawable) previousButton.getBackground();
        previousDrawable.setColor(backgroundColor);
        previousDrawable.setCornerRadius(10);

        GradientDrawable submitDrawable = (GradientDrawable) submitButton.getBackground();
        submitDrawable.setColor(backgroundColor);
        submitDrawable.setCornerRadius(10);
        
        nextButton.setText(Localization.getLocalizedValue(getContext(), "form_action_next"));
        previousButton.setText(Localization.getLocalizedValue(getContext(), "form_action_previous"));

        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        anonymousContainer.setOnClickListener(this);
        // Starts the details task; the screens are built only later, when onPostTask hands the
        // result to handleDetailsResult.
        loadDetails();
        ViewStyler.applyStyles((ViewGroup) view);
    }

    @Override
    public boolean shouldHideTitle() {
        // Navigates back and reports that the title should not be hidden.
        FormNavigator.goBack(FormFragment.this);
        return false;
    }

    private void loadDetails() {
        BackgroundTaskUtil.executeTaskWithLoadingDialog(FormFragment.this, detailsTaskId, null);
    }

    private void setScreens(List<DataRow> screens) {
        // An empty or null list means no usable form: online it simply closes, offline it shows
        // the connection message, whose OK or cancel also closes the form.
        if (null == screens || screens.isEmpty()) {
            if (AppUtils.isOnline(getContext())) {
                FormNavigator.goBack(FormFragment.this);
            } else {
                showMessage(FormFragment.this.getContext(), Localization.getLocalizedValue(getActivity(), "general_alert_message_please_check_your_connection"), false);
            }
        } else {
            this.screens = screens;
            // Always restarts at the first screen, so calling this again with the same list resets
            // the flow after a submission.
            screenIndex = 0;
            showScreen(screens.get(screenIndex));
        }
    }

    private void showScreen(DataRow screen) {
        // The fragment may be detached when this runs from a task callback; without an activity
        // there is no fragment manager to add the screen to.
        if(getActivity() == null) return;

        updateButtons();
        try {
            Bundle args = new Bundle();
            args.putInt("KEY_FORM_SCREEN_INDEX", screenIndex);

            Intent intent = new Intent();
            intent.putExtras(args);
            // The screen fragment is created from this intent: the class to build is named by
            // "clazz", and KEY_FORM_SCREEN_INDEX tells it which screen it shows.
            intent.putExtra("clazz", FormListener.class.getCanonicalName());

            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (null != manager) {
                FragmentTransaction transaction = manager.beginTransaction();
                if (null != transaction) {
                    if (null != getView() && null != getView().findViewById(R.id.fl_form_screen)) {
                        // The first screen is added without a back stack entry while the stack is
                        // empty, so popping back from later screens always ends on it; every later
                        // screen is pushed under its index as the entry name.
                        if (screenIndex == 0 && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                            transaction.add(R.id.fl_form_screen, FormNavigator.createFragment(getActivity(), intent)).commit();
                        } else {
                            transaction.add(R.id.fl_form_screen, FormNavigator.createFragment(getActivity(), intent)).addToBackStack("" + screenIndex).commit();
                        }

                    }
                }
            }

        } catch (Exception e) {
            // Any failure while building or adding the screen closes the form and skips the
            // indicator update.
            FormNavigator.goBack(FormFragment.this);
            return;
        }
        updateIndicator();
    }

    private void updateIndicator() {

        if (hasBranching) {
            indicatorText.setVisibility(View.GONE);
        } else {
            // The format gets a 1-based position and the total, e.g. screenIndex 0 of 3 screens
            // gives 1 and 3.
            indicatorText.setText(String.format(Localization.getLocalizedValue(getContext(), "form_label_screen_x_of_x_android"), (screenIndex + 1), screens.size()));
        }
    }

    private void updateButtons() {
        // The anonymous option is hidden first and shown again only on the final screen, or on a
        // form with a single screen.
        hideAnonymousOption();

        int count = screens.size();

        if (1 < count) {
            // On the last screen of a multi-screen form the method returns before the enable step
            // at the end, so submit keeps its current enabled state there.
            if ((screenIndex + 1) == count) {
                submitButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                showAnonymousOption();
                return;
            } else {
                // The first screen has no screen before it, so "previous" is hidden there.
                if (screenIndex == 0) {
                    previousButton.setVisibility(View.GONE);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                }
                nextButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
            }
        } else {
            submitButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            showAnonymousOption();
        }

        // On every other screen, next and submit start disabled until the screen reports valid
        // input through setNextEnabled.
        nextButton.setEnabled(false);
        submitButton.setEnabled(false);


    }

    private void hideAnonymousOption() {
        anonymousContainer.setVisibility(View.GONE);
        anonymousSeparator.setVisibility(View.GONE);
    }

    private void showAnonymousOption() {
        // Requires currentForm to be loaded; a missing flag counts as "0", which leaves the option
        // hidden.
        String allowAnonymousSubmission = currentForm.getString("allowanonymoussubmissions", "0");

        if (allowAnonymousSubmission.equals("1")) {
            anonymousContainer.setVisibility(View.VISIBLE);
            anonymousSeparator.setVisibility(View.VISIBLE);
        }
    }

    private void goToNextScreen() {
        // Stays on the last screen instead of running past the end of the list.
        if (screens.size() > screenIndex + 1) {
            screenIndex++;
            showScreen(screens.get(screenIndex));
        }
    }

    private void goToPreviousScreen() {
        FormListener fragment = null;
        // Going back is allowed only when past the first screen.
        if (screenIndex > 0 && screens.size() > screenIndex - 1) {
            screenIndex--;
            popBackStack();
            Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
            if (null != f && f instanceof FormListener) {
                fragment = (FormListener) f;
            }
            if (null != fragment) {
                screenIndex = fragment.getScreenIndex();
            }
        }
        updateButtons();
        if (null != fragment) {
            // The revealed screen was already answered once, so its next or submit button is
            // enabled at once instead of waiting for new input.
            setNextEnabled(true);
        }
        updateIndicator();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                // After a reported prior submission, next and submit only show the dialog;
                // previous and the checkbox keep working.
                if(alreadySubmitted) {
                    showAlreadySubmittedDialog();
                } else {
                    handleNext();
                }
                break;
            case R.id.bt_prev:
                goToPreviousScreen();
                break;
            case R.id.bt_submit:
                if(alreadySubmitted) {
                    showAlreadySubmittedDialog();
                } else {
                    submit();
                }
                break;
            case R.id.ll_post_anonymous:
                ImageView checkBox = (ImageView) v.findViewById(R.id.iv_checkbox);
                // Each click toggles the checkbox image between checked and unchecked and sets
                // anonymousFlag to match.
                checkBox.setSelected(!checkBox.isSelected());

                int color = ThemeColors.getThemeColor("actionImageOverlayColor");
                Drawable checkImage = ViewStyler.tintDrawable(v.getContext(), R.drawable.ic_check, color);
                checkBox.setImageDrawable(checkImage);

                if (checkBox.isSelected()) {
                    checkBox.setImageDrawable(checkImage);
                } else {
                    checkBox.setImageResource(R.drawable.ic_uncheck);
                }
                anonymousFlag = checkBox.isSelected() ? "1" : "0";
                break;
        }
    }

    private void handleNext() {
        if (collectAnswers()) {
            // only if everything is right switch to the next screen
            goToNextScreen();
        }
    }

    /**
     * Collects the data entered on the current screen and stores it in answers.
     * If any required answer is not valid, moving to the next screen is not allowed.
     *
     * @return answered or not
     */
    private boolean collectAnswers() {

        // Answers are read from the views of the screen fragment currently in the container, not
        // from stored state.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);

        boolean isAnswered = false;

        if (null == fragment)
            return isAnswered;

        JSONArray formData = new JSONArray();

        isAnswered = true;

        String nextScreenId = "";

        View fragmentView = fragment.getView();
        boolean requiredFocus = false;//focus on the first required field that is not valid
        // Only direct AgendaTypes children of the LinearLayout inside a ScrollView are read; any
        // other screen layout gives an empty answer array that still counts as answered.
        if (fragmentView instanceof ScrollView) {

            LinearLayout fieldss = (LinearLayout) ((ScrollView) fragmentView).getChildAt(0);
            int count = fieldss.getChildCount();
            for (int index = 0; index < count; index++) {
                View fieldTemp = fieldss.getChildAt(index);
                if (fieldTemp instanceof AgendaTypes) {
                    AgendaTypes fieldView = (AgendaTypes) fieldTemp;
                    if (fieldView.isValid()) {
                        Object data = fieldView.getData();
                        if (null != data) {
                            if (data instanceof JSONObject) {
                                // A field's data may be one JSONObject or a JSONArray of several;
                                // both are flattened into one array for the screen, and other data
                                // types are dropped.
                                formData.put(data);
                            } else if (data instanceof JSONArray) {
                                JSONArray temp = (JSONArray) data;
                                for (int index2 = 0, length = temp.length(); index2 < length; index2++) {
                                    try {
                                        formData.put(temp.get(index2));
                                    } catch (JSONException e) {
                                        AppConfig.Logger.logTagged("Form UI", "Error while getting field data : " + e.getMessage());
                                    }
                                }
                            }
                        }
                        if (fieldView.isSticky()) {
                            stickyValues.put(fieldView.getFieldId(), fieldView.getStickyValue());
                        }
                        // Only the first branching field with a non-blank next screen id decides
                        // where the form goes.
                        if (fieldView.hasBranchingOption() && TextHelper.isBlank(nextScreenId)) {
                            nextScreenId = fieldView.getNextScreenId();
                        }
                    } else if (fieldView.isRequired()) {
                        fieldView.showError();
                        // Every invalid required field shows its error, but focus moves only to
                        // the first one.
                        if (!requiredFocus) {
                            requiredFocus = true;
                            fieldView.getParent().requestChildFocus(fieldView, fieldView);
                        }
                        isAnswered = false;
                    }
                }
            }
        }

        if (isAnswered) {
            //this is to make sure that the answer data is cleared when user tries to go back and change the answers
            answers.put(screenIndex, formData);

            // A next screen id of "0" or blank means no branch, so the form continues to the
            // following screen.
            if (!TextHelper.isBlank(nextScreenId) && !"0".equals(nextScreenId)) {
                jumpToScreen(nextScreenId);
            }
        }

        return isAnswered;
    }

    /**
     * Sets screenIndex to one before the target, because goToNextScreen increments it next; e.g. a
     * matching screen at position 4 sets 3, which becomes 4. With no match, screenIndex is
     * unchanged and the form continues in order.
     */
    private void jumpToScreen(String nextScreenId) {
        int count = screens.size();
        for (int index = 0; index < count; index++) {
            DataRow screen = screens.get(index);
            String screenId = screen.getString("id", "");
            if (nextScreenId.equals(screenId)) {
                screenIndex = index - 1;
                break;
            }
        }
    }

    private void submit() {
        if (collectAnswers()) {
            if (AppUtils.isOnline(getContext())) {
                // The answers map is the task's user data; submitData runs the upload and
                // handleSubmitResult deals with its result.
                BackgroundTaskUtil.executeTaskWithDialog(FormFragment.this, submitTaskId, answers, Localization.getLocalizedValue(getContext(), "photosharer_alert_message_uploading"));
            } else {
                // Offline, the submission is saved locally on a separate thread, while sticky
                // values are saved and the message shown at once; the message's OK leads to the
                // confirmation screen, then closes the form.
                submitInBackground();
                saveStickyValues(stickyValues);
                showMessage(getContext(), Localization.getLocalizedValue(getContext(), "form_alert_message_offline"), true);
                clearFormCache();
            }
        }
    }

    private void clearFormCache() {
        ApiClient.clearCache(getContext());
    }

    private void submitInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The two literal arguments "" and "0" are passed to FormManager as they stand;
                // currentForm must be loaded or getString fails here.
                new FormManager().saveSubmission(getContext(), currentForm.getString("id"), answers, launcherId, linkedObjectId, "", "0", anonymousFlag);
            }
        }).start();
    }

    /**
     * OK and cancel do the same thing: when confirm is set the confirmation screen opens first,
     * then this fragment navigates back either way.
     */
    private void showMessage(Context context, String message, final boolean confirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(Localization.getLocalizedValue(getActivity(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (confirm) {
                    showConfirmation();
                }
                closeForm();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (confirm) {
                    showConfirmation();
                }
                closeForm();
            }
        });
        builder.show();
    }

    private void closeForm() {
        FormNavigator.goBack(FormFragment.this);
    }

    public void popBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (null != manager) {
            // The pop runs immediately so that goToPreviousScreen can find the revealed screen
            // fragment right after this call.
            manager.popBackStackImmediate();
        }
    }

    public DataRow getScreen(int index) {
        DataRow row = null;
        // Returns null for indexes at or past the end of the screen list.
        if (index < screens.size()) {
            row = screens.get(index);
        }
        return row;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go on to the screen fragment in the container, since the screen's
        // fields are the ones asking for permissions.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
        if (null != f && f instanceof FormListener) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPreTask(String s) {

    }

    @Override
    public Object performTask(String taskId, Object userData) {
        // Dispatches on the task id; any id other than the two task constants yields null.
        switch (taskId) {
            case detailsTaskId:
                return fetchDetails(userData);
            case submitTaskId:
                return submitData(userData);
        }
        return null;
    }

    private Object fetchDetails(Object userData) {
        FormManager manager = new FormManager();
        if (TextHelper.isBlank(launcherId)) {
            return manager.getFormForLinkedObject(getContext(), linkedObjectId);
        }
        return manager.getFormForLauncher(getContext(), launcherId);
    }

    private Object submitData(Object userData) {
        Object result = null;
        // Only a HashMap, the answers map passed by submit, is uploaded; anything else yields
        // null, which handleSubmitResult reports as an error.
        if (null != userData && userData instanceof HashMap) {
            FormManager manager = new FormManager();
            result = manager.submitForm(getContext(), currentForm.getString("id"), (HashMap<Integer, JSONArray>) userData, launcherId, linkedObjectId, anonymousFlag);
        }
        return result;
    }

    @Override
    public void onPostTask(String taskId, Object result) {
        switch (taskId) {
            case detailsTaskId:
                handleDetailsResult(result);
                break;
            case submitTaskId:
                handleSubmitResult(result);
                break;
        }
    }

    private void handleSubmitResult(Object result) {
        if(result != null && result instanceof JSONObject) {
            // The current event's launcher view style decides what follows a submission: "slidein"
            // keeps the form open and restarts it, any other style closes it. A matching event row
            // must exist, or this line throws.
            String formViewStyle = DatabaseHelper.queryFirst("events","id",CurrentEvent.getInstance().getEventId()).getString("launcherview", "");

            JSONObject jsonObject = (JSONObject) result;
            // On success the form is tracked, sticky values are saved and the confirmation screen
            // opens; control then falls through to the restart-or-close step below.
            if("1".equals(jsonObject.optString("status","0"))) {
                AnalyticsTracker.instance.trackAction("submittedform", "form", currentForm.getString("id"));
                if(!stickyValues.isEmpty()) {
                    saveStickyValues(stickyValues);
                }
                showConfirmation();
            } else if("Already Submitted".equals(jsonObject.optString("error",""))){
                if(TextHelper.isBlank(launcherId)) {
                    showMessage(this.getContext(), Localization.getLocalizedValue(this.getContext(), "form_error_alreadyfilledin"), false);
                    return;
                } else {
                    if(!formViewStyle.equals("slidein")) {
                        showMessage(this.getContext(), Localization.getLocalizedValue(this.getContext(), "form_error_alreadyfilledin"), false);
                        return;
                    }
                    alreadySubmitted = true;
                    showAlreadySubmittedDialog();
                    screenIndex = 0;
                    setScreens(screens);
                    return;
                }
            }

         // Reached after success and after any other status: a slide-in launcher form restarts at
         // the first screen, and any other form closes.
         if (!(TextHelper.isBlank(launcherId)) && formViewStyle.equals("slidein")) {
                screenIndex = 0;
                setScreens(screens);
            } else {
             FormNavigator.goBack(FormFragment.this);
         }
        } else {
            Toast.makeText(getContext(), Localization.getLocalizedValue(this.getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveStickyValues(HashMap<String,String> values) {
        FormManager manager = new FormManager();
        manager.saveStickyValues(getContext(), values);
    }

    public boolean hasBranchingFlow() {
        return hasBranching;
    }

    private void handleDetailsResult(Object result) {
        if(result != null && result instanceof DataRow) {

            if(null != getView()) {
                getView().findViewById(R.id.iv_form_loading_place_holder).setVisibility(View.GONE);
            }

            DataRow detailRow = (DataRow) result;

            // The same prior-submission rule as handleSubmitResult: only a slide-in launcher form
            // stays open, with next and submit blocked by alreadySubmitted.
            if (detailRow.getBoolean("KEY_ALREADY_SUBMITTED")) {
                if (TextHelper.isBlank(launcherId)) {
                    showMessage(FormFragment.this.getContext(), Localization.getLocalizedValue(getContext(), "form_error_alreadyfilledin"), false);
                    return;
                } else {
                    String formViewStyle = DatabaseHelper.queryFirst("events","id",CurrentEvent.getInstance().getEventId()).getString("launcherview", "");
                    if (!formViewStyle.equals("slidein")) {
                        showMessage(FormFragment.this.getContext(), Localization.getLocalizedValue(getContext(), "form_error_alreadyfilledin"), false);
                        return;
                    }
                    alreadySubmitted = true;
                }
            }


            // currentForm must be set before setScreens, because updateButtons calls
            // showAnonymousOption, which reads it.
            currentForm = detailRow;
            String buttonTitle = currentForm.getString("submissionbuttonlabel");
            confirmationText = currentForm.getString("submissionconfirmationtext");
            // A blank label falls back to the localized default submit text.
            if(TextHelper.isBlank(buttonTitle)) {
                buttonTitle = Localization.getLocalizedValue(getContext(), "form_action_submit");
            }
            submitButton.setText(buttonTitle);

            // Looks for any field option in this form's screens with a non-null next screen id;
            // any row at all marks the form as branching.
            List<DataRow> screenFlowRows = DatabaseHelper.queryRaw("select formflow_nextscreenid from formfieldoptions where formflow_nextscreenid IS NOT NULL AND formfieldid IN ( select id from formfields where formscreenid IN ( select id from formscreens where formid=" + detailRow.getString("id") + "))");

            hasBranching = !screenFlowRows.isEmpty();

            // Screens are sorted by order_value plus zero, which makes SQLite compare the values
            // as numbers, so "10" sorts after "9".
            List<DataRow> screens = DatabaseHelper.queryAllOrdered("formscreens", "formscreens.formid", currentForm.getString("id"), "order_value +0 ASC");

            setScreens(screens);

        } else {
            Toast.makeText(getContext(), Localization.getLocalizedValue(this.getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            FormNavigator.goBack(FormFragment.this);
        }
    }

    private void showAlreadySubmittedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Localization.getLocalizedValue(getContext(), "form_error_alreadyfilledin"));
        builder.setPositiveButton(Localization.getLocalizedValue(getActivity(), "general_alert_button_ok"), null);
        builder.show();
    }

    private void showConfirmation() {
        String title = Localization.getLocalizedValue(getContext(), "form_title_complete");
        Intent intent = new Intent();
        // The form's own confirmation text goes to the confirmation screen under the key
        // "ConfirmationText".
        intent.putExtra("ConfirmationText", confirmationText);
        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.confirmationClassName, title);
    }

    @Override
    public void onCancelTask(String s, Object o) {

    }

    public void setNextEnabled(boolean isEnabled) {
        // next button is disabled till and unless the user fills all values
        if (nextButton.getVisibility() == View.VISIBLE) {
            if (isEnabled) {
                nextButton.setAlpha(1F);
            } else {
                nextButton.setAlpha(0.5F);
            }
            nextButton.setEnabled(isEnabled);
        } else if (submitButton.getVisibility() == View.VISIBLE) {
            if (isEnabled) {
                submitButton.setAlpha(1F);
            } else {
                submitButton.setAlpha(0.5F);
            }
            submitButton.setEnabled(isEnabled);
        }
    }

    public JSONArray getAnswers(int screenIndex) {
        // Returns null when nothing has been stored for that screen index.
        return answers.get(screenIndex);
    }

    private List<JSONObject> toJsonList(JSONArray array) {
        // Keeps only the entries that are JSONObjects, in order; updateAnswers uses it for removal
        // on API levels below 19, which lack JSONArray.remove.
        List<JSONObject> Js;
        int length = array.length();
        Js = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject JS = array.optJSONObject(i);
            if (null != JS) {
                Js.add(JS);
            }
        }
        return Js;
    }

    public void updateAnswers(int screenIndex, DataRow fieldData, Object data) {

        // Locks the answers map for the whole read-modify-write on one screen's array.
        synchronized (answers) {


            // Every stored answer for this field id is removed before the new data is added. E.g.
            // [A(f1), B(f2), C(f1)] for f1: index 0 removes A, giving [B, C]; index drops to -1
            // and rises to 0; B is kept; index 1 removes C, leaving [B]; then the new answer is
            // appended.
            JSONArray newAnswers = new JSONArray();

            JSONArray previousAnswers = answers.get(screenIndex);
            int previousAnswersCount = (null == previousAnswers) ? 0 : previousAnswers.length();

            if (previousAnswersCount > 0) {
                // First remove the existing answer for this field
                for (int index = 0; index < previousAnswersCount; index++) {
                    try {
                        // An entry that is not a JSONObject throws here; it is logged and skipped,
                        // and the loop goes on.
                        JSONObject json = previousAnswers.getJSONObject(index);
                        String fieldId = fieldData.getString("id", "");
                        if (fieldId.equals(json.optString("formfieldid"))) {
                            JSONArray ary = new JSONArray();
                            if (19 <= Build.VERSION.SDK_INT) {
                                previousAnswers.remove(index);
                                ary = previousAnswers;
                            } else {
                                List<JSONObject> list = toJsonList(previousAnswers);
                                list.remove(index);
                                for (JSONObject JS : list) {
                                    ary.put(JS);
                                }
                            }
                            previousAnswers = ary;
                            previousAnswersCount = null == previousAnswers ? 0 : previousAnswers.length();
                            if (previousAnswersCount > 0) {
                                // After a removal, the index steps back so the entry that moved
                                // into this slot is checked too.
                                index--;
                            }
                        }
                    } catch (JSONException e) {
                        AppConfig.Logger.logTagged("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                    }
                }
                newAnswers = previousAnswers;
            }




            // Now add new value for this field
            if (null != data) {
                // New data is appended whole if it is a JSONObject, or element by element if it is
                // a JSONArray; the map entry is replaced only when data is non-null.
                if (data instanceof JSONObject) {
                    newAnswers.put(((JSONObject) data));
                } else if (data instanceof JSONArray) {
                    JSONArray respArray = ((JSONArray) data);
                    int respArrayCount = null == respArray ? 0 : respArray.length();
                    if (respArrayCount > 0) {
                        for (int index = 0; index < respArrayCount; index++) {
                            try {
                                newAnswers.put(respArray.get(index));
                            } catch (JSONException e) {
                                AppConfig.Logger.logTagged("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                            }
                        }
                    }
                }


                answers.put(screenIndex, newAnswers);
            }
        }
    }

    public boolean isLastScreen(int screenIndex) {
        // True only for the final position, e.g. index 2 of a three-screen form.
        return (screenIndex + 1) == screens.size();
    }

    public void showSubmitButton() {
        // Swaps only submit and next; the previous button and the anonymous option keep their
        // current state.
        submitButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
    }

    public void showNextButton() {
        // The reverse swap: only next and submit change, and the rest of the button row is left as
        // it is.
        submitButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }
}
