/*
 * Collects a new meeting request (title, message, location, start and end times, and invitees) and
 * submits it for the event named by the "eventid" argument. Start and end are kept in two Calendar
 * fields, which the paired date and time pickers edit in place. Invitees are a comma-separated
 * string that is either seeded from the "attendeeid" argument or returned by the invitee screen
 * through onActivityResult. The add menu item calls submitRequest, which checks the required
 * fields and time order, formats both times as "yyyy-MM-dd HH:mm:ss" and calls
 * MeetingRequests.createMeeting. requestCallback dismisses the progress dialog and then either
 * goes back with a toast or shows the error. Because the view can be retained, onCreateView flags
 * reuse so onActivityCreated sets up the fields only once.
 */
package com.melvovio.app.modules.meetings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.meetings.requests.MeetingRequests;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.locale.Localization;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MeetingRequestFragment extends BaseFragment implements View.OnClickListener {
    
	/**
	 * Id of the add action in the options menu; it is a compile-time constant so it can be used as
	 * a switch label.
	 */
	private final int addMenuId = 18987;
    /**
     * Request code used to match the invitee screen's result in onActivityResult.
     */
    private final int inviteesRequestCode = 17887;
    
    private SimpleDateFormat dateFormat;
    
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView inviteesCountView;

    private EditText titleInput;
    private EditText messageInput;
    private EditText locationInput;
    
    /**
     * Both calendars start at the time the fragment is created; startCalendar is initialised
     * first, so untouched values never have end before start.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    
    private String eventId;
    private ProgressDialog progressDialog;
    
    /**
     * Comma-separated invitee ids; an empty string means nobody is invited, and submitRequest
     * rejects that.
     */
    private String invitees = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView outlives onCreateView calls. A retained view must be detached from its old
        // parent before it is returned again, or adding it would fail.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_meeting_request, container, false);
        } else {
            // Reuse the retained view; detach it from its previous parent first
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);

            // Tells onActivityCreated to skip its setup, because the retained view still holds its
            // fields and listeners.
            viewRecreated = true;
        }

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the submit action to the action bar, always shown and with its text label.
        MenuItem item = menu.add(Menu.NONE, addMenuId, Menu.NONE, Localization.getLocalizedValue(getActivity(), "meetingrequest_action_add"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case addMenuId:
                submitRequest();
                break;
            default:
                break;
        }
        // Returns the superclass result even after handling the add action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are only set up the first time; a retained view keeps its state
        if (!viewRecreated) {
            // Everything below runs only on the first view creation.
            eventId = getArguments().getString("eventid");
            
            // Locale.ENGLISH keeps the digits and layout of the submitted times fixed, whatever
            // the device locale is.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            titleInput = (EditText) getView().findViewById(R.id.title);
            messageInput = (EditText) getView().findViewById(R.id.message);
            locationInput = (EditText) getView().findViewById(R.id.location);
            
            startTimeView = (TextView) getView().findViewById(R.id.starttime);
            endTimeView = (TextView) getView().findViewById(R.id.endtime);
            inviteesCountView = (TextView) getView().findViewById(R.id.inviteescount);

            // When the screen is opened for a specific attendee, that single id becomes the
            // invitee list and the count shows 1.
            String inviteeId = getArguments().getString("attendeeid");
            if (inviteeId != null) {
            	invitees = inviteeId;
            	inviteesCountView.setText("1");
            }
            
            Localization.applyHint(titleInput, "meetingrequest_label_title");
            Localization.applyHint(messageInput, "meetingrequest_label_message");
            Localization.applyHint(locationInput, "meetingrequest_label_location");
            
            Localization.applyTextById(rootView, R.id.starttxt, "meetingrequest_label_starts");
            Localization.applyTextById(rootView, R.id.endtxt, "meetingrequest_label_ends");
            Localization.applyTextById(rootView, R.id.invitieestxt, "meetingrequest_label_invitees");

            getView().findViewById(R.id.start).setOnClickListener(this);
            getView().findViewById(R.id.end).setOnClickListener(this);
            getView().findViewById(R.id.invitees).setOnClickListener(this);
            
            getView().findViewById(R.id.start).setBackgroundDrawable(ViewStyler.getButtonBackground());
            getView().findViewById(R.id.end).setBackgroundDrawable(ViewStyler.getButtonBackground());
            getView().findViewById(R.id.invitees).setBackgroundDrawable(ViewStyler.getButtonBackground());
            
            // Both labels initially show the current time, matching the freshly created calendars.
            startTimeView.setText(TimeFormatter.formatDateTime(getActivity(), new Date()));
            endTimeView.setText(TimeFormatter.formatDateTime(getActivity(), new Date()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.start:
            case R.id.end:

                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The view id selects which calendar the pickers will edit.
                showDateTimePicker(v.getId());

                break;
            case R.id.invitees:
                pickInvitees();
                break;
        }
    }

    private void submitRequest(){
    	// Title, location and at least one invitee are required; the message may be empty.
    	if(titleInput.getText().length() == 0 || invitees.length() == 0 || locationInput.getText().length() == 0){
    		Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "meetingrequest_alert_message_complete_form"), Toast.LENGTH_SHORT).show();
    	}
        else {
        	// Only an end strictly earlier than the start is rejected, so equal times pass: start
        	// 10:00 with end 09:30 shows the error, while 10:00 to 10:00 is submitted.
        	if(endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
        		Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "meetingrequest_error_endtime_greater_than_starttime"), Toast.LENGTH_SHORT).show();
            }
        	else{
        		progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(Localization.getLocalizedValue(getContext(), "general_alert_message_loading"));
                // The dialog cannot be dismissed by the user, so it stays until requestCallback
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Both times are sent in the "yyyy-MM-dd HH:mm:ss" format, for example "2020-03-05
                // 14:30:00", and the location is trimmed.
                MeetingRequests.createMeeting(getActivity(), requestCallback, eventId, titleInput.getText().toString(), messageInput.getText().toString(), dateFormat.format(startCalendar.getTime()), dateFormat.format(endCalendar.getTime()), locationInput.getText().toString().trim(), invitees);
        	}
        }
    }

    /**
     * Opens a date picker, then a time picker, both seeded from the chosen calendar. The selected
     * values are written straight into that calendar object, so startCalendar or endCalendar
     * reflects each step as soon as it is set.
     */
    private void showDateTimePicker(final int viewId){
        Calendar current = null;
        if(viewId == R.id.start)
        	current = startCalendar;
        if(viewId == R.id.end)
    		current = endCalendar;

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            	Calendar newDate = null;
	            if(viewId == R.id.start)
	            	newDate = startCalendar;
	            if(viewId == R.id.end)
	        		newDate = endCalendar;
	            
                // DatePicker months are zero-based like Calendar.MONTH, so March arrives as 2 and
                // is stored unchanged.
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, month);
                newDate.set(Calendar.DAY_OF_MONTH, day);
                
                if(viewId == R.id.start)
	            	startCalendar = newDate;
	            if(viewId == R.id.end)
	        		endCalendar = newDate;
	            
                // The time dialog opens after the date is applied, starts at the calendar's
                // current hour and minute, and uses the 24-hour view (the true argument).
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int hour, int min) {
						Calendar newTime = null;
						if(viewId == R.id.start)
			            	newTime = startCalendar;
			            if(viewId == R.id.end)
			        		newTime = endCalendar;
						
						// Only the hour and minute change; the seconds kept from the calendar's
						// creation still appear in the formatted time that is submitted.
						newTime.set(Calendar.HOUR_OF_DAY, hour);
						newTime.set(Calendar.MINUTE, min);
						
						if(viewId == R.id.start)
			            	startCalendar = newTime;
			            if(viewId == R.id.end)
			        		endCalendar = newTime;
			            
			            // The label is refreshed only after the time is set, showing the combined
			            // date and time.
			            if(viewId == R.id.start)
			            	startTimeView.setText(TimeFormatter.formatDateTime(getActivity(), newTime.getTime()));
			            if(viewId == R.id.end)
			            	endTimeView.setText(TimeFormatter.formatDateTime(getActivity(), newTime.getTime()));
					}
				}, newDate.get(Calendar.HOUR_OF_DAY), newDate.get(Calendar.MINUTE), true).show();
            }
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Passes the current invitee list and event id to the invitee screen, so it can show the
     * existing selection; its answer comes back to onActivityResult under inviteesRequestCode.
     */
    private void pickInvitees(){
        Intent intent = new Intent();
        intent.putExtra("invitees", invitees);
        intent.putExtra("eventid", eventId);
        FormNavigator.navigateForResult(getActivity(), intent, FormNavigator.inviteesScreen, Localization.getLocalizedValue(getContext(), "meetingrequest_label_invitees"), inviteesRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests, and cancelled picks, leave the invitees unchanged.
        if (requestCode == inviteesRequestCode && resultCode == Activity.RESULT_OK) {
            invitees = data.getStringExtra("invitees");
            // The count is the number of comma-separated ids: "12,34,56" shows 3, and an empty
            // string shows 0.
            inviteesCountView.setText("" + TextUtils.split(invitees, ",").length);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private MeetingRequests.MeetingCallback requestCallback = new MeetingRequests.MeetingCallback() {
        @Override
        public void onError(String message) {
        	if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        	
            new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null).show();
        }

        @Override
        public void onSuccess() {
        	if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        	
            // The form is left first; the toast uses the activity context so it still shows after
            // the fragment is popped.
            getActivity().onBackPressed();
            Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "meetingrequest_alert_message_request_send"), Toast.LENGTH_SHORT).show();
        }
    };
	
}
