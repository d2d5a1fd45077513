/*
 * Shows this field's options as one radio group and reports the chosen option's value, validity
 * and next screen. Each button carries its option row as its tag, so every check reads the
 * selection back from the group's checked button.
 */
package com.melvovio.app.utils.formbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.formfields.FormField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice among the field's options (formfieldtypeid 3). The chosen option may name the next
 * screen of the form (formflow_nextscreenid).
 */
public class RadioButtonField extends FormField {

	private DataRow fieldData;
	private TextView label;
	private RadioGroup group;

	public RadioButtonField(Fragment fragment, DataRow fieldData, Bundle data) {
		super(fragment.getContext());
		this.fieldData = fieldData;
		errorColor = Color.RED;
		View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_radio_button_field, this, true);
		label = (TextView) v.findViewById(R.id.tv_label);
		label.setText(fieldData.getString("label"));
		group = new RadioGroup(getContext());
		((ViewGroup) v.findViewById(R.id.ll_radio_field)).addView(group);
		// Adding 0 makes SQLite sort the TEXT sortorder values as numbers, so 10 comes after 9
		// instead of after 1.
		for (DataRow option : DatabaseHelper.queryAllOrdered("formfieldoptions", "formfieldid", fieldData.getString("id"), "sortorder +0 ASC")) {
			RadioButton button = new RadioButton(getContext());
			// Unique ids let the group track its checked button and let getChosenOption find that
			// button again.
			button.setId(View.generateViewId());
			button.setText(option.getString("value"));
			button.setTag(option);
			group.addView(button);
		}
	}

	private DataRow getChosenOption() {
		// With nothing checked the id is -1, findViewById returns null, and the method returns
		// null.
		View button = group.findViewById(group.getCheckedRadioButtonId());
		return button == null ? null : (DataRow) button.getTag();
	}

	@Override
	public boolean isValid() {
		// A choice is mandatory only when required is exactly yes; a missing value defaults to an
		// empty string, which makes the field optional.
		return !fieldData.getStringOrDefault("required", "").equals("yes") || getChosenOption() != null;
	}

	@Override
	public String getJSONString() {
		DataRow option = getChosenOption();
		JSONObject json = new JSONObject();
		try {
			json.put("formfieldid", fieldData.getString("id"));
			// When nothing is chosen, the field is sent with an empty value.
			json.put("value", option == null ? "" : option.getString("value"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void updateErrorColor() {
		label.setTextColor(isValid() ? Color.BLACK : errorColor);
	}

	@Override
	public boolean isChanged() {
		return getChosenOption() != null;
	}

	@Override
	public void reset() {
		group.clearCheck();
	}

	@Override
	public String getNextPageId() {
		DataRow option = getChosenOption();
		// Returns "0" when nothing is chosen or when the chosen option names no next screen.
		return option == null ? "0" : option.getStringOrDefault("formflow_nextscreenid", "0");
	}
}
