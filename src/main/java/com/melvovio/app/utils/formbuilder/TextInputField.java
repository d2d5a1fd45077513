/*
 * Builds a labelled one-line text input from a field's data row and fills its label, hint and
 * starting text from that row. It then answers the form's checks: isValid decides whether the
 * field passes, updateErrorColor colours the label from that result, getJSONString sends the field
 * id with the trimmed text, and reset empties the input.
 */
package com.melvovio.app.utils.formbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.formfields.FormField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-line text field of a native form (formfieldtypeid 1). A required field needs a value.
 */
public class TextInputField extends FormField {

	protected DataRow fieldData;
	protected TextView label;
	protected EditText input;

	public TextInputField(Fragment fragment, DataRow fieldData, Bundle data) {
		super(fragment.getContext());
		this.fieldData = fieldData;
		// errorColor is inherited from FormField; it is set here, before any updateErrorColor
		// call, so an invalid field shows a red label.
		errorColor = Color.RED;
		View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, this, true);
		label = (TextView) v.findViewById(R.id.tv_label);
		label.setText(fieldData.getString("label"));
		input = (EditText) v.findViewById(R.id.et_input);
		input.setHint(fieldData.getStringOrDefault("placeholder", ""));
		input.setText(fieldData.getStringOrDefault("defaultvalue", ""));
	}

	@Override
	public boolean isValid() {
		// Only a "required" value of exactly "yes" makes the field mandatory; the text is trimmed
		// first, so input made only of spaces fails.
		return !fieldData.getStringOrDefault("required", "").equals("yes") || input.getText().toString().trim().length() > 0;
	}

	@Override
	public String getJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("formfieldid", fieldData.getString("id"));
			// The value is trimmed the same way isValid trims it.
			json.put("value", input.getText().toString().trim());
		} catch (JSONException e) {
			// On a JSON error the trace is printed and whatever was put so far is still turned
			// into the string.
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void updateErrorColor() {
		label.setTextColor(isValid() ? Color.BLACK : errorColor);
	}

	@Override
	public void reset() {
		input.setText("");
	}
}
