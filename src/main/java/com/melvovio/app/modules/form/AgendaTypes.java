/*
 * Builds one form question as a view: the constructor reads formfieldtypeid from the field's
 * DataRow and creates the matching FormField subclass, which inflates its layout into this
 * FrameLayout. Every public method then delegates to that field, or returns a fixed default when
 * no type matched. Fields report validity and answers to the host fragment, which is cast to
 * FormListener, and they build their answers as JSON; setData restores a saved answer. The picture
 * field relies on the host forwarding permission and activity results into the matching public
 * methods. Branching fields need setLastFormScreen before user input to trigger showNext or
 * showSubmit.
 */
package com.melvovio.app.modules.form;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageUtils;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.AppConfig.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout that holds at most one form field, fixed at construction in currentField. The
 * inner field classes call findViewById and getContext on this view, so their layout ids are
 * looked up across this whole view.
 */
public class AgendaTypes extends FrameLayout {

    /**
     * The field built by createField, or null when formfieldtypeid is blank or not listed; every
     * delegating method below checks it first.
     */
    private FormField currentField;
    /**
     * Items of the picture field's chooser dialog, kept here so the dialog's click handler can map
     * the tapped position back to its localized label.
     */
    private CharSequence[] dialogItems;

    /**
     * Uses the fragment's context for the view and builds the field at once, so the field's layout
     * and its first validity report happen during construction. The fields that take the fragment
     * cast it to FormListener, so the fragment must implement that interface.
     */
    public AgendaTypes(Fragment callbackFragment, DataRow field) {
        super(callbackFragment.getContext());

        attachField(field, callbackFragment);
    }

    /**
     * The host must call this because the picture field requests permissions through the activity;
     * only the picture field overrides the handler, so every other type ignores the call.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (null != currentField) {
            currentField.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Carries camera and gallery results that the picture field started through the fragment; the
     * other field types keep the empty base implementation.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != currentField) {
            currentField.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static text and image fields have an empty showError, so for them this does nothing visible.
     */
    public void showError() {
        if (null != currentField) {
            currentField.showError();
        }
    }

    /**
     * A view without a field counts as invalid, while static text and image fields always report
     * valid.
     */
    public boolean isValid() {
        return null != currentField && currentField.isValid();
    }

    /**
     * The answer is a JSONObject, a JSONArray for the checklist, or null when there is no field or
     * the field has nothing to report.
     */
    public Object getData() {
        if (null == currentField) {
            return null;
        }

        return currentField.getData();
    }

    /**
     * Null data is dropped here, so each field's setData reads from data without its own null
     * check.
     */
    public void setData(JSONObject data) {
        if (null != currentField && null != data) {
            currentField.setData(data);
        }
    }

    public boolean hasField() {
        return null != currentField;
    }

    public boolean isRequired() {
        return null != currentField && currentField.isRequired();
    }

    /**
     * The sticky value itself is carried by getStickyValue and setStickyValue, which only the
     * text, multi-line and email fields implement; other types return an empty string and ignore
     * the setter.
     */
    public boolean isSticky() {
        return null != currentField && currentField.isSticky();
    }

    public boolean hasBranchingOption() {
        return null != currentField && currentField.hasBranchingOption();
    }

    /**
     * Empty string when there is no field or the field type keeps no sticky value.
     */
    public String getStickyValue() {
        if (null == currentField) {
            return "";
        }

        return currentField.getStickyValue();
    }

    public String getFieldId() {
        if (null == currentField) {
            return "";
        }

        return currentField.getFieldId();
    }

    /**
     * Radio, check box and drop-down fields read this flag after each change to call showNext or
     * showSubmit, so it must be set before the user answers.
     */
    public void setLastFormScreen(boolean isLastFormScreen) {
        if (null != currentField) {
            currentField.setLastFormScreen(isLastFormScreen);
        }
    }

    public void setStickyValue(String stickyValue) {
        if (null != currentField) {
            currentField.setStickyValue(stickyValue);
        }
    }

    /**
     * Returns "0" without a field, while a type that does not branch returns an empty string from
     * the base class; radio, drop-down and check box fields look up the next screen in
     * formfieldoptions.
     */
    public String getNextScreenId() {
        if (null == currentField) {
            return "0";
        }

        return currentField.getNextScreenId();
    }

    /**
     * Runs once, from the constructor; nothing else reassigns currentField.
     */
    private void attachField(DataRow fieldData, Fragment callbackFragment) {
        currentField = createField(fieldData, callbackFragment);
    }

    /**
     * Maps the type string to a field class: date, time and date-time share DateTimeField with a
     * mode, and title, heading and sub heading share StaticTextField with a style. A blank type or
     * one not listed below leaves currentField null, so the view stays empty and the delegating
     * methods return their defaults.
     */
    private FormField createField(DataRow fieldData, Fragment callbackFragment) {
        FormField field = null;

        // Read with an empty default, which the blank check below turns into no field.
        String type = fieldData.getOrDefault("formfieldtypeid", "");

        if (TextHelper.isBlank(type)) {
            return null;
        }

        switch (type) {
            case "1":// Input Field
                field = new TextInputField(this, fieldData, callbackFragment);
                break;
            case "3":// Radio button
                field = new RadioButtonField(this, fieldData, callbackFragment);
                break;
            case "4":// Check list
                field = new MultiCheckBoxField(this, fieldData, callbackFragment);
                break;
            case "5":// Multi Line Text
                field = new MultiLineTextField(this, fieldData, callbackFragment);
                break;
            case "6":// Drop down
                field = new DropDownField(this, fieldData, callbackFragment);
                break;
            case "8":// Email
                field = new EmailField(this, fieldData, callbackFragment);
                break;
            case "9":// Date
                field = new DateTimeField(DateTimeField.PICK_DATE, this, fieldData, callbackFragment);
                break;
            case "12":// Time
                field = new DateTimeField(DateTimeField.PICK_TIME, this, fieldData, callbackFragment);
                break;
            case "24":// Date Time
                field = new DateTimeField(DateTimeField.PICK_DATE_TIME, this, fieldData, callbackFragment);
                break;
            case "10":// Title
                field = new StaticTextField(this, fieldData, StaticTextField.TYPE_TITLE);
                break;
            case "21":// Heading
                field = new StaticTextField(this, fieldData, StaticTextField.TYPE_HEADING);
                break;
            case "22":// Sub Heading
                field = new StaticTextField(this, fieldData, StaticTextField.TYPE_SUB_HEADING);
                break;
            case "23":// Check box
                field = new CheckBoxField(this, fieldData, callbackFragment);
                break;
            case "15":// Picture
                field = new PictureField(this, fieldData, callbackFragment);
                break;
            case "20":// Image
                field = new ImageField(this, fieldData);
                break;
            default:
                break;
        }

        return field;
    }

    /**
     * Appends an asterisk after the label and colours only the asterisk. For "Name" the builder
     * holds "Name*" with the span over index 4 to 5, and the exclusive flags keep text inserted at
     * either edge from taking the colour.
     */
    private SpannableStringBuilder buildRequiredLabel(String label) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(label);

        int start = ssb.length();
        ssb.append("*");
        int end = ssb.length();

        ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * True when at least one option row of the field names a next screen other than "0", meaning
     * some answer jumps elsewhere. A field with no option rows returns false.
     */
    private boolean hasBranchingOptionFor(String fieldId) {
        List<DataRow> options = DatabaseHelper.queryAll("formfieldoptions", "formfieldid", fieldId);

        for (DataRow option : options) {
            // A row without formflow_nextscreenid is read as "0", which counts as no branch.
            String nextScreenId = option.getOrDefault("formflow_nextscreenid", "0");

            if (!nextScreenId.equals("0")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the option row that decides where the form goes next. With a value it matches
     * formfieldid and value, so the answer "Yes" finds the row whose value is "Yes"; with a blank
     * value it takes the first option row of the field, which the check box field relies on. The
     * result is that row's formflow_nextscreenid, read as "0" when unset.
     */
    private String getNextScreenIdFor(String fieldId, String fieldValue) {
        String whereCondition = "formfieldid=?";
        String[] whereParams = {fieldId};

        if (!TextHelper.isBlank(fieldValue)) {
            whereCondition = "formfieldid=? AND value=?";
            whereParams = new String[]{fieldId, fieldValue};
        }

        DataRow option = DatabaseHelper.queryFirst("formfieldoptions", whereCondition, whereParams);

        return option.getOrDefault("formflow_nextscreenid", "0");
    }

    /**
     * Base for every field type: it holds the field's DataRow and fragment, supplies do-nothing
     * defaults for branching, sticky values, results and setData, and leaves error display,
     * validity and answer building to each subclass.
     */
    private abstract class FormField {

        protected DataRow fieldData;
        /**
         * Held weakly so this view does not keep the fragment alive; readers go through get(), and
         * several of them check it for null first.
         */
        protected WeakReference<Fragment> fragmentRef;
        /**
         * Set only through setLastFormScreen and false until the host says otherwise.
         */
        protected boolean lastFormScreen = false;

        /**
         * Only the exact string "yes" in the required column makes a field required; the radio,
         * checklist and email fields widen this in their overrides.
         */
        protected boolean isRequired() {
            return fieldData.getOrDefault("required", "").equals("yes");
        }

        /**
         * Sticky only for the string "1"; any other or missing value means not sticky.
         */
        protected boolean isSticky() {
            return fieldData.getOrDefault("sticky", "").equals("1");
        }

        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        protected boolean hasBranchingOption() {
            return false;
        }

        protected String getNextScreenId() {
            return "";
        }

        protected String getStickyValue() {
            return "";
        }

        /**
         * Private, yet AgendaTypes.getFieldId can call it because Java lets an outer class reach
         * private members of its nested classes.
         */
        private String getFieldId() {
            return fieldData.getValue("id");
        }

        protected void setStickyValue(String stickyValue) {
        }

        protected void setData(JSONObject data) {
        }

        protected void setLastFormScreen(boolean isLastFormScreen) {
            lastFormScreen = isLastFormScreen;
        }

        abstract void showError();

        abstract boolean isValid();

        abstract Object getData();
    }

    /**
     * Single-choice list: each option row from formfieldoptions becomes a row with an icon, plus
     * an optional other row with a free text input. Each icon's plain tag holds its option's
     * DataRow and a keyed tag holds the notify flag, while selectedIcon and selectedLabel point at
     * the current choice.
     */
    private class RadioButtonField extends FormField implements View.OnClickListener {

        /**
         * Icon of the current choice, null until one is chosen or set by defaultvalue.
         */
        private ImageView selectedIcon;
        private TextView selectedLabel;

        private ImageView otherIcon;
        private EditText otherInput;
        private TextView labelView;

        /**
         * Every option icon including the other icon, searched by setData for the one whose
         * DataRow id matches a saved optionid.
         */
        private List<ImageView> optionIcons;
        /**
         * Tinted once in the constructor with the theme's action overlay colour and set on
         * whichever icon becomes selected.
         */
        private Drawable checkedDrawable;

        /**
         * The checked drawable is built before inflating because inflateLayout applies it to a
         * default option, and the fragment is bound first so the validity report at the end of
         * inflateLayout can reach it.
         */
        private RadioButtonField(ViewGroup viewGroup, DataRow fieldData, Fragment components) {
            super();
            optionIcons = new ArrayList<>();
            this.fieldData = fieldData;
            int checkedIcon = R.drawable.ic_radio_check;
            int checkedColor = ThemeColors.getColor("actionImageOverlayColor");
            this.checkedDrawable = ViewStyler.tintDrawable(viewGroup.getContext(), checkedIcon, checkedColor);

            bindFragment(components);
            inflateLayout(viewGroup);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private void inflateLayout(ViewGroup viewGroup) {
            // Attaches the layout to this AgendaTypes, so later findViewById calls on the outer
            // view find its label, option container, other row and error views.
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_radio_button_field, viewGroup);

            labelView = (TextView) findViewById(R.id.tv_label);

            int textColor = ThemeColors.getColor("textcolor");

            labelView.setTextColor(textColor);

            String label = fieldData.getOrDefault("label", "");

            // The asterisk reflects only the configured flag here; for an optional field, onClick
            // adds it later while the other option is selected.
            if (super.isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            // Options come back with the highest sortorder first; adding 0 makes the column
            // compare as a number, so with sortorder values 10 and 9 the row with 10 comes first,
            // whereas as text "9" would lead.
            List<DataRow> options = DatabaseHelper.queryAllOrdered("formfieldoptions", "formfieldid", fieldData.getValue("id"), "sortorder +0 DESC");

            // Without options no rows are added and no validity is reported.
            if (options.isEmpty()) {
                return;
            }

            LinearLayout optionsContainer = (LinearLayout) findViewById(R.id.ll_radio_field);

            for (DataRow option : options) {
                // The other option is not appended to the container: the layout already holds its
                // row and addOtherOption only shows it, so its position ignores sortorder.
                boolean isOther = option.getOrDefault("isotheroption", "0").equals("1");

                if (isOther) {
                    addOtherOption(option);
                } else {
                    // Inflated without a parent so it can be configured first; addView below
                    // appends it in query order.
                    View optionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);

                    String optionText = option.getValue("value");

                    TextView tvOption = (TextView) optionView.findViewById(R.id.tv_check_box_value);

                    tvOption.setText(optionText);
                    tvOption.setTextColor(textColor);

                    ImageView ivOption = (ImageView) optionView.findViewById(R.id.cb_field);

                    // The DataRow is read back from this tag by buildValueJson, getNextScreenId
                    // and setData.
                    ivOption.setTag(option);
                    // The tag keyed by the icon's own id is a notify flag. True means a tap
                    // forwards the new value to the FormListener and, for the other option,
                    // focuses the input. setData lowers it while restoring. The key is a resource
                    // id, as View.setTag(int, Object) requires.
                    ivOption.setTag(ivOption.getId(), true);

                    optionView.setOnClickListener(this);

                    optionIcons.add(ivOption);

                    // An option whose text equals defaultvalue starts selected and bold; if
                    // several match, each is drawn checked and selectedIcon ends on the last one.
                    if (fieldData.hasValue("defaultvalue") &&
                            optionText.equals(fieldData.getValue("defaultvalue"))) {

                        tvOption.setTypeface(null, Typeface.BOLD);

                        ViewStyler.styleText(tvOption);

                        ivOption.setSelected(true);
                        ivOption.setImageDrawable(checkedDrawable);

                        selectedIcon = ivOption;
                        selectedLabel = tvOption;
                    } else {
                        ivOption.setSelected(false);
                    }

                    optionsContainer.addView(optionView);
                }
            }

            // The first validity report happens only for a required field that has a default
            // choice and a live fragment, and the chosen option's non-blank id decides it;
            // otherwise nothing is sent here.
            if (null != fragmentRef && null != fragmentRef.get() && null != selectedIcon && super.isRequired()) {
                DataRow selectedOption = (DataRow) selectedIcon.getTag();
                String id = selectedOption.getValue("id");

                ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(id));
            }
        }

        /**
         * Wires the layout's built-in other row: its input stays disabled until other is picked,
         * is limited to 250 characters, and shows a localized hint, while the whole row receives
         * the taps.
         */
        private void addOtherOption(DataRow fieldOptions) {
            View otherOptionLayout = findViewById(R.id.ll_other);

            otherOptionLayout.setVisibility(VISIBLE);
            otherIcon = (ImageView) otherOptionLayout.findViewById(R.id.iv_other);
            otherInput = (EditText) otherOptionLayout.findViewById(R.id.et_other);

            String hint = Localization.getLocalizedValue(getContext(), "form_place_holder_other");

            otherInput.setHint(hint);
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);

            otherIcon.setTag(fieldOptions);
            otherIcon.setTag(otherIcon.getId(), true);
            otherOptionLayout.setOnClickListener(this);

            optionIcons.add(otherIcon);
        }

        /**
         * Handles a tap on an option row and is also called by setData with the icon's parent.
         * Tapping the current choice only re-applies its bold label and returns before any
         * listener call, so a radio choice cannot be cleared by tapping it again. Otherwise the
         * old choice is cleared, the tapped one is checked, the other input is enabled or
         * disabled, validity is recomputed and, when the notify flag is true, the new answer goes
         * to updateAnswer.
         */
        @Override
        public void onClick(View view) {

            // Regular option rows contain cb_field and the other row contains iv_other, so the
            // second lookup identifies a tap on other.
            ImageView selectedRadioField = (ImageView) view.findViewById(R.id.cb_field);

            if (null == selectedRadioField) {
                selectedRadioField = (ImageView) view.findViewById(R.id.iv_other);
            }

            if (null != selectedRadioField) {
                boolean isOtherOption = R.id.iv_other == selectedRadioField.getId();

                boolean isRadioFieldSelected = selectedRadioField.isSelected();

                if (isRadioFieldSelected) {
                    if (null == selectedIcon) {
                        selectedIcon = selectedRadioField;

                        ViewGroup parent = (ViewGroup) selectedRadioField.getParent();

                        selectedLabel = (TextView) parent.findViewById(R.id.tv_check_box_value);

                        if (null != selectedLabel) {
                            // Changing only selected value
                            selectedLabel.setTypeface(null, Typeface.BOLD);
                        }

                        ViewStyler.styleText(selectedLabel);
                    }

                    return;
                }

                // Unchecks the previous choice before the new one is marked, keeping a single
                // checked icon.
                if (null != selectedIcon) {
                    selectedIcon.setSelected(false);
                    selectedIcon.setImageResource(R.drawable.ic_uncheck);

                    // Here selected option reference may be null, if it is other option field
                    if (null != selectedLabel) {
                        selectedLabel.setTypeface(null, Typeface.NORMAL);
                    }

                    ViewStyler.styleText(selectedLabel);
                }

                selectedRadioField.setSelected(!isRadioFieldSelected);

                if (selectedRadioField.isSelected()) {
                    selectedRadioField.setImageDrawable(checkedDrawable);
                    selectedIcon = selectedRadioField;

                    selectedLabel = (TextView) view.findViewById(R.id.tv_check_box_value);

                    if (null != selectedLabel) {
                        selectedLabel.setTypeface(null, Typeface.BOLD);
                    }

                    ViewStyler.styleText(selectedLabel);
                } else {
                    selectedRadioField.setImageResource(R.drawable.ic_uncheck);
                }

                // Choosing other enables its input and attaches a TextWatcher, so typing updates
                // validity and the answer and hides the error views; choosing a regular option
                // disables the input and hides the error.
                if (isOtherOption) {
                    if (selectedRadioField.isSelected()) {
                        otherInput.setEnabled(true);

                        // Focus and keyboard only on a real tap. During a restore the flag is
                        // false, and setData clears focus afterwards.
                        if ((boolean) selectedRadioField.getTag(selectedRadioField.getId())) {

                            otherInput.requestFocus();

                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }

                        // Captured so the watcher reads the notify flag of the icon that was
                        // checked when the watcher was attached.
                        final ImageView checkedOptionIcon = selectedRadioField;

                        otherInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            // Validity here follows the text alone, so blank other text makes the
                            // field invalid even when the field is optional.
                            @Override
                            public void afterTextChanged(Editable s) {
                                ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));

                                if ((boolean) checkedOptionIcon.getTag(checkedOptionIcon.getId())) {
                                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
                                }

                                // Hides the error views on each change, so an earlier showError
                                // does not stay visible while the user types.
                                findViewById(R.id.view_error).setVisibility(GONE);
                                findViewById(R.id.tv_error).setVisibility(GONE);
                            }
                        });
                    } else {
                        otherInput.setEnabled(false);
                        findViewById(R.id.view_error).setVisibility(GONE);
                        findViewById(R.id.tv_error).setVisibility(GONE);
                    }
                } else if (null != otherInput) {
                    otherInput.setEnabled(false);
                    findViewById(R.id.view_error).setVisibility(GONE);
                    findViewById(R.id.tv_error).setVisibility(GONE);
                }
            }

            // A required field needs a choice, and with other chosen it also needs text. An
            // optional field with an other option gains the asterisk while other is selected and
            // is invalid until text is entered; going back to a regular option removes the
            // asterisk and reports valid. An optional field without an other option reports
            // nothing here.
            if (null != fragmentRef && null != fragmentRef.get()) {
                if (super.isRequired()) {
                    if (null != selectedIcon && R.id.iv_other == selectedIcon.getId()) {
                        if (TextHelper.isBlank(otherInput.getText().toString())) {
                            ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), false);
                        } else {
                            ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), true);
                        }
                    } else {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), null != selectedIcon);
                    }
                } else if (null != otherIcon) {
                    String label = fieldData.getOrDefault("label", "");

                    if (otherIcon.isSelected()) {
                        labelView.setText(buildRequiredLabel(label));

                        if (TextHelper.isBlank(otherInput.getText().toString())) {
                            ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), false);
                        } else {
                            ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), true);
                        }
                    } else {
                        labelView.setText(label);
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), true);
                    }
                }

                // The instanceof test guards the unboxing. A value change is forwarded only when
                // the notify flag is true, so a restore through setData stays silent.
                if (null != selectedRadioField && selectedRadioField.getTag(selectedRadioField.getId()) instanceof Boolean) {
                    if ((boolean) selectedRadioField.getTag(selectedRadioField.getId())) {
                        ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
                    }
                }

                // Also runs during a setData restore, so restoring a field on the last screen
                // triggers showNext or showSubmit as well.
                notifySelectionChanged();
            }
        }

        /**
         * On the last screen, a selection on a field whose options branch calls showNext and any
         * other state calls showSubmit; off the last screen nothing happens. Each call queries the
         * option rows through hasBranchingOption.
         */
        private void notifySelectionChanged() {
            if (selectedIcon.isSelected() && lastFormScreen && hasBranchingOption()) {
                ((FormListener) fragmentRef.get()).showNext();
            } else if (lastFormScreen) {
                ((FormListener) fragmentRef.get()).showSubmit();
            }
        }

        /**
         * Shows the error bar and text in fixed colours with the localized required message in
         * upper case.
         */
        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        /**
         * Other selected with blank text is invalid whether or not the field is required;
         * otherwise only a required field needs a choice. Examples: optional with nothing chosen
         * is valid, and required with other chosen and "abc" typed is valid.
         */
        @Override
        boolean isValid() {
            boolean isValid = true;

            if (null != otherIcon && otherIcon.isSelected()) {
                if (TextHelper.isBlank(otherInput.getText().toString())) {
                    isValid = false;
                }
            } else if (isRequired()) {
                if (null != otherIcon && otherIcon.isSelected()) {
                    if (TextHelper.isBlank(otherInput.getText().toString())) {
                        isValid = false;
                    }
                } else {
                    if (null == selectedIcon) {
                        isValid = false;
                    }
                }
            }

            return isValid;
        }

        /**
         * Reports required while other is selected with blank text, so AgendaTypes.isRequired asks
         * for that text even on an optional field; once text is typed it falls back to the
         * configured flag.
         */
        @Override
        protected boolean isRequired() {

            boolean isRequired = super.isRequired();

            if (null != otherIcon && otherIcon.isSelected()) {
                if (TextHelper.isBlank(otherInput.getText().toString())) {
                    isRequired = true;
                }
            }

            return isRequired;
        }

        /**
         * Looks up the row for the selected option's value, and returns an empty string when
         * nothing is chosen. For other, the lookup uses the other row's configured value, not the
         * typed text.
         */
        @Override
        protected String getNextScreenId() {
            String nextScreenId = "";

            if (null != selectedIcon) {
                DataRow option = (DataRow) selectedIcon.getTag();

                String value = option.getValue("value");
                nextScreenId = getNextScreenIdFor(fieldData.getValue("id"), value);
            }

            return nextScreenId;
        }

        /**
         * Queries the database on each call through hasBranchingOptionFor.
         */
        @Override
        protected boolean hasBranchingOption() {
            String fieldId = fieldData.getValue("id");
            return hasBranchingOptionFor(fieldId);
        }

        /**
         * Builds {formfieldid, value, optionid}. With other selected, value is the typed text,
         * possibly empty, and optionid is the other row's id; otherwise a chosen option with a
         * non-blank value is needed, or the result is null. A JSONException is logged and also
         * gives null.
         */
        JSONObject buildValueJson() {
            String optionId = null;
            String value = null;

            //If other is selected
            if (null != otherIcon && otherIcon.isSelected()) {
                DataRow option = (DataRow) otherIcon.getTag();

                value = otherInput.getText().toString();
                optionId = option.getValue("id");
            } else {
                if (null == selectedIcon) {
                    return null;
                }

                DataRow option = (DataRow) selectedIcon.getTag();

                if (TextHelper.isBlank(option.getValue("value"))) {
                    return null;
                }

                value = option.getValue("value");
                optionId = option.getValue("id");
            }

            JSONObject data = null;

            try {
                data = new JSONObject();

                data.put("formfieldid", fieldData.getValue("id"));
                data.put("value", value);
                data.put("optionid", optionId);
            } catch (JSONException e) {
                Logger.logTagged("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
                data = null;
            }

            return data;
        }

        /**
         * Restores a saved answer by replaying a tap on the option whose id matches optionid, with
         * the notify flag lowered so updateAnswer is not called; a blank optionid leaves the field
         * unchanged.
         */
        @Override
        protected void setData(JSONObject data) {

            String optionId = data.optString("optionid", "");

            if (TextHelper.isBlank(optionId)) {
                return;
            }

            for (ImageView optionIcon : optionIcons) {
                DataRow option = (DataRow) optionIcon.getTag();

                if (optionId.equals(option.getValue("id"))) {
                    // Restore the selection without notifying the listener
                    optionIcon.setTag(optionIcon.getId(), false);
                    // The icon's parent is passed in as the tapped view, and onClick finds the
                    // icon inside it by id.
                    onClick((View) optionIcon.getParent());
                    boolean isOtherOption = option.getOrDefault("isotheroption", "0").equals("1");

                    if (isOtherOption) {
                        // Set while the flag is still false, so the watcher attached by onClick
                        // updates validity but forwards no answer; clearFocus then drops any focus
                        // left on the input.
                        otherInput.setText(data.optString("value", ""));
                        otherInput.clearFocus();
                    }

                    // Raised again so later taps and typing reach the listener.
                    optionIcon.setTag(optionIcon.getId(), true);
                }
            }
        }

        @Override
        Object getData() {
            return buildValueJson();
        }
    }

    /**
     * Multiple-choice checklist: each regular option toggles on its own and its DataRow is kept in
     * selectedOptions, while the other option is tracked only by its icon's selected state and its
     * text. The answer is a JSONArray with one object per chosen option.
     */
    private class MultiCheckBoxField extends FormField implements View.OnClickListener {

        private ImageView otherIcon;
        private EditText otherInput;
        /**
         * Regular options that are checked, in the order they were checked; onClick adds to it
         * only for icons other than iv_other, so the other option is not stored here.
         */
        private List<DataRow> selectedOptions;
        private TextView labelView;

        private List<ImageView> optionIcons;
        private int checkedColor;
        private Drawable checkedDrawable;

        private MultiCheckBoxField(ViewGroup viewGroup, DataRow fieldData, Fragment components) {
            super();
            selectedOptions = new ArrayList<>();
            optionIcons = new ArrayList<>();

            this.fieldData = fieldData;
            int checkedIcon = R.drawable.ic_check;
            checkedColor = ThemeColors.getColor("actionImageOverlayColor");
            checkedDrawable = ViewStyler.tintDrawable(viewGroup.getContext(), checkedIcon, checkedColor);

            bindFragment(components);
            inflateLayout(viewGroup);
        }

        private void bindFragment(Fragment components) {
            this.fragmentRef = new WeakReference<Fragment>(components);
        }

        private void inflateLayout(ViewGroup viewGroup) {

            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_multi_checkbox_field, viewGroup);

            int textColor = ThemeColors.getColor("textcolor");

            labelView = (TextView) findViewById(R.id.tv_label);

            labelView.setTextColor(ThemeColors.getColor("textcolor"));

            String label = fieldData.getOrDefault("label", "");

            if (super.isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            // Options are ordered and laid out as in the radio field, except that every option
            // matching defaultvalue is checked and added to selectedOptions.
            LinearLayout questionsContainer = (LinearLayout) findViewById(R.id.ll_checkbox_field);

            List<DataRow> options = DatabaseHelper.queryAllOrdered("formfieldoptions", "formfieldid", fieldData.getValue("id"), "sortorder +0 DESC");

            if (options.isEmpty()) {
                return;
            }

            for (DataRow option : options) {
                boolean isOther = option.getOrDefault("isotheroption", "0").equals("1");

                if (isOther) {
                    addOtherOption(option);
                } else {
                    View optionLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);
                    String optionText = option.getValue("value");

                    TextView tvOptionText = (TextView) optionLayout.findViewById(R.id.tv_check_box_value);

                    tvOptionText.setText(optionText);
                    tvOptionText.setTextColor(textColor);

                    ImageView optionIcon = (ImageView) optionLayout.findViewById(R.id.cb_field);

                    optionIcon.setTag(option);
                    optionIcon.setTag(optionIcon.getId(), true);
                    optionIcons.add(optionIcon);

                    if (fieldData.hasValue("defaultvalue") &&
                            optionText.equals(fieldData.getValue("defaultvalue"))) {

                        optionIcon.setSelected(true);
                        optionIcon.setImageDrawable(checkedDrawable);

                        tvOptionText.setTypeface(null, Typeface.BOLD);

                        ViewStyler.styleText(tvOptionText);

                        selectedOptions.add(option);
                    } else {
                        optionIcon.setSelected(false);
                    }

                    optionLayout.setOnClickListener(this);
                    questionsContainer.addView(optionLayout);
                }
            }

            // A required checklist reports valid when a default option is checked; an optional one
            // reports nothing here.
            if (null != fragmentRef && null != fragmentRef.get() && super.isRequired()) {
                ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !selectedOptions.isEmpty());
            }
        }

        private void addOtherOption(DataRow fieldOptions) {
            View otherOptionLayout = findViewById(R.id.ll_other);

            otherOptionLayout.setVisibility(VISIBLE);
            otherIcon = (ImageView) otherOptionLayout.findViewById(R.id.iv_other);
            otherInput = (EditText) otherOptionLayout.findViewById(R.id.et_other);

            String hint = Localization.getLocalizedValue(getContext(), "form_place_holder_other");

            otherInput.setHint(hint);
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);

            otherIcon.setTag(fieldOptions);
            otherIcon.setTag(otherIcon.getId(), true);
            otherOptionLayout.setOnClickListener(this);

            optionIcons.add(otherIcon);
        }

        /**
         * Toggles the tapped option, in either direction, and is also reached from setData with
         * the icon's parent.
         */
        @Override
        public void onClick(View view) {
            ImageView cbSelection = (ImageView) view.findViewById(R.id.cb_field);

            if (null == cbSelection) {
                // The fallback searches this whole AgendaTypes rather than the tapped view, so any
                // view without cb_field is treated as the other row.
                cbSelection = (ImageView) findViewById(R.id.iv_other);
            }

            if (null != cbSelection) {
                TextView tvValue = (TextView) view.findViewById(R.id.tv_check_box_value);
                // The toggle comes first; the new selected state then decides the icon, the label
                // weight, and whether the option joins or leaves selectedOptions.
                cbSelection.setSelected(!cbSelection.isSelected());

                if (cbSelection.isSelected()) {
                    cbSelection.setImageDrawable(checkedDrawable);

                    if (null != tvValue) {
                        tvValue.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    cbSelection.setImageResource(R.drawable.ic_uncheck);

                    if (null != tvValue) {
                        tvValue.setTypeface(null, Typeface.NORMAL);
                    }
                }

                ViewStyler.styleText(tvValue);

                if (R.id.iv_other == cbSelection.getId()) {

                    if (cbSelection.isSelected()) {
                        otherInput.setEnabled(true);

                        if ((boolean) cbSelection.getTag(cbSelection.getId())) {
                            otherInput.requestFocus();

                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);

                        }

                        final ImageView checkedOptionIcon = cbSelection;

                        otherInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                                // In a required checklist, blank other text still counts as valid
                                // while a regular option is checked; in an optional one, blank
                                // text while other is selected counts as invalid.
                                if (MultiCheckBoxField.super.isRequired()) {

                                    if (TextHelper.isBlank(s.toString())) {
                                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !selectedOptions.isEmpty());
                                    } else {
                                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));
                                    }
                                } else {
                                    ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));
                                }

                                if ((boolean) checkedOptionIcon.getTag(checkedOptionIcon.getId())) {
                                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
                                }

                                findViewById(R.id.view_error).setVisibility(GONE);
                                findViewById(R.id.tv_error).setVisibility(GONE);
                            }
                        });
                    } else {
                        otherInput.setEnabled(false);
                        findViewById(R.id.view_error).setVisibility(GONE);
                        findViewById(R.id.tv_error).setVisibility(GONE);
                    }
                } else {
                    // Adds or removes the option's DataRow; remove matches the tag with equals and
                    // drops the first equal entry.
                    if (cbSelection.isSelected()) {
                        selectedOptions.add((DataRow) cbSelection.getTag());
                    } else {
                        selectedOptions.remove(cbSelection.getTag());
                    }
                }
            }

            // A required checklist is valid with non-blank other text or any checked regular
            // option. An optional one with an other option shows the asterisk and needs text while
            // other is selected. fragmentRef.get() is used here without a null check, so the
            // fragment must still be alive.
            if (super.isRequired()) {
                if (null != otherIcon && otherIcon.isSelected() && !TextHelper.isBlank(otherInput.getText().toString())) {
                    ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), true);
                } else {
                    ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !selectedOptions.isEmpty());
                }
            } else if (null != otherIcon) {
                String label = fieldData.getOrDefault("label", "");

                if (otherIcon.isSelected()) {
                    labelView.setText(buildRequiredLabel(label));

                    if (TextHelper.isBlank(otherInput.getText().toString())) {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), false);
                    } else {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), true);
                    }
                } else {
                    labelView.setText(label);
                    ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), true);
                }
            }

            // Sends the whole array after each real tap; a restore through setData keeps the flag
            // false and stays silent.
            if (null != cbSelection && cbSelection.getTag(cbSelection.getId()) instanceof Boolean) {
                if ((boolean) cbSelection.getTag(cbSelection.getId())) {
                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
                }
            }
        }

        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        /**
         * Same rule as the radio field, with selectedOptions as the check: a required checklist
         * with nothing checked and other not selected is invalid.
         */
        @Override
        boolean isValid() {
            boolean isValid = true;

            if (null != otherIcon && otherIcon.isSelected()) {
                if (TextHelper.isBlank(otherInput.getText().toString())) {
                    isValid = false;
                }
            } else if (isRequired()) {
                if (null != otherIcon) {
                    if (otherIcon.isSelected()) {
                        if (TextHelper.isBlank(otherInput.getText().toString())) {
                            isValid = false;
                        }
                    } else {
                        if (selectedOptions.isEmpty()) {
                            isValid = false;
                        }
                    }
                } else {
                    if (selectedOptions.isEmpty()) {
                        isValid = false;
                    }
                }
            }

            return isValid;
        }

        @Override
        protected boolean isRequired() {

            boolean isRequired = super.isRequired();

            if (null != otherIcon && otherIcon.isSelected()) {
                if (TextHelper.isBlank(otherInput.getText().toString())) {
                    isRequired = true;
                }
            }

            return isRequired;
        }

        /**
         * Collects every checked regular option, then the other text when other is selected and
         * the text is not blank, each as {formfieldid, value, optionid}. Example: A and B checked
         * plus other "x" gives three objects with other last, and nothing chosen gives null. After
         * a JSONException, any entries already built are still returned.
         */
        JSONArray buildValueJson() {

            JSONArray valueArray = new JSONArray();
            String value;
            JSONObject optObject;

            try {
                if (!selectedOptions.isEmpty()) {

                    for (DataRow option : selectedOptions) {
                        value = option.getValue("value");
                        optObject = new JSONObject();
                        optObject.put("formfieldid", fieldData.getValue("id"));
                        optObject.put("value", value);
                        optObject.put("optionid", option.getValue("id"));

                        valueArray.put(optObject);
                    }
                }

                if (null != otherIcon && otherIcon.isSelected()) {
                    if (!TextHelper.isBlank(otherInput.getText().toString())) {
                        DataRow option = (DataRow) otherIcon.getTag();

                        value = otherInput.getText().toString();
                        optObject = new JSONObject();
                        optObject.put("formfieldid", fieldData.getValue("id"));
                        optObject.put("value", value);
                        optObject.put("optionid", option.getValue("id"));

                        valueArray.put(optObject);
                    }
                }

            } catch (JSONException e) {
                Logger.logTagged("Form : Multi Check Box Field", "Error while getting JSON : " + e.getMessage());
            }

            if (0 >= valueArray.length()) {
                return null;
            }

            return valueArray;
        }

        /**
         * Takes one saved option object per call, so an array answer is restored by calling it
         * once per entry. Each call replays a toggling tap, so it must be applied once and only to
         * an option that is not yet checked, for example not one already checked by defaultvalue.
         */
        @Override
        protected void setData(JSONObject data) {
            String optionId = data.optString("optionid", "");

            if (TextHelper.isBlank(optionId)) {
                return;
            }

            for (ImageView optionIcon : optionIcons) {
                DataRow option = (DataRow) optionIcon.getTag();

                if (optionId.equals(option.getValue("id"))) {
                    // Restore the selection without notifying the listener
                    optionIcon.setTag(optionIcon.getId(), false);
                    onClick((View) optionIcon.getParent());
                    boolean isOtherOption = option.getOrDefault("isotheroption", "0").equals("1");

                    if (isOtherOption) {
                        otherInput.setText(data.optString("value", ""));
                        otherInput.clearFocus();
                    }

                    optionIcon.setTag(optionIcon.getId(), true);
                }
            }
        }

        @Override
        Object getData() {
            return buildValueJson();
        }
    }

    /**
     * Free text of up to 500 characters in a five-line box; each edit reports validity and the
     * URL-encoded answer.
     */
    private class MultiLineTextField extends FormField {

        private EditText input;

        /**
         * The layout must exist before bindFragment, which reads the input and attaches the
         * watcher. A defaultvalue set during inflation counts in the first validity report but,
         * being set before the watcher, sends no answer.
         */
        private MultiLineTextField(ViewGroup viewGroup, DataRow fieldData, Fragment callbackFragment) {
            super();
            this.fieldData = fieldData;
            inflateLayout(viewGroup);
            bindFragment(callbackFragment);
        }

        private void bindFragment(Fragment fragment) {
            this.fragmentRef = new WeakReference<Fragment>(fragment);

            // The first report for a required field; a defaultvalue makes it valid at once.
            if (isRequired()) {
                String inputValue = input.getText().toString();
                ((FormListener) this.fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(inputValue));
            }

            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change, including setText from setData or setStickyValue, sends the
                    // answer, which is null when the text is blank.
                    if (isRequired()) {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));
                    }

                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
                }
            });
        }

        private void inflateLayout(ViewGroup viewGroup) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, viewGroup);

            TextView labelView = (TextView) findViewById(R.id.tv_label);

            labelView.setTextColor(ThemeColors.getColor("textcolor"));

            String label = fieldData.getOrDefault("label", "");

            if (isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            input = (EditText) findViewById(R.id.et_input);

            // Five fixed lines with text starting at the top left, so the box keeps its height
            // when empty.
            input.setMaxLines(5);
            input.setLines(5);
            input.setGravity(Gravity.LEFT | Gravity.TOP);

            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

            if (fieldData.hasValue("placeholder")) {
                input.setHint(fieldData.getValue("placeholder"));
            }

            if (fieldData.hasValue("defaultvalue")) {
                input.setText(fieldData.getValue("defaultvalue"));
            }
        }

        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        /**
         * Only a required field needs non-blank text.
         */
        @Override
        boolean isValid() {
            return !isRequired() || !TextHelper.isBlank(input.getText().toString());
        }

        @Override
        protected String getStickyValue() {
            return input.getText().toString();
        }

        @Override
        protected void setStickyValue(String stickyValue) {
            input.setText(stickyValue);
        }

        /**
         * URL-encodes the text as UTF-8, then turns + into %20 so spaces read as %20: "a b&c"
         * becomes "a%20b%26c", and a typed + is already %2B, so the replacement leaves it alone.
         * If encoding throws, the raw text is stored.
         */
        JSONObject buildValueJson() {
            String value = input.getText().toString();

            if (TextHelper.isBlank(value)) {
                return null;
            }

            JSONObject data = null;

            try {
                JSONObject valueJson = new JSONObject();

                valueJson.put("formfieldid", fieldData.getValue("id"));

                try {
                    value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                } catch (Exception ignored) {
                }

                valueJson.put("value", value);
                data = valueJson;
            } catch (JSONException e) {
                Logger.logTagged("Form : Text Input Multi Line Field", "Error while getting JSON : " + e.getMessage());
            }

            return data;
        }

        /**
         * Decodes a saved value back to text, so "a%20b%26c" becomes "a b&c". If decoding throws,
         * for example on a % not followed by two hex digits, the raw value is shown. Setting the
         * text fires the watcher, so the restored answer is reported again.
         */
        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "");

            if (TextHelper.isBlank(value)) {
                return;
            }

            value.replace("%20", "+");

            try {
                input.setText(URLDecoder.decode(value, "UTF-8"));
            } catch (Exception ignored) {
                input.setText(value);
            }
        }

        @Override
        Object getData() {
            return buildValueJson();
        }
    }

    /**
     * Single-line address of up to 250 characters. An entry that fails Patterns.EMAIL_ADDRESS
     * makes the field both invalid and required, and its error shows the invalid-email message.
     * The value is stored as typed, without URL encoding.
     */
    private class EmailField extends FormField {

        private EditText input;

        private EmailField(ViewGroup viewGroup, DataRow fieldData, Fragment callbackFragment) {
            super();
            this.fieldData = fieldData;
            inflateLayout(viewGroup);
            bindFragment(callbackFragment);
        }

        /**
         * The first report and the watcher use super.isRequired, so validity there depends only on
         * the text being blank or not; the format is judged later by isValid.
         */
        private void bindFragment(Fragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);

            if (super.isRequired()) {
                String inputValue = input.getText().toString();
                ((FormListener) this.fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(inputValue));
            }

            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    if (EmailField.super.isRequired()) {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));
                    }

                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
                    // Hides the error views as soon as the user types.
                    findViewById(R.id.view_error).setVisibility(GONE);
                    findViewById(R.id.tv_error).setVisibility(GONE);
                }
            });
        }

        private void inflateLayout(ViewGroup viewGroup) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, viewGroup);

            TextView labelView = (TextView) findViewById(R.id.tv_label);

            labelView.setTextColor(ThemeColors.getColor("textcolor"));

            String label = fieldData.getOrDefault("label", "");

            if (super.isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            input = (EditText) findViewById(R.id.et_input);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            if (fieldData.hasValue("placeholder")) {
                input.setHint(fieldData.getValue("placeholder"));
            }

            if (fieldData.hasValue("defaultvalue")) {
                input.setText(fieldData.getValue("defaultvalue"));
            }
        }

        /**
         * A non-blank entry that fails the address pattern, such as "abc", reports required, so
         * the form treats a malformed address like a missing answer; blank input falls back to the
         * configured flag. The null check covers calls made before inflateLayout assigns input.
         */
        @Override
        protected boolean isRequired() {

            if (null != input) {
                String enteredInput = input.getText().toString();

                if (!TextHelper.isBlank(enteredInput) && !Patterns.EMAIL_ADDRESS.matcher(enteredInput).matches()) {
                    return true;
                }
            }

            return super.isRequired();
        }

        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_invalid_email");
            tvError.setText(errorText.toUpperCase());
        }

        /**
         * Valid when the text is blank or matches the pattern and, for a required field, is not
         * blank. Examples: optional and blank is valid, "abc" is invalid whatever the flag, and
         * required and blank is invalid.
         */
        @Override
        boolean isValid() {
            String inputString = input.getText().toString();

            return (TextHelper.isBlank(inputString) || Patterns.EMAIL_ADDRESS.matcher(inputString).matches()) &&
                    (!super.isRequired() || !TextHelper.isBlank(inputString));
        }

        @Override
        protected String getStickyValue() {
            return input.getText().toString();
        }

        @Override
        protected void setStickyValue(String stickyValue) {
            input.setText(stickyValue);
        }

        JSONObject buildValueJson() {
            String value = input.getText().toString();

            if (TextHelper.isBlank(value)) {
                return null;
            }

            JSONObject data = null;

            try {
                JSONObject valueJson = new JSONObject();
                valueJson.put("formfieldid", fieldData.getValue("id"));
                valueJson.put("value", value);
                data = valueJson;
            } catch (JSONException e) {
                Logger.logTagged("Form : Email Field", "Error while getting JSON : " + e.getMessage());
            }

            return data;
        }

        /**
         * Unlike the text fields, an empty saved value is applied and clears the input; the
         * watcher then reports it.
         */
        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "");
            input.setText(value);
        }

        @Override
        Object getData() {
            return buildValueJson();
        }
    }

    /**
     * Single-line free text of up to 250 characters, with its answer URL-encoded the same way as
     * the multi-line field's.
     */
    private class TextInputField extends FormField {

        private EditText input;

        private TextInputField(ViewGroup viewGroup, DataRow fieldData, Fragment callbackFragment) {
            super();
            this.fieldData = fieldData;
            inflateLayout(viewGroup);
            bindFragment(callbackFragment);
        }

        private void bindFragment(Fragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                String inputValue = input.getText().toString();
                ((FormListener) this.fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(inputValue));
            }

            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));
                    }

                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
                }
            });
        }

        private void inflateLayout(ViewGroup viewGroup) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, viewGroup);

            TextView labelView = (TextView) findViewById(R.id.tv_label);

            labelView.setTextColor(ThemeColors.getColor("textcolor"));

            String label = fieldData.getOrDefault("label", "");

            if (isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            input = (EditText) findViewById(R.id.et_input);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});

            if (fieldData.hasValue("placeholder")) {
                input.setHint(fieldData.getValue("placeholder"));
            }

            if (fieldData.hasValue("defaultvalue")) {
                input.setText(fieldData.getValue("defaultvalue"));
            }

            // Limits the box to one visible line; the 250-character filter still bounds the
            // length.
            input.setMaxLines(1);
        }

        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        @Override
        boolean isValid() {
            return !isRequired() || !TextHelper.isBlank(input.getText().toString());
        }

        @Override
        protected String getStickyValue() {
            return input.getText().toString();
        }

        @Override
        protected void setStickyValue(String stickyValue) {
            input.setText(stickyValue);
        }

        JSONObject buildValueJson() {
            String value = input.getText().toString();

            if (TextHelper.isBlank(value)) {
                return null;
            }

            JSONObject data = null;

            try {
                JSONObject valueJson = new JSONObject();
                valueJson.put("formfieldid", fieldData.getValue("id"));

                try {
                    value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                } catch (Exception ignored) {
                }

                valueJson.put("value", value);
                data = valueJson;
            } catch (JSONException e) {
                Logger.logTagged("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
            }

            return data;
        }

        /**
         * Same decoding as the multi-line field; a blank saved value leaves the current text,
         * including any default, in place.
         */
        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "");

            if (TextHelper.isBlank(value)) {
                return;
            }

            value.replace("%20", "+");

            try {
                input.setText(URLDecoder.decode(value, "UTF-8"));
            } catch (Exception ignored) {
                input.setText(value);
            }
        }

        @Override
        Object getData() {
            return buildValueJson();
        }
    }

    /**
     * Read-only text taken from defaultvalue, with no input and no fragment, so it never reports
     * validity or answers; isValid is always true and getData is always null.
     */
    private class StaticTextField extends FormField {

        /**
         * Style selectors passed by createField and read only by the switch in buildView.
         */
        private static final int TYPE_TITLE = 3;
        private static final int TYPE_HEADING = 1;
        private static final int TYPE_SUB_HEADING = 2;

        private StaticTextField(ViewGroup viewGroup, DataRow fieldData, int staticTextType) {
            super();
            this.fieldData = fieldData;
            buildView(viewGroup, staticTextType);
        }

        /**
         * Creates the TextView in code instead of inflating a layout and inserts it at index 0,
         * ahead of any other child. Heading is centred, 20sp and bold, sub heading is centred at
         * 18sp, and title takes the default branch with the TextView's own size and gravity.
         */
        private void buildView(ViewGroup viewGroup, int staticTextType) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView tv = new TextView(AgendaTypes.this.getContext());
            tv.setTextColor(ThemeColors.getColor("textcolor"));
            tv.setLayoutParams(lp);

            switch (staticTextType) {
                case TYPE_HEADING:
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(20);
                    tv.setTypeface(null, Typeface.BOLD);
                    break;
                case TYPE_SUB_HEADING:
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(18);
                    break;
                default:
                    break;
            }

            // Converts 12dp to pixels for equal padding on all four sides.
            int padding = ViewStyler.dpToPx(12);
            tv.setPadding(padding, padding, padding, padding);
            tv.setText(fieldData.values.get("defaultvalue"));

            viewGroup.addView(tv, 0);
        }

        @Override
        void showError() {
        }

        @Override
        boolean isValid() {
            return true;
        }

        JSONObject buildValueJson() {
            return null;
        }

        @Override
        Object getData() {
            return buildValueJson();
        }
    }

    /**
     * Read-only text box that opens a date picker, a time picker, or the date picker followed by
     * the time picker, and shows the formatted result. The chosen moment is kept in calendar and
     * reported as TimeInMillis next to the text.
     */
    private class DateTimeField extends FormField {

        /**
         * Picker modes chosen by createField: date for type "9", time for "12", and date then time
         * for "24".
         */
        private static final int PICK_DATE = 1;
        private static final int PICK_TIME = 2;
        private static final int PICK_DATE_TIME = 3;

        private int pickerMode;
        private EditText input;
        /**
         * Null until a picker opens or setData runs; getValueJson reports nothing while it is
         * null.
         */
        private Calendar calendar;

        private DateTimeField(int pickerMode, ViewGroup viewGroup, DataRow fieldData, Fragment callbackFragment) {
            super();
            this.pickerMode = pickerMode;
            this.fieldData = fieldData;
            inflateLayout(viewGroup);
            bindFragment(callbackFragment);
        }

        private void bindFragment(Fragment fragment) {
            this.fragmentRef = new WeakReference<Fragment>(fragment);

            // A defaultvalue counts as valid in this first report even though getValueJson does
            // not send it until calendar exists.
            if (isRequired()) {
                String inputValue = input.getText().toString();
                ((FormListener) this.fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(inputValue));
            }

            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Fires after each picker result and after setData, and the answer carries the
                    // current calendar time.
                    if (isRequired()) {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));
                    }

                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, getValueJson());
                }
            });
        }

        private void inflateLayout(ViewGroup viewGroup) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, viewGroup);

            TextView labelView = (TextView) findViewById(R.id.tv_label);

            labelView.setTextColor(ThemeColors.getColor("textcolor"));

            String label = fieldData.getOrDefault("label", "");

            if (isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            input = (EditText) findViewById(R.id.et_input);

            input.setCursorVisible(false);

            if (fieldData.hasValue("placeholder")) {
                input.setHint(fieldData.getValue("placeholder"));
            }

            if (fieldData.hasValue("defaultvalue")) {
                input.setText(fieldData.getValue("defaultvalue"));
            }

            // Not focusable, so no keyboard opens and typing is impossible; the text changes only
            // through the pickers, setData or the defaultvalue.
            input.setFocusable(false);
            // Date-time mode starts with the date picker, and its callback then opens the time
            // picker.
            input.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (pickerMode) {
                        case PICK_DATE:
                            showDatePicker();
                            break;
                        case PICK_TIME:
                            showTimePicker();
                            break;
                        case PICK_DATE_TIME:
                            showDatePicker();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * Starts from the current moment on each open, discarding any earlier pick or restored
         * time, and opens on today. Setting the date keeps the current hour and minute, so a
         * date-only answer still carries the time of day of the pick in TimeInMillis.
         */
        private void showDatePicker() {
            calendar = Calendar.getInstance();

            DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    calendar.set(year, monthOfYear, dayOfMonth);

                    if (PICK_DATE_TIME == pickerMode) {
                        showTimePicker();
                    } else {
                        Date timeInMillis = new Date(calendar.getTimeInMillis());
                        String formattedTime = TimeFormatter.formatDate(getContext(), timeInMillis);
                        input.setText(formattedTime);
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            dialog.show();
        }

        /**
         * Reuses the calendar from the date step or an earlier pick, or creates one at the current
         * moment, and opens on its hour and minute in 24-hour mode. Only hour and minute change:
         * picking 14:30 sets hour 14 and minute 30 on the chosen day, and seconds and milliseconds
         * stay as they were.
         */
        private void showTimePicker() {
            if (null == calendar) {
                calendar = Calendar.getInstance();
            }

            TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);

                    Date timeInMillis = new Date(calendar.getTimeInMillis());
                    String formattedTime = null;

                    if (PICK_DATE_TIME == pickerMode) {
                        formattedTime = TimeFormatter.formatDateTime(getContext(), timeInMillis);
                        input.setText(formattedTime);
                    } else {
                        formattedTime = TimeFormatter.formatTime(getContext(), timeInMillis);
                        input.setText(formattedTime);
                    }
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            dialog.show();
        }

        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        @Override
        boolean isValid() {
            return !isRequired() || !TextHelper.isBlank(input.getText().toString());
        }

        /**
         * Produces {formfieldid, TimeInMillis, value}, with the text as shown and the calendar's
         * epoch milliseconds; blank text gives null even when calendar is set.
         */
        JSONObject getValueJson() {
            JSONObject data = null;

            // No value is reported until calendar exists, so a defaultvalue alone never reaches
            // the listener. That takes a pick or setData.
            if (null != calendar) {
                String value = input.getText().toString();

                if (!TextHelper.isBlank(value)) {
                    try {
                        JSONObject valueJson = new JSONObject();

                        valueJson.put("formfieldid", fieldData.getValue("id"));
                        valueJson.put("TimeInMillis", calendar.getTimeInMillis());
                        valueJson.put("value", value);
                        data = valueJson;
                    } catch (JSONException e) {
                        Logger.logTagged("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
                    }
                }
            }
            return data;
        }

        /**
         * Rebuilds calendar before setting the text so the watcher, which fires on setText, finds
         * it and reports the restored TimeInMillis. A missing TimeInMillis falls back to now, and
         * the key is removed from the JSONObject the caller passed in.
         */
        @Override
        protected void setData(JSONObject data) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(data.optLong("TimeInMillis", Calendar.getInstance().getTimeInMillis()));

            data.remove("TimeInMillis");

            String value = data.optString("value", "");
            input.setText(value);
        }

        @Override
        Object getData() {
            return getValueJson();
        }
    }

    /**
     * Display-only image whose URL sits in the label column: the bitmap is downloaded on a
     * background task, then the image is loaded into the view sized to the screen width. It takes
     * no fragment and gives no answer.
     */
    private class ImageField extends FormField implements BackgroundTaskUtil.BackgroundTaskListener {

        private ImageView imageView;

        private ImageField(ViewGroup viewGroup, DataRow fieldData) {
            super();
            this.fieldData = fieldData;
            inflateLayout(viewGroup);
        }

        private void inflateLayout(ViewGroup viewGroup) {
            String imageUrl = fieldData.getValue("label");

            // Without a URL nothing is inflated and imageView stays null.
            if (TextHelper.isBlank(imageUrl)) {
                return;
            }

            LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.layout_form_image_field, viewGroup);

            imageView = (ImageView) findViewById(R.id.iv_image_field);

            imageView.setVisibility(VISIBLE);
            imageView.setPadding(0, 0, 0, 0);

            // Starts the download; performTask runs it off the view and onPostTask receives the
            // result, both with the task name given here.
            BackgroundTaskUtil.executeTask(this, "DownloadImageTask", imageUrl);
        }

        @Override
        public void onPreTask(String taskName) {

        }

        @Override
        public Object performTask(String taskName, Object paramArgument) {
            // The decoded bitmap is used only for its width and height; onPostTask loads the
            // visible image again by URL.
            return ImageUtil.loadBitmap(getContext().getApplicationContext(), (String) paramArgument);
        }

        @Override
        public void onPostTask(String taskName, Object returnValue) {
            // A failed or non-bitmap result leaves the image view empty.
            if (null == returnValue || !(returnValue instanceof Bitmap)) {
                return;
            }

            Bitmap bitmap = (Bitmap) returnValue;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Scale the image to the width of the device
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            // Screen width in dp: 1080 px at density 3 gives 360.
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;

            if (0 < widthDp) {
                // When the screen's dp width exceeds the bitmap's pixel width, the image loads
                // with the placeholder and no resize; otherwise it is scaled to the full pixel
                // width.
                if (widthDp > bitmapWidth) {
                    ImageUtil.loadWithPlaceholder(getContext().getApplicationContext(), imageView, fieldData.getValue("label"), R.drawable.form_picture);
                } else {
                    // Keeps the aspect ratio at full width: with 360dp at density 3 and a 720x480
                    // bitmap, 480 / (720 / 360) * 3 = 720 px high by 1080 px wide, the same 3:2
                    // shape.
                    int targetHeightInPx = Math.round(bitmapHeight / (bitmapWidth / widthDp) * displayMetrics.density);

                    ImageUtil.loadWithOptions(getContext().getApplicationContext(), imageView, fieldData.getValue("label"),
                            targetHeightInPx, displayMetrics.widthPixels, R.drawable.form_picture);
                }
            } else {
                //width is unknown don't resize
                ImageUtil.load(getContext().getApplicationContext(), imageView, fieldData.getValue("label"));
            }
        }

        @Override
        public void onCancelTask(String taskName, Object paramArgument) {

        }

        /**
         * Supplies the outer view's context for the task listener interface, and the loading calls
         * above use it too.
         */
        @Override
        public Context getContext() {
            return AgendaTypes.this.getContext();
        }

        @Override
        void showError() {

        }

        @Override
        boolean isValid() {
            return true;
        }

        JSONObject buildValueJson() {
            return null;
        }

        @Override
        Object getData() {
            return buildValueJson();
        }
    }

    /**
     * Single check box whose answer is "1" or "0"; each tap toggles it, reports the answer and, on
     * the last screen, picks showNext or showSubmit.
     */
    private class CheckBoxField extends FormField implements View.OnClickListener {

        private TextView labelView;
        private ImageView checkBox;
        private Drawable checkedDrawable;

        private CheckBoxField(ViewGroup viewGroup, DataRow fieldData, Fragment callbackFragment) {
            super();
            this.fieldData = fieldData;
            inflateLayout(viewGroup);
            bindFragment(callbackFragment);
        }

        private void bindFragment(Fragment fragment) {
            this.fragmentRef = new WeakReference<Fragment>(fragment);
        }

        private void inflateLayout(ViewGroup viewGroup) {
            // inflate with a parent attaches the layout and returns the parent itself, so
            // layoutView is this AgendaTypes and a tap anywhere on it toggles the box.
            View layoutView = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, viewGroup);

            int textColor = ThemeColors.getColor("textcolor");
            int checkedIcon = R.drawable.ic_check;
            int checkedColor = ThemeColors.getColor("actionImageOverlayColor");
            checkedDrawable = ViewStyler.tintDrawable(viewGroup.getContext(), checkedIcon, checkedColor);

            labelView = (TextView) findViewById(R.id.tv_check_box_value);
            checkBox = (ImageView) findViewById(R.id.cb_field);

            String label = fieldData.getOrDefault("label", "");

            // A blank label leaves the label view as inflated.
            if (!TextHelper.isBlank(label)) {
                if (isRequired()) {
                    labelView.setText(buildRequiredLabel(label));
                } else {
                    labelView.setText(label);
                }
            }

            labelView.setTextColor(textColor);
            checkBox.setSelected(false);
            layoutView.setOnClickListener(this);
        }

        /**
         * Same last-screen rule as the radio field, keyed on the box being checked: checked with
         * branching options calls showNext, any other state on the last screen calls showSubmit.
         */
        private void notifySelectionChanged() {
            if (checkBox.isSelected() && lastFormScreen && hasBranchingOption()) {
                ((FormListener) fragmentRef.get()).showNext();
            } else if (lastFormScreen) {
                ((FormListener) fragmentRef.get()).showSubmit();
            }
        }

        /**
         * Uses the check box layout's own error views, view_error_cb and tv_error_cb, not
         * view_error and tv_error.
         */
        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error_cb);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error_cb);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        /**
         * Valid only while checked, whether or not the field is required.
         */
        @Override
        boolean isValid() {
            return checkBox.isSelected();
        }

        /**
         * Reports "1" when checked and "0" otherwise, so an unchecked box still produces an
         * answer; only a JSONException yields null.
         */
        JSONObject getValueJson() {
            try {
                JSONObject data = new JSONObject();
                data.put("formfieldid", fieldData.getValue("id"));
                data.put("value", checkBox.isSelected() ? "1" : "0");
                return data;
            } catch (JSONException e) {
                Logger.logTagged("Form : Check Box Field", "Error while getting JSON : " + e.getMessage());
                return null;
            }
        }

        /**
         * Only a saved "1" acts, by replaying a tap. The box starts unchecked and onClick toggles,
         * so this must run once. The tap is not silenced, so the listener receives the answer and
         * last-screen navigation runs.
         */
        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "0");

            if (value.equals("1")) {
                onClick(checkBox);
            }
        }

        @Override
        protected boolean hasBranchingOption() {
            return hasBranchingOptionFor(fieldData.getValue("id"));
        }

        /**
         * Passes a blank value, so the first option row of the field decides the next screen
         * whether or not the box is checked.
         */
        @Override
        protected String getNextScreenId() {
            return getNextScreenIdFor(fieldData.getValue("id"), "");
        }

        /**
         * Toggles the box and updates the label weight and icon. Then, with a live fragment, it
         * reports validity for a required field, sends the "1" or "0" answer, runs last-screen
         * navigation and restyles the label.
         */
        @Override
        public void onClick(View view) {

            checkBox.setSelected(!checkBox.isSelected());

            if (checkBox.isSelected()) {
                labelView.setTypeface(null, Typeface.BOLD);
                checkBox.setImageDrawable(checkedDrawable);
            } else {
                labelView.setTypeface(null, Typeface.NORMAL);
                checkBox.setImageResource(R.drawable.ic_uncheck);
            }

            if (null != fragmentRef && null != fragmentRef.get()) {

                if (isRequired()) {
                    ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), checkBox.isSelected());
                }

                ((FormListener) fragmentRef.get()).updateAnswer(fieldData, getValueJson());
                notifySelectionChanged();
                ViewStyler.styleText(labelView);
            }
        }

        @Override
        Object getData() {
            return getValueJson();
        }
    }

    /**
     * Picture answer from the camera or the gallery: a tap opens a chooser, permissions are
     * requested through the activity and capture or picking runs through the fragment, and the
     * host must forward both results back through AgendaTypes. The chosen file path is the answer,
     * and the picture is previewed in place of the prompt.
     */
    private class PictureField extends FormField implements View.OnClickListener {

        /**
         * Request codes matched in onRequestPermissionsResult and onActivityResult; any forwarded
         * result carrying one of them is handled as this field's.
         */
        private final int PERMISSION_CAMERA_REQUEST = 777;
        private final int PERMISSION_STORAGE_REQUEST = 778;
        private final int CAMERA_REQUEST_CODE = 779;
        private final int GALLERY_REQUEST_CODE = 780;

        private View containerView;
        private ImageView previewView;
        /**
         * File path of the current picture, null or blank when there is none; isValid and
         * buildValueJson depend on it.
         */
        private String pictureValue;
        /**
         * Path of the file handed to the camera, set before the camera starts so onActivityResult
         * can find the capture.
         */
        private String capturedPath;

        private PictureField(ViewGroup viewGroup, DataRow fieldData, Fragment callbackFragment) {
            super();
            this.fieldData = fieldData;
            this.fragmentRef = new WeakReference<>(callbackFragment);
            inflateLayout(viewGroup);
        }

        /**
         * Shows the label and a prompt box with a localized select-picture text; both the prompt
         * box and the preview open the chooser.
         */
        private void inflateLayout(ViewGroup viewGroup) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_image_field, viewGroup);

            TextView labelView = (TextView) findViewById(R.id.tv_label);

            labelView.setTextColor(ThemeColors.getColor("textcolor"));
            labelView.setVisibility(VISIBLE);

            String label = fieldData.getOrDefault("label", "");

            if (isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            previewView = (ImageView) findViewById(R.id.iv_image_field);

            containerView = findViewById(R.id.ll_picture_field_info);
            containerView.setBackgroundColor(Color.parseColor("#F4F6F8"));
            containerView.setVisibility(VISIBLE);

            TextView textView = (TextView) findViewById(R.id.tv_picture_field_info);

            textView.setText(Localization.getLocalizedValue(viewGroup.getContext(), "form_label_select_picture"));

            containerView.setOnClickListener(this);
            previewView.setOnClickListener(this);
        }

        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        /**
         * Valid only with a picture, regardless of the required flag.
         */
        @Override
        boolean isValid() {
            return !TextHelper.isBlank(pictureValue);
        }

        /**
         * Sends the file path as value, together with KEY_FORM_ENCODE_FIELD_VALUE set to true;
         * without a picture the result is null.
         */
        JSONObject buildValueJson() {
            JSONObject data = null;

            if (!TextHelper.isBlank(pictureValue)) {
                try {
                    JSONObject valueJson = new JSONObject();
                    valueJson.put("formfieldid", fieldData.getValue("id"));
                    valueJson.put("KEY_FORM_ENCODE_FIELD_VALUE", true);
                    valueJson.put("value", pictureValue);
                    data = valueJson;
                } catch (JSONException e) {
                    Logger.logTagged("Form : Picture Input Field", "Error while getting JSON : " + e.getMessage());
                }
            }

            return data;
        }

        /**
         * Restores from a saved path and previews it, which also reports the field valid and
         * resends the answer.
         */
        @Override
        protected void setData(JSONObject data) {
            pictureValue = data.optString("value", "");
            File file = new File(pictureValue);
            showPreview(file);
        }

        private boolean allowCameraRoll() {
            return getResources().getBoolean(R.bool.allow_import_from_camera_roll);
        }

        /**
         * Registers this AgendaTypes with the listener first, then offers what the device allows.
         * Without a camera and without gallery import nothing happens. With no picture and one
         * source, that source starts directly, and with both sources the dialog offers camera and
         * gallery. With a picture, delete is added after the sources that exist.
         */
        private void showPictureOptions() {
            if (null == fragmentRef || null == fragmentRef.get()) {
                return;
            }

            // These localized labels are also the keys the click handler compares against.
            final String OPTION_CAMERA = Localization.getLocalizedValue(getContext(), "form_action_take_picture");
            final String OPTION_GALLERY = Localization.getLocalizedValue(getContext(), "form_action_open_gallery");
            final String OPTION_DELETE = Localization.getLocalizedValue(getContext(), "form_action_delete");

            if (fragmentRef.get() instanceof FormListener) {
                ((FormListener) fragmentRef.get()).setFieldView(AgendaTypes.this);
            }

            boolean hasCameraFeature = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean isImportAllowed = allowCameraRoll();

            if (!hasCameraFeature && !isImportAllowed) {
                return;
            }

            if (TextHelper.isBlank(pictureValue)) {

                if (!hasCameraFeature || !isImportAllowed) {
                    if (hasCameraFeature) {
                        requestCameraPermission();
                    } else {
                        requestStoragePermission();
                    }
                    return;
                }

                dialogItems = new CharSequence[]{OPTION_CAMERA, OPTION_GALLERY};
            } else {

                if (hasCameraFeature && isImportAllowed) {
                    dialogItems = new CharSequence[]{OPTION_CAMERA, OPTION_GALLERY, OPTION_DELETE};
                } else if (!hasCameraFeature && !isImportAllowed) {
                    dialogItems = new CharSequence[]{OPTION_DELETE};
                } else if (hasCameraFeature) {
                    dialogItems = new CharSequence[]{OPTION_CAMERA, OPTION_DELETE};
                } else {
                    dialogItems = new CharSequence[]{OPTION_GALLERY, OPTION_DELETE};
                }
            }

            new AlertDialog.Builder(getContext())

                    .setItems(dialogItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {

                            // Maps the tapped position back to its label and starts the matching
                            // action.
                            String option = (String) dialogItems[pos];

                            if (option.equals(OPTION_CAMERA)) {
                                requestCameraPermission();
                                return;
                            }

                            if (option.equals(OPTION_GALLERY)) {
                                requestStoragePermission();
                                return;
                            }

                            if (option.equals(OPTION_DELETE)) {
                                clearPicture();
                                return;
                            }

                        }
                    })
                    .show();
        }

        /**
         * Launches at once when AppUtils reports the CAMERA permission, or when camera and write
         * storage are both granted. Otherwise it asks for camera, read and write storage together,
         * and onRequestPermissionsResult launches the camera once all are granted.
         */
        private void requestCameraPermission() {
            if (AppUtils.hasPermission(getContext(), "CAMERA")) {
                launchCamera();
            } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                String[] permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // Requested through the activity, so the result reaches the activity's callback,
                // which must pass it on to this view.
                ActivityCompat.requestPermissions(fragmentRef.get().getActivity(), permissions, PERMISSION_CAMERA_REQUEST);
            } else {
                launchCamera();
            }
        }

        /**
         * The gallery needs read and write storage: with both granted the picker opens, otherwise
         * both are requested under the storage code.
         */
        private void requestStoragePermission() {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickFromGallery();
            } else {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(fragmentRef.get().getActivity(), permissions, PERMISSION_STORAGE_REQUEST);
            }
        }

        /**
         * Creates an empty file in the public pictures directory and tells the camera app to write
         * the photo there. File.createTempFile puts generated characters between the timestamp
         * prefix and the .png suffix, so two captures in the same second get separate files. Any
         * exception is swallowed, and then no camera opens.
         */
        private void launchCamera() {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


                String DIRECTORY = Environment.DIRECTORY_PICTURES;
                File dir = Environment.getExternalStoragePublicDirectory(DIRECTORY);

                SimpleDateFormat ft = new SimpleDateFormat("ddMMyyyyHHmmss");
                String datetime = ft.format(new Date());

                String imageFileName = datetime;
                String imageFileType = ".png";

                File file = File.createTempFile(imageFileName.toString(), imageFileType, dir);

                // Stored before the camera starts, because the result intent is not read for the
                // path.
                capturedPath = file.getAbsolutePath();

                Uri uri = null;

                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                // Lets the camera app read and write the shared URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (null != fragmentRef && null != fragmentRef.get()) {
                    fragmentRef.get().startActivityForResult(intent, CAMERA_REQUEST_CODE);
                }
            } catch (Exception ignore) {
            }
        }

        /**
         * Opens the image picker; the result arrives in onActivityResult under
         * GALLERY_REQUEST_CODE with the picked URI.
         */
        private void pickFromGallery() {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            intent.setType("image/*");

            fragmentRef.get().startActivityForResult(intent, GALLERY_REQUEST_CODE);
        }

        /**
         * Brings back the prompt, empties the preview, marks the field invalid and sends a null
         * answer.
         */
        private void clearPicture() {
            containerView.setVisibility(VISIBLE);
            previewView.setVisibility(GONE);
            previewView.setImageDrawable(null);

            pictureValue = null;
            ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), false);
            ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
        }

        /**
         * Reads only the bounds to size the preview, then loads the file by URI and reports the
         * field valid with its new answer. Sizing follows the image field: at 360dp and density 3,
         * a 1440x960 photo is shown 1080 px wide and 960 / (1440 / 360) * 3 = 720 px high.
         */
        private void showPreview(File imageFile) {
            Uri uri = null;

            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", imageFile);
            } else {
                uri = Uri.fromFile(imageFile);
            }

            // Read only the image dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are
            // filled in, and they are -1 when the file cannot be decoded.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;

            containerView.setVisibility(GONE);
            previewView.setVisibility(VISIBLE);
            previewView.setPadding(0, 0, 0, 0);

            // Scale the image to the width of the device
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            float widthDp = displayMetrics.widthPixels / displayMetrics.density;

            if (0 < widthDp) {
                if (widthDp > imageWidth) {
                    ImageUtil.loadUri(getContext().getApplicationContext(), previewView, uri);
                } else {
                    int targetHeightInPx = Math.round(imageHeight / (imageWidth / widthDp) * displayMetrics.density);

                    ImageUtil.loadUriResized(getContext().getApplicationContext(), previewView, uri, targetHeightInPx, displayMetrics.widthPixels);
                }
            } else {
                //width is unknown don't resize
                ImageUtil.loadUri(getContext().getApplicationContext(), previewView, uri);
            }

            ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), true);
            ((FormListener) fragmentRef.get()).updateAnswer(fieldData, buildValueJson());
        }

        @Override
        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case PERMISSION_CAMERA_REQUEST:
                case PERMISSION_STORAGE_REQUEST:
                    // Null results count as granted, an empty array, which Android returns for an
                    // interrupted request, counts as denied, and a single denial blocks the
                    // action, so {granted, denied, granted} gives false.
                    boolean canStartCamera = null == grantResults || 0 < grantResults.length;

                    if (null != grantResults) {
                        // Checking whether every requested permission is granted
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                canStartCamera = false;
                                break;
                            }
                        }
                    }

                    if (canStartCamera) {
                        // The request code chooses the action: the camera for the camera request
                        // and the gallery for the storage request.
                        if (PERMISSION_CAMERA_REQUEST == requestCode) {
                            launchCamera();
                        } else {
                            pickFromGallery();
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Cancelled or failed results change nothing.
            if (Activity.RESULT_OK != resultCode) {
                return;
            }

            Uri uri = null;
            String imagePath = null;

            switch (requestCode) {
                case CAMERA_REQUEST_CODE:

                    if (TextHelper.isBlank(capturedPath)) {
                        return;
                    }

                    File file = new File(capturedPath);

                    // Only a file that exists and has content counts as a capture; otherwise
                    // capturedPath is cleared below and the field keeps its previous picture.
                    if (file.exists() && 0 < file.length()) {

                        // When ImageUtil.needsRotation says so, the picture is decoded, rotated by
                        // its EXIF data and saved as PNG over the same path before it becomes the
                        // answer.
                        if (ImageUtil.needsRotation(capturedPath)) {
                            Bitmap source = ImageUtils.decodeScaledBitmap(getContext().getApplicationContext(), capturedPath);
                            Bitmap rotated = ImageUtils.rotateByExif(source, capturedPath);

                            // Overwrite rotated image
                            ImageUtils.saveAsPng(rotated, capturedPath);
                        }

                        pictureValue = capturedPath;
                        showPreview(file);
                        return;
                    }

                    capturedPath = null;
                    break;
                case GALLERY_REQUEST_CODE:

                    // The picked URI is turned into a file path; if that fails, it is converted
                    // with ImageUtil.toImageUri and tried again, and a second failure shows a
                    // localized error toast.
                    uri = data.getData();

                    imagePath = ImageUtil.getFilePathFromUri(getContext(), uri);

                    if (TextHelper.isBlank(imagePath)) {

                        Uri imageUri = ImageUtil.toImageUri(getContext().getApplicationContext(), uri);

                        imagePath = ImageUtil.getFilePathFromUri(getContext(), imageUri);

                        if (TextHelper.isBlank(imagePath)) {
                            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    file = new File(imagePath);

                    // A path to a missing file is ignored without a message.
                    if (file.exists()) {
                        pictureValue = imagePath;
                        showPreview(file);
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        Object getData() {
            return buildValueJson();
        }

        @Override
        public void onClick(View view) {
            showPictureOptions();
        }
    }

    /**
     * Single choice from a dialog list: the read-only text box shows the picked option's value,
     * which is the answer, and on the last screen each change decides between showNext and
     * showSubmit.
     */
    private class DropDownField extends FormField {

        private EditText input;

        private DropDownField(ViewGroup viewGroup, DataRow fieldData, Fragment callbackFragment) {
            super();
            this.fieldData = fieldData;
            inflateLayout(viewGroup);
            bindFragment(callbackFragment);
        }

        private void bindFragment(Fragment fragment) {
            this.fragmentRef = new WeakReference<Fragment>(fragment);

            // The first report for a required field; a defaultvalue makes it valid at once.
            if (isRequired()) {
                String inputValue = input.getText().toString();
                ((FormListener) this.fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(inputValue));
            }

            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    if (isRequired()) {
                        ((FormListener) fragmentRef.get()).setFieldValid(fieldData.getValue("id"), !TextHelper.isBlank(s.toString()));
                    }

                    ((FormListener) fragmentRef.get()).updateAnswer(fieldData, getValueJson());


                    // A non-blank value on a branching field calls showNext, while blank text or a
                    // non-branching field calls showSubmit; off the last screen nothing happens.
                    // Because text changes drive this, setData triggers it too.
                    if (!TextHelper.isBlank(s.toString()) && lastFormScreen && hasBranchingOption()) {
                        ((FormListener) fragmentRef.get()).showNext();
                    } else if (lastFormScreen) {
                        ((FormListener) fragmentRef.get()).showSubmit();
                    }
                }
            });
        }

        private void inflateLayout(ViewGroup viewGroup) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, viewGroup);

            TextView labelView = (TextView) findViewById(R.id.tv_label);

            labelView.setTextColor(ThemeColors.getColor("textcolor"));

            String label = fieldData.getOrDefault("label", "");

            if (isRequired()) {
                labelView.setText(buildRequiredLabel(label));
            } else {
                labelView.setText(label);
            }

            input = (EditText) findViewById(R.id.et_input);

            input.setCursorVisible(false);

            if (fieldData.hasValue("placeholder")) {
                input.setHint(fieldData.getValue("placeholder"));
            }

            if (fieldData.hasValue("defaultvalue")) {
                input.setText(fieldData.getValue("defaultvalue"));
            }

            // Not focusable, so no keyboard opens and the click listener opens the options dialog
            // instead.
            input.setFocusable(false);
            input.setMaxLines(5);
            input.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DropDownField.this.showOptionsDialog();
                }
            });
        }

        /**
         * Reloads the options from the database on each open, in the same sortorder order as the
         * other choice fields, and lists their values in a ListView dialog. Picking one sets the
         * text, which fires the watcher, and closes the dialog. A field without options opens
         * nothing.
         */
        private void showOptionsDialog() {

            List<DataRow> options = DatabaseHelper.queryAllOrdered("formfieldoptions", "formfieldid", fieldData.getValue("id"), "sortorder +0 DESC");

            if (options.isEmpty()) {
                return;
            }

            List<String> optionsList = new ArrayList<>(options.size());

            for (DataRow option : options) {
                optionsList.add(option.getValue("value"));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            ListView lvOptions = new ListView(getContext());

            builder.setView(lvOptions);

            // Created before the list handler is set so that handler can dismiss this dialog
            // instance.
            final AlertDialog alertDialog = builder.create();

            final OptionAdapter adapter = new OptionAdapter(getContext(), android.R.layout.simple_spinner_item, optionsList);

            lvOptions.setAdapter(adapter);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    input.setText(adapter.getItem(position));
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }

        @Override
        protected boolean hasBranchingOption() {
            return hasBranchingOptionFor(fieldData.getValue("id"));
        }

        /**
         * Finds the row whose value equals the shown text; blank text falls back to the first
         * option row.
         */
        @Override
        protected String getNextScreenId() {
            return getNextScreenIdFor(fieldData.getValue("id"), input.getText().toString());
        }

        @Override
        void showError() {
            View errorBar = findViewById(R.id.view_error);

            errorBar.setVisibility(VISIBLE);
            errorBar.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tvError = (TextView) findViewById(R.id.tv_error);

            tvError.setVisibility(VISIBLE);
            tvError.setTextColor(Color.parseColor("#D0021B"));
            tvError.setBackgroundColor(Color.parseColor("#1AD0021B"));

            String errorText = Localization.getLocalizedValue(getContext(), "form_error_required");
            tvError.setText(errorText.toUpperCase());
        }

        /**
         * Requires a value whatever the required flag says.
         */
        @Override
        boolean isValid() {
            return !TextHelper.isBlank(input.getText().toString());
        }

        /**
         * Gives {formfieldid, value} with the shown text and no optionid, unlike the radio field;
         * blank text gives null.
         */
        JSONObject getValueJson() {
            JSONObject data = null;

            String value = input.getText().toString();

            if (!TextHelper.isBlank(value)) {
                try {
                    JSONObject valueJson = new JSONObject();
                    valueJson.put("formfieldid", fieldData.getValue("id"));
                    valueJson.put("value", value);
                    data = valueJson;
                } catch (JSONException e) {
                    Logger.logTagged("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
                }
            }

            return data;
        }

        /**
         * The saved text is shown without being checked against the options, and the watcher then
         * reports it and runs last-screen navigation.
         */
        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "");
            input.setText(value);
        }

        @Override
        Object getData() {
            return getValueJson();
        }

        /**
         * Builds a new TextView for each row instead of reusing convertView or the layout resource
         * passed to the superclass, with the theme text colour, a 200 px minimum height and 60 px
         * side padding.
         */
        private class OptionAdapter extends ArrayAdapter<String> {

            private LinearLayout.LayoutParams layoutParams;
            private int textColor;

            private OptionAdapter(Context context, int resource, List<String> data) {
                super(context, resource, data);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textColor = ThemeColors.getColor("textcolor");
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView tv = new TextView(getContext());

                tv.setLayoutParams(layoutParams);
                tv.setText(getItem(position));
                tv.setMinHeight(200);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(60, 0, 60, 0);
                tv.setTextColor(textColor);
                ViewStyler.styleText(tv);
                return tv;
            }
        }
    }
}
