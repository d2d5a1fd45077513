/*
 * Builds the login form in code, with an optional error text above the fields. On submit it
 * normalises the login, hashes the password and saves both through LoginChecker. It then either
 * opens FingerprintActivity and waits for its result or leaves at once. Either way the last step
 * is finishWithLogin, which reads the result intent that submit built.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.locale.Localization;

/**
 * Container-mode login: asks for login and password and returns them (the password hashed as
 * Login does) as the "login" and "passhash" extras. The splash then retries with them. Opened
 * with FROM_SPLASH and not for a result, it starts the splash again itself.
 */
public class TelratixLoginActivity extends TCActivity {

	public static final int LOGIN_REQUEST_CODE = 0x1CB;
	/**
	 * Result code FingerprintActivity must return for the login to finish. Any other result, a
	 * back press included, leaves this form open.
	 */
	public static final int fingerprintResultCode = 0x1CC;
	public static final String FROM_SPLASH = "from_splash";

	private EditText loginInput;
	private EditText passwordInput;
	/**
	 * Built in submit and read by finishWithLogin, which may run only later, after the fingerprint
	 * screen returns.
	 */
	private Intent result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (getIntent().hasExtra("error")) {
			TextView error = new TextView(this);
			error.setText(getIntent().getStringExtra("error"));
			layout.addView(error);
		}

		loginInput = new EditText(this);
		loginInput.setHint(Localization.getLocalizedValue(this, "login_placeholder_login"));
		loginInput.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(loginInput);

		passwordInput = new EditText(this);
		passwordInput.setHint(Localization.getLocalizedValue(this, "login_placeholder_password"));
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(passwordInput);

		Button submit = new Button(this);
		submit.setText(Localization.getLocalizedValue(this, "login_action_login"));
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		layout.addView(submit);

		setContentView(layout);
	}

	private void submit() {
		// The login is lowercased and trimmed, so " User@X " becomes "user@x".
		String login = loginInput.getText().toString().toLowerCase().trim();
		// Only surrounding spaces of the password are dropped. The fixed suffix is appended before
		// hashing, so one password always gives the same passhash.
		String passhash = HtmlText.hash(passwordInput.getText().toString().trim() + "SALT_PLACEHOLDER");
		LoginChecker.saveLogin(this, login, passhash);

		result = new Intent();
		result.putExtra("login", login);
		result.putExtra("passhash", passhash);

		// The fingerprint offer comes once, before leaving; its answer is in its own preference.
		if (!PrefsHelper.FingerprintPrefs.shouldShowFingerprintPrompt(this)) {
			startActivityForResult(new Intent(this, FingerprintActivity.class), LOGIN_REQUEST_CODE);
		} else {
			finishWithLogin();
		}
	}

	private void finishWithLogin() {
		// The splash restarts only for a FROM_SPLASH launch that is not startActivityForResult,
		// that is, with no calling activity. Otherwise the result goes back to the caller.
		if (getIntent().getBooleanExtra(FROM_SPLASH, false) && getCallingActivity() == null) {
			startActivity(new Intent(this, TelratixSplashActivity.class));
		} else {
			setResult(RESULT_OK, result);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and the expected result code must match before the screen
		// finishes.
		if (requestCode == LOGIN_REQUEST_CODE && resultCode == fingerprintResultCode) {
			finishWithLogin();
		}
	}
}
