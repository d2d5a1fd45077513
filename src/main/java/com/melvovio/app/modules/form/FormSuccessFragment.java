/*
 * Shows a confirmation screen after a form is submitted. The message comes from the
 * ConfirmationText argument or falls back to a localized default, and a themed Done button
 * navigates back through FormNavigator.
 */
package com.melvovio.app.modules.form;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

public class FormSuccessFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_form_success, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView ctaText = view.findViewById(R.id.tv_form_success);
		ctaText.setTextColor(ThemeColors.getColor("textcolor"));
		String confirmationText = "";

		Bundle bundle = getArguments();
		if (bundle != null) {
			confirmationText = bundle.getString("ConfirmationText");
		}

		// A missing bundle or a blank argument falls back to the localized successful-submission
		// label.
		ctaText.setText(TextHelper.isBlank(confirmationText) ? Localization.getLocalizedValue(getContext(), "form_label_submission_successful") : confirmationText);

		Button btnOk = view.findViewById(R.id.bt_done);
		btnOk.setText(Localization.getLocalizedValue(getContext(), "general_action_done"));
		// The button's background must be a GradientDrawable for the casts below, which fill it
		// with the theme's button colour and round its corners by 10 px.
		int textColor = ThemeColors.getColor("textcolorButtons");
		int buttonColor = ThemeColors.getColor("buttonBackgroundColor");
		btnOk.setTextColor(textColor);
		((GradientDrawable) btnOk.getBackground()).setColor(buttonColor);
		((GradientDrawable) btnOk.getBackground()).setCornerRadius(10f);
		btnOk.setTypeface(null, Typeface.BOLD);
		btnOk.setOnClickListener(this);

		ViewStyler.applyStyle((ViewGroup) view);
	}

	@Override
	public void onClick(View v) {
		FormNavigator.goBack(this);
	}
}
