package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;

import com.melvovio.app.utils.DataRow;

/**
 * An e-mail field of a native form (formfieldtypeid 8): a value, when given, must be an address.
 */
public class EmailField extends TextInputField {

	public EmailField(Fragment fragment, DataRow fieldData, Bundle data) {
		super(fragment, fieldData, data);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	public boolean isValid() {
		String value = input.getText().toString().trim();
		return super.isValid() && (value.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(value).matches());
	}
}
