/*
 * Builds and manages one screen of a multi-screen form. It reads the screen index from its
 * arguments, finds the parent FormFragment, queries the screen's fields from the database, adds
 * one AgendaTypes view per field and restores saved answers into them. Required fields are tracked
 * in a validity map that field views update through setFieldValid, and each update recomputes
 * whether the parent's Next button is enabled. Answers flow back to the parent through
 * updateAnswer. Activity and permission results are forwarded to the field view last passed to
 * setFieldView.
 */
package com.melvovio.app.modules.form;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This Fragment shows the fields of one form screen and tracks their validity **/
public class FormListener extends Fragment {

    /**
     * Keyed by field id. Required fields are entered starting at false, and navigation is allowed
     * only when every entry is true.
     */
    private HashMap<String, Boolean> validityMap = new HashMap<>();
    /**
     * Records which button was last shown so refreshNavigation can show it again after the
     * branching flow changes; showSubmit and showNext keep at most one of these true.
     */
    private boolean submitShown = false;
    private boolean nextShown = false;
    private int screenIndex;
    /**
     * Held weakly so this screen does not keep the parent form alive; it is filled in by
     * findFormFragment once the view exists.
     */
    private WeakReference<FormFragment> formFragment;
    /**
     * The one field view that receives forwarded activity and permission results; it is replaced
     * on each call to setFieldView.
     */
    private AgendaTypes fieldView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps validityMap and the button flags across configuration
        // changes instead of rebuilding them.
        setRetainInstance(true);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // -1 marks a missing index, which onViewCreated treats as a reason to leave the
            // screen.
            screenIndex = bundle.getInt("KEY_FORM_SCREEN_INDEX", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a scroll view holding one vertical LinearLayout is built here; buildScreen later
        // takes that layout as child 0 and adds the field views to it.
        ScrollView scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(lp);

        LinearLayout llHolder = new LinearLayout(getActivity());
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llHolder.setLayoutParams(llParams);
        llHolder.setOrientation(LinearLayout.VERTICAL);
        llHolder.setBackgroundColor(Color.WHITE);
        llHolder.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(llHolder);
        scrollView.setBackgroundColor(Color.WHITE);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parent must be looked up before building, because buildScreen and refreshNavigation
        // both go through formFragment.
        findFormFragment();
        if (-1 == screenIndex) {
            if (formFragment.get() != null) {
                formFragment.get().popBackStack();
            }
        } else {
            buildScreen(formFragment.get().getScreen(screenIndex), formFragment.get().getAnswers(screenIndex));
            // Runs after buildScreen so the Next button reflects the required fields just
            // registered; if none were registered it is enabled.
            refreshNavigation(false);
        }
        ViewStyler.applyStyle((ViewGroup) view);
    }

    private void buildScreen(DataRow screenRow, JSONArray answers) {
        if (null == screenRow) {
            if (formFragment.get() != null) {
                formFragment.get().popBackStack();
            }

        } else if (null != getView() && getView() instanceof ScrollView) {
            int answersLength = answers == null ? 0 : answers.length();
            ScrollView view = ((ScrollView) getView());
            LinearLayout llHolder = (LinearLayout) view.getChildAt(0);

            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 5);
            // Dividers are 5 px tall lines with 24 px of space above and below.
            lineParams.setMargins(0, 24, 0, 24);

            // Adding 0 to order_value makes the sort numeric, so an order of 10 comes after 9
            // rather than after 1.
            List<DataRow> fields = DatabaseHelper.queryAll(false, "formfields", null, "formscreenid=?", new String[]{screenRow.getString("id")}, null, null, "order_value +0 ASC", null);

            boolean isLastScreen = formFragment.get().isLastScreen(screenIndex);
            FormManager formManager = new FormManager();
            boolean extraDivider = false;
            // Each field view and divider is inserted at index 0, so the on-screen order is the
            // reverse of the query order: fields ordered 1, 2, 3 appear as 3, 2, 1.
            for (DataRow fieldRow : fields) {
                AgendaTypes fieldView = new AgendaTypes(this, fieldRow);

                if (isLastScreen) {
                    fieldView.setLastFormScreen(true);
                }

                String formFieldType = fieldRow.getString("formfieldtypeid", "");
                boolean needDivider = false;
                // Fields of these type ids are framed by divider lines; every other type is added
                // without one.
                switch (formFieldType) {
                    case "1":
                    case "8":
                    case "5":
                    case "23":
                    case "4":
                    case "3":
                    case "9":
                    case "12":
                    case "24":
                    case "6":
                        needDivider = true;
                }

                if (fieldView.hasField()) {
                    // extraDivider means the previous field already left a line at this slot, so a
                    // second line is skipped and the flag is reset. Trace: two divider fields in a
                    // row give line, field, line, field, line rather than four lines, and a plain
                    // field after a divider field only resets the flag.
                    if (!extraDivider && needDivider) {
                        if (needDivider) {
                            View line = new View(getContext());
                            line.setBackgroundColor(Color.parseColor("#F4F6F8"));
                            line.setLayoutParams(lineParams);
                            llHolder.addView(line, 0);
                        }
                    } else {
                        extraDivider = false;
                    }

                    // registerField never overwrites an existing entry, so a retained instance
                    // keeps the validity already reported for this field.
                    if (fieldView.isRequired()) {
                        registerField(fieldView.getFieldId());
                    }

                    // A stored sticky value is applied only when it is not blank.
                    if (fieldView.isSticky()) {
                        String answer = formManager.getStickyValue(getContext(), fieldView.getFieldId());
                        if (!TextHelper.isBlank(answer)) {
                            fieldView.setStickyValue(answer);
                        }
                    }

                    // If there is branching flow, then values in answers might not match the field that came from the DB for the current screen.
                    // Need to handle field values in a different manner. And that's why this check.
                    if (null == formFragment.get() || formFragment.get().hasBranchingFlow() || answersLength <= 0) {
                        ;
                    } else {
                        // For type 4 every matching saved answer is applied, so one field can
                        // receive several entries; for other types the scan stops at the first
                        // match.
                        for (int j = 0; j < answersLength; j++) {
                            try {
                                JSONObject old = (JSONObject) answers.get(j);
                                if (null == old) {
                                    continue;
                                }
                                String id = fieldRow.getString("id", "");
                                if (!TextHelper.isBlank(id) && id.equals(old.optString("formfieldid", ""))) {
                                    fieldView.setData(old);
                                    if (!"4".equals(formFieldType)) {
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                AppConfig.Logger.logTagged("Form Screen UI", " Error while parsing form data");
                            }
                        }
                    }
                    ViewStyler.applyStyle(fieldView);
                    llHolder.addView(fieldView, 0);


                    // The trailing divider is flagged so that a following divider field reuses it
                    // instead of adding its own.
                    if (needDivider) {
                        View line = new View(getContext());
                        line.setBackgroundColor(Color.parseColor("#F4F6F8"));
                        line.setLayoutParams(lineParams);
                        llHolder.addView(line, 0);
                        extraDivider = true;
                    }
                }
            }
        }
    }

    /**
     * Enable the next button if all fields are valid
     */
    public void refreshNavigation(boolean branchingFlowSet) {
        // Nothing can be enabled before findFormFragment has found the parent.
        if (null == formFragment) {
            return;
        }
        // When the branching flow changes, the button that was showing is shown again so the
        // parent's buttons match the recorded flags.
        if (branchingFlowSet) {
            if (submitShown) {
                showSubmit();
            } else if (nextShown) {
                showNext();
            }
        }
        boolean valid = allFieldsValid();
        formFragment.get().setNextEnabled(valid);
    }

    /**
     * @return true if all fields are valid, false otherwise
     */
    private boolean allFieldsValid() {
        // A screen with no required fields counts as valid, so Next is enabled.
        if (validityMap.isEmpty()) //Safety net for preventing bad forms
        {
            return true;
        }
        for (boolean valid : validityMap.values()) {
            if (!valid) {
                return false;
            }
        }

        return true;
    }

    /**
     * Register or update the validity status of a field
     *
     * @param fieldId id of the field
     * @param valid   the new validity status
     */
    public synchronized void setFieldValid(String fieldId, boolean valid) {
        // Every validity change recomputes whether Next is enabled. An id that was never
        // registered as required is added here and from then on counts toward validity.
        validityMap.put(fieldId, valid);
        refreshNavigation(false);
    }

    /**
     * Passes an answer on to the parent form fragment
     *
     * @param question Question about which we want to update our info
     * @param data     The answer value
     */
    public synchronized void updateAnswer(DataRow question, Object data) {
        dispatchAnswer(question, data);
    }

    private void dispatchAnswer(DataRow currentQuestion, Object data) {
        if (formFragment != null) {
            // The screen index tells the parent which screen's answers to update.
            formFragment.get().updateAnswers(screenIndex, currentQuestion, data);
        }
    }

    /**
     * Register a field as mandatory
     *
     * @param fieldId id of the field
     */
    private void registerField(String fieldId) {
        if (!validityMap.containsKey(fieldId)) {
            validityMap.put(fieldId, false); //Required fields start as invalid.
        }
    }

    private void findFormFragment() {
        // The parent is expected to be the fragment currently in the contentbox1 container; if
        // another fragment is there, formFragment stays unset.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.contentbox1);
        if (fragment instanceof FormFragment) {
            formFragment = new WeakReference<>((FormFragment) fragment);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fieldView != null) {
            fieldView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fieldView != null) {
            fieldView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setFieldView(AgendaTypes formFieldView) {
        fieldView = formFieldView;
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    /**
     * Showing one button clears the other's flag, so refreshNavigation re-shows at most one of
     * them.
     */
    public void showSubmit() {
        if (formFragment != null) {
            formFragment.get().showSubmitButton();
            submitShown = true;
            nextShown = false;
        }
    }

    public void showNext() {
        if (formFragment != null) {
            formFragment.get().showNextButton();
            submitShown = false;
            nextShown = true;
        }
    }

}
