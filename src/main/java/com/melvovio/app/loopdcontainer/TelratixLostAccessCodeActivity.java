/*
 * Lets a user ask the server to e-mail their lost access codes. The address typed in is checked on
 * the device, then sent on a background task to the "accesscode/lost" endpoint of each of six
 * configured API base URLs. The JSON replies are reduced to one state code, and onPostTask shows a
 * matching dialog. onPreTask and onPostTask/onCancelTask lock and unlock the button, the field and
 * touch input around the request.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TelratixLostAccessCodeActivity extends TCActivity implements BackgroundTaskUtil.BackgroundTaskListener {


	/**
	 * Final ints set from constants are constant variables, so they can serve as case labels in
	 * onPostTask even though they are not static.
	 */
	private final int STATE_SENT = 1;
	private final int STATE_INVALID_EMAIL = 2;
	private final int STATE_NOT_FOUND = 3;

	private EditText emailInput;
	private TelratixContainerButton submitButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_telratix_lost_access_code);
		initViews();
	}

	public void initViews(){
		Localization.applyText((TextView) findViewById(R.id.access_code_lost_label), "lostcode_label_lost_access_code");
		Localization.applyHint((EditText) findViewById(R.id.access_code_lost_email_input), "lostcode_placeholder_email");
		Localization.applyButtonText((TelratixContainerButton) findViewById(R.id.access_code_lost_submit_button), "lostcode_action_sendmail");
		emailInput = (EditText) findViewById(R.id.access_code_lost_email_input);
		submitButton = (TelratixContainerButton) findViewById(R.id.access_code_lost_submit_button);
		submitButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitRequest();
					}
				}
		);
	}

	private void submitRequest(){

		final String email = emailInput.getText().toString();

		// Only an address that is not blank and matches the platform e-mail pattern starts the
		// request; anything else just shows a toast.
		if( !TextHelper.isBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()){
			// The e-mail is passed as the task data and arrives in performTask as its Object
			// argument.
			BackgroundTaskUtil.executeTaskWithOwner( TelratixLostAccessCodeActivity.this, TelratixLostAccessCodeActivity.this, "Lost Access Code", email );
		} else {
			Toast.makeText(getApplicationContext(), Localization.getLocalizedValue(getApplicationContext(), "general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out; with finishOnOk it also closes
	 * the activity.
	 */
	private void showMessage( String message, final boolean finishOnOk ){
		new AlertDialog.Builder( TelratixLostAccessCodeActivity.this ).setMessage(message )
				.setPositiveButton( Localization.getLocalizedValue(getApplicationContext(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(finishOnOk){
							finish();
						}
					}
				})
				.setCancelable(false)
				.show();
	}

	@Override
	public void onPreTask( final String identifier ) {
		if( submitButton != null ){
			submitButton.showLoading();
		}
		emailInput.setEnabled(false);
		// 1<<4 is 16, the value of WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, which onPostTask
		// and onCancelTask clear again.
		getWindow().setFlags(1<<4,1<<4);
	}

	@Override
	public Object performTask( final String identifier, final Object data ) {
		return queryLostAccessCode( ( String )data );
	}

	/**
	 * Every URL is queried in turn with no early exit, and the flags are combined by priority:
	 * sent beats invalid, and invalid beats not found. For example, EU answering 400 "No
	 * events..." and US answering 200 gives STATE_SENT. If no reply matches, -1 is returned, and
	 * onPostTask's switch shows no dialog for it.
	 */
	private Object queryLostAccessCode( String email ){

		int state = -1;

		ArrayList<String> urls = new ArrayList<String>();

		urls.add(
				getContext().getResources().getString(
						R.string.base_api_url_eu
				) + "accesscode/lost"
		);

		urls.add(
				getContext().getResources().getString(
						R.string.base_api_url_syd
				) + "accesscode/lost"
		);

		urls.add(
				getContext().getResources().getString(
						R.string.base_api_url_us
				) + "accesscode/lost"
		);
		// region = uat
		urls.add(
				getContext().getResources().getString(
						R.string.base_api_url_uat
				) + "accesscode/lost"
		);
		// region = qa
		urls.add(
				getContext().getResources().getString(
						R.string.base_api_url_qa
				) + "accesscode/lost"
		);
		// region = stage
		urls.add(
				getContext().getResources().getString(
						R.string.base_api_url_stage
				) + "accesscode/lost"
		);

		boolean requestMailFound = false;
		boolean invalidFound = false;
		boolean noResultFound = false;

		// A null reply (offline, empty or not JSON) is skipped, so one failing region does not
		// stop the others.
		for( String url : urls ){
			JSONObject respObj = fetchResponse( getContext(), url, email );
			if( respObj != null ){
				// The status is read from the JSON body and compared as text, so a numeric 200
				// also matches "200".
				String statusCode = respObj.optString("httpstatus", "");
				if( Integer.toString( HttpStatus.SC_OK ).equals(statusCode) ){
					requestMailFound = true;
				} else if ( Integer.toString( HttpStatus.SC_BAD_REQUEST ).equals(statusCode)){
					String error = respObj.optString("error", "");
					if( TextHelper.isBlank(error) == false ){
						// Only these two exact error texts are recognised; any other 400 error
						// sets no flag.
						if( "Parameter not set".equals( error ) == true ){
							invalidFound = true;
						} else if( "No events with accesscode for this e-mail address found.".equals( error ) == true ){
							noResultFound = true;
						}
					}
				}
			}

		}

		if( requestMailFound == true ){
			state = STATE_SENT;
		} else if( invalidFound == true ){
			state = STATE_INVALID_EMAIL;
		} else if( noResultFound == true ){
			state = STATE_NOT_FOUND;
		}

		// The int is boxed to Integer, which is what the instanceof check in onPostTask expects.
		return state;

	}

	/**
	 * Fetch the Lost Access Code response from one endpoint
	 *
	 * @param context     Context information
	 * @param url         Endpoint url
	 * @param email       E-mail address the access code is requested for
	 * @return JSONObject Lost Access Code response, or null
	 */
	private JSONObject fetchResponse( final Context context, final String url, final String email) {
		String response = null;
		List<NameValuePair> params = null;
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));

		// Verify network connection
		if (AppUtils.isOnline(context)) {
			response = ApiClient.sendRequest(url, params, context);
		}

		AppConfig.Logger.logTagged("Lost Access Code", "Lost Access code response : " + response);
		JSONObject jsonObj = null;
		try {
			if (!TextHelper.isBlank(response)) {
				jsonObj = new JSONObject(response);
			}
		} catch (Exception e) {
			Log.e("Lost Access Code", "Error while getting lost access code response : " + e.getMessage());
		}
		return jsonObj;
	}

	@Override
	public void onPostTask( final String identifier, final Object data ) {
		if( submitButton != null ){
			submitButton.hideLoading();
		}
		emailInput.setEnabled( true );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// Any other result type, or a state outside the three cases, re-enables the controls
		// without showing a message.
		if( data instanceof Integer ){
			final int state = (Integer)data;
			switch( state ){
				case STATE_SENT:
					showMessage( Localization.getLocalizedValue(getApplicationContext(), "lostcode_label_email_sent" ), true );
					break;
				case STATE_NOT_FOUND:
					showMessage(Localization.getLocalizedValue(getApplicationContext(), "lostcode_label_not_found"), false);
					break;
				case STATE_INVALID_EMAIL:
					showMessage(Localization.getLocalizedValue(getApplicationContext(), "general_alert_message_provide_valid_email"), false );
					break;
			}
		}
	}

	@Override
	public void onCancelTask( final String identifier, final Object data ) {
		if( submitButton != null ){
			submitButton.hideLoading();
		}
		emailInput.setEnabled( true );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

}
