package com.melvovio.app.utils.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;

/**
 * Acts as gate to a Notification, redirecting the user to the concrete
 * destination if he is logged into the notification's event.
 */
public class NotificationFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // getParcelable returns null when absent; the value is passed on unchanged either way.
        Intent forwardIntent =
                    (Intent) args.getParcelable("forwardIntent");

        final String eventid = args.getString("eventid");

        // Without an event id there is nothing to gate on, so the fragment closes itself at once.
        if (TextHelper.isBlank(eventid)) {
            AppConfig.Logger.logTagged("NotificationFragment",
                "Event Id is empty");
            // go back in case we dont have a valid event id
            FormNavigator.goBack(this);
            return;
        }

        // Only a user logged into this event is forwarded; otherwise the fragment stays open and
        // only logs.
        if (LoginChecker.isLoggedIn(getContext(), eventid)) {
            // ensure the event id is set
            CurrentEvent.getInstance().setEventId(getContext(), eventid);

            // The target receives both the event id and the intent it should forward to.
            final Intent intent = new Intent();
            intent.putExtra("eventid",
                eventid);
            // make the forward intent available
            intent.putExtra("forwardIntent",
                forwardIntent);
            // initiate the target
            FormNavigator.navigateToClassName(getActivity(), intent,
                FormNavigator.FORWARD_TARGET, "");
            // dont forget to close the NotificationFragment
            FormNavigator.goBack(this);
        }
        else {
            AppConfig.Logger.logTagged("NotificationFragment",
                "User is not login to event : " + eventid);
        }
    }

}
