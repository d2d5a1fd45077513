/*
 * Lets the signed-in attendee decline a meeting, identified by the "id" argument, with an optional
 * comment. The intro names the meeting's owner, looked up through the persprog and attendees
 * tables. Tapping decline shows the loading dialog and sends the response through
 * MeetingRequests.respondToMeeting. On success it marks the local persprog row as declined and
 * closes the activity; on error it shows the message in an alert. onActivityCreated must read
 * meetingId before populateViews, because both the owner lookup and the decline request depend on
 * it.
 */
package com.melvovio.app.modules.meetings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.meetings.requests.MeetingRequests;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

/**
 * Holds the id of the meeting being declined; it is set once from the arguments and reused by the
 * owner query and the decline request.
 */
public class DeclineMeetingFragment extends BaseFragment {

    String meetingId;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned before populateViews because the owner lookup inside it filters on this id.
        meetingId = getArguments().getString("id");

        populateViews();

        ModuleLoader.load(this, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new view is inflated only when AppUtils reports the retained rootView as not in a view
        // group; otherwise the retained view is detached from its parent so it can be returned
        // again.
        if (AppUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.declinemeeting, container, false);
        } else {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up the hint, the button and the intro text, and wires the decline click handler.
     */
    private void populateViews() {
        Localization.applyHintById(rootView, R.id.edComment, "meetingrequest_placeholder_add_comment");
        TextView declineButton = (TextView) rootView.findViewById(R.id.decline);
        declineButton.setOnClickListener(declineListener);
        Localization.applyText(declineButton, "inbox_action_decline");
        TextView introString = (TextView) rootView.findViewById(R.id.declinemeetingintro);
        // Look up the attendee who owns the meeting to name them in the intro text
        DataRow ownerAttendeePersProgDBRow = DatabaseHelper.queryFirst("persprog", "meetingrole = 'owner' AND sessionid", meetingId);
        // The attendee id from the owner's persprog row is the key for the attendees lookup below.
        String OwnerAttendeeId =ownerAttendeePersProgDBRow.getString("attendeeid");
        DataRow ownerAttendeeRow  = DatabaseHelper.queryFirst("attendees", "id",OwnerAttendeeId);
        // Joins first and last name with a single space only when both are present: "Ann" + "Lee"
        // gives "Ann Lee", "Ann" + "" gives "Ann", and "" + "Lee" gives "Lee".
        String profileString = "";
        String firstName = ownerAttendeeRow.getString("firstname", "");
        String lastName = ownerAttendeeRow.getString("name", "");
        
        if (TextHelper.isBlank(firstName) == false) {
        	profileString += firstName;
        }
        if (TextHelper.isBlank(lastName) == false) {
        	if (TextHelper.isBlank(profileString) == false) {
        		profileString += " ";
        	}
        	profileString += lastName;
        }
        
        // With no usable name the intro is hidden rather than formatted with an empty name.
        if (TextHelper.isBlank(profileString)) {
        	introString.setVisibility(View.GONE);
        }
        else {
        	introString.setText(String.format(Localization.getLocalizedValue(getContext(), "meetingrequest_label_why_decline_android"), profileString));
        }
        Localization.applyText(declineButton, "inbox_action_decline");
        
}

    private View.OnClickListener declineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog stays up until one of the callbacks dismisses it.
            loadingDialog.show();
            MeetingRequests.respondToMeeting(getActivity(), new MeetingRequests.MeetingCallback() {
                @Override
                public void onError(String message) {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();

                    new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null).show();

                }

                @Override
                public void onSuccess() {

                    ContentValues values = new ContentValues();
                    values.put("meetingstatus", "declined");
                    // Records the decline locally for this meeting and the logged-in attendee
                    // only; sqlEscapeString quotes both values before they are joined into the
                    // where clause.
                    DatabaseHelper.updateRow("persprog", values, "sessionid = " + DatabaseUtils.sqlEscapeString(String.valueOf(meetingId)) + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(String.valueOf(LoginChecker.getAttendeeId(getContext()))));

                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    // Closes the hosting activity once the local row is updated.
                    getActivity().finish();

                }
            }, meetingId, false, ((EditText) getView().findViewById(R.id.edComment)).getText().toString());
        }
    };
}
