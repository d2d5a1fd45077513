/*
 * Drives the meeting screens end to end under Robolectric: each test starts the app through
 * StartHarness, taps through login, agenda, attendee and request screens, then checks both the
 * screen and the rows in the server's meetingrequests and meetingparticipants tables and the local
 * persprog table. Tests that create a meeting remove it in a finally block through removeMeeting.
 * Tests that change a seeded invitation put its fields back, so later tests find the same data.
 * startAs builds a logged-in session, and clickMenu and returnResult step the harness after a menu
 * tap or a result handover. participants turns a meeting's participant rows into one string that
 * can be compared.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.modules.meetings.MeetingRequestFragment;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.MeetingEndpoints;
import com.melvovio.stub.server.StartStore;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Meetings: request a meeting with invitees, see pending invitations, accept or decline them. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {

    /**
     * Login shared by most tests; startAs pairs it with user 7101, registrant 5101 and attendee
     * 4101.
     */
    private static final String LENA = "lena.vogt@brakeline.example";

    /**
     * Runs before each test, and the accept test calls it again directly before the second user's
     * session starts.
     */
    @Before
    public void newUser() throws Exception {
        StartHarness.startServer();
        // Both location permissions are granted on the shadow application before any screen
        // starts, so each launch finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Request: Meetings asks a logged-out user to log in; the form with two picked invitees sends the request. */
    @Test
    public void requestMeetingWithInvitees() throws Exception {
        // follow(3000, 60000) lets startup finish before the tile tap; with no one logged in, the
        // tap lands on the Login screen, as the next line checks.
        StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Meetings");
        assertEquals(Login.class, h.current().getClass());
        // logIn types straight into the login form's first two fields and submits it.
        logIn(h, LENA, "brakes2027");
        // once logged in, the tile's module opens
        Activity form = h.current();
        // The screen dump is passed as the assert message, so a failure shows what was on screen
        // instead.
        assertTrue(h.screen(), h.screen().contains("fragment: com.melvovio.app.modules.meetings.MeetingRequestFragment"));
        h.type(R.id.title, "Brake lines for 2028").type(R.id.location, "Booth B12");
        h.tap(form.findViewById(R.id.invitees));
        // The tap opens more than one screen; the entry second from the top of h.activities is
        // kept as the screen that later receives the picker's result.
        Activity invitees = h.activities.get(h.activities.size() - 2).get();
        String picker = h.screen();
        // The picker offers other attendees and leaves out the logged-in user's own name.
        assertTrue(picker, picker.contains("text: Aisha Khan") && !picker.contains("text: Lena Vogt"));
        h.tap("Aisha Khan").tap("Tom Becker");
        // clickMenu returns the top screen it tapped; returnResult checks that screen is finishing
        // and delivers its result to the invitee screen under request code 786.
        returnResult(h, invitees, 786, clickMenu(h, 584));
        String list = h.screen();
        // Exactly the two picked people are listed, not an attendee left unpicked.
        assertTrue(list, list.contains("text: Aisha Khan") && list.contains("text: Tom Becker") && !list.contains("text: Marco Rossi"));
        Activity closed = h.current();
        // back closes the invitee screen, and its result reaches the form under request code
        // 17887; only after that does the count field read 2.
        returnResult(h.back(), form, 17887, closed);
        assertEquals("2", ((TextView) form.findViewById(R.id.inviteescount)).getText().toString());

        // The finally block removes the meeting even when an assert fails, so the next test does
        // not find an extra request with this name.
        try {
            clickMenu(h, 18987);
            assertEquals("Your meeting request has been sent.", ShadowToast.getTextOfLatestToast());
            assertTrue(form.isFinishing());
            JsonObject meeting = StartStore.row(StartHarness.server(), "meetingrequests", "name", "Brake lines for 2028");
            assertEquals("Booth B12", meeting.get("location").getAsString());
            // Order follows the server's participant list: the owner 4101 is confirmed, and each
            // invitee waits for an answer.
            assertEquals("4101:owner:confirmed 4103:invitee:awaiting response 4104:invitee:awaiting response",
                    participants(meeting.get("id").getAsString()));
        } finally {
            removeMeeting("Brake lines for 2028");
        }
    }

    /** Request: the add-meeting button under the Sessions list (My agenda) opens the request form for the event. */
    @Test
    public void addMeetingButtonUnderSessionsOpensTheRequestForm() throws Exception {
        // Sessions opens the agenda for the session that startAs prepared.
        StartHarness h = startAs("7101", "5101", "4101", LENA, "a90bc9bd86fea4278db226a3eb67a278453e718f").tapTile("Sessions");
        Fragment agenda = ((FragmentActivity) h.current()).getSupportFragmentManager().getFragments().get(0);
        ViewPager pager = agenda.getView().findViewById(R.id.pager);
        // Page 1 is selected without animation so its fragment exists before the lookup below.
        pager.setCurrentItem(1, false);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // tag finds page 1's fragment and the add button inside it.
        View add = agenda.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView()
                .findViewById(R.id.image_view_add_meetings);
        // follow lets layout run first; otherwise isShown could report the button hidden.
        assertTrue(h.follow(1000, 20000).screen(), add.isShown());
        Fragment form = ((FragmentActivity) h.tap(add).current()).getSupportFragmentManager().getFragments().get(0);
        assertTrue(h.screen(), form instanceof MeetingRequestFragment);
        // The form receives the same event id, 1001, whose session startAs clears.
        assertEquals("1001", form.getArguments().getString("eventid"));
    }

    /** Drops a meeting the test made from the server, with its participants. */
    private static void removeMeeting(String name) {
        // Looks the meeting up by name; when the test failed before sending, nothing is found and
        // nothing is removed.
        JsonObject meeting = StartStore.row(StartHarness.server(), "meetingrequests", "name", name);
        if (meeting != null) {
            StartStore.rows(StartHarness.server(), "meetingrequests").remove(meeting);
            // Participants are found by the meeting id and each is removed from
            // meetingparticipants.
            MeetingEndpoints.participants(StartHarness.server(), meeting.get("id").getAsString())
                    .forEach(StartStore.rows(StartHarness.server(), "meetingparticipants")::remove);
        }
    }

    /** Decline: an invitation awaiting Lena's answer shows under Sessions as pending; she declines it with a comment. */
    @Test
    public void declinePendingInvitationWithComment() throws Exception {
        // The JsonObject returned is the server's own row, so the asserts below read the app's
        // changes straight from it, and the finally block resets it.
        JsonObject invitation = MeetingEndpoints.participants(StartHarness.server(), "4502").get(1).getAsJsonObject();
        try {
            StartHarness h = startAs("7101", "5101", "4101", LENA, "a90bc9bd86fea4278db226a3eb67a278453e718f").tapTile("Sessions");
            // "[1]" is the count of pending invitations shown in the entry's text.
            h.tap("Pending meeting requests [1]").tap("Meeting: Store shelf planning").tap("Decline");
            assertNotNull(h.screen(), h.findText("Let Aisha Khan know why you decline."));
            Activity decline = h.type(R.id.edComment, "I fly home that afternoon.").current();
            h.tap("Decline");
            // Submitting the decline closes the comment screen.
            assertTrue(decline.isFinishing());
            assertEquals("declined", invitation.get("meetingstatus").getAsString());
            assertEquals("I fly home that afternoon.", invitation.get("message").getAsString());
            // The local persprog row for session 4502 and attendee 4101 takes the same status as
            // the server.
            assertEquals("declined", DatabaseHelper.queryFirst("persprog", "sessionid = '4502' AND attendeeid", "4101").getString("meetingstatus"));
        } finally {
            // Restores the seeded answer and drops the comment, so the invitation is pending again
            // for other tests.
            invitation.addProperty("meetingstatus", "awaiting response");
            invitation.remove("message");
        }
    }

    /** Accept: Lena asks Aisha from her profile; Aisha then finds the invitation pending and accepts it. */
    @Test
    public void invitationFromAProfileIsPendingForTheInviteeWhoAccepts() throws Exception {
        try {
            // Opens an attendee profile; the button leading to the request form has the title
            // stored in the launchers row looked up on the next line.
            StartHarness lena = startAs("7101", "5101", "4101", LENA, "a90bc9bd86fea4278db226a3eb67a278453e718f").tapTile("Attendees").tap("Khan");
            lena.tap(DatabaseHelper.queryFirst("launchers", "moduletypeid", "95").getString("title"));
            // A form opened from a profile starts with that attendee as its only invitee.
            assertEquals("1", ((TextView) lena.current().findViewById(R.id.inviteescount)).getText().toString());
            lena.type(R.id.title, "Retail launch 2028").type(R.id.location, "Lounge 1");
            clickMenu(lena, 18987);
            // The id is read right away, because the participant check after the second login
            // needs it.
            String id = StartStore.row(StartHarness.server(), "meetingrequests", "name", "Retail launch 2028").get("id").getAsString();
            lena.close();

            // Repeats the per-test setup before the second user's app launch.
            newUser();
            StartHarness aisha = startAs("7103", "5103", "4103", "19023456701", "4fe82fbdae861027f16b8fe6695352f822edcdcc").tapTile("Sessions");
            aisha.tap("Pending meeting requests [1]").tap("Meeting: Retail launch 2028");
            String screen = aisha.screen();
            // The detail screen shows the title in upper case.
            assertTrue(screen, screen.contains("text: RETAIL LAUNCH 2028") && screen.contains("text: Lounge 1"));
            aisha.tap("Accept");
            // Once answered, the Accept button is gone from the screen.
            assertNull(aisha.screen(), aisha.findText("Accept"));
            assertEquals("4101:owner:confirmed 4103:invitee:confirmed", participants(id));
            assertEquals("confirmed", DatabaseHelper.queryFirst("persprog", "sessionid = '" + id + "' AND attendeeid", "4103").getString("meetingstatus"));
        } finally {
            removeMeeting("Retail launch 2028");
        }
    }

    /** The form sends nothing without a location, nor a meeting that ends before it starts. */
    @Test
    public void requestFormNeedsLocationAndAnEndAfterTheStart() throws Exception {
        StartHarness h = startAs("7101", "5101", "4101", LENA, "a90bc9bd86fea4278db226a3eb67a278453e718f").tapTile("Attendees").tap("Khan");
        h.tap(DatabaseHelper.queryFirst("launchers", "moduletypeid", "95").getString("title")).type(R.id.title, "Too early");
        // The count taken before both attempts lets the last assert show that neither attempt
        // added a meeting.
        int meetings = StartStore.rows(StartHarness.server(), "meetingrequests").size();
        clickMenu(h, 18987);
        assertEquals("Please fill in a title, a location and invitees.", ShadowToast.getTextOfLatestToast());

        // A location is now filled, so the next failure can only come from the dates.
        h.type(R.id.location, "Lounge 1").tap(h.current().findViewById(R.id.end));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Moves the end date picker back one year from the date it shows, which puts the end
        // before the start.
        date.updateDate(date.getDatePicker().getYear() - 1, date.getDatePicker().getMonth(), date.getDatePicker().getDayOfMonth());
        h.tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        // The date confirmation is followed by another dialog, which is confirmed too.
        h.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        clickMenu(h, 18987);
        assertEquals("The meeting must end after it starts.", ShadowToast.getTextOfLatestToast());
        assertEquals(meetings, StartStore.rows(StartHarness.server(), "meetingrequests").size());
    }

    /** An answer the server refuses (the invitation was withdrawn) shows its message; the invitation stays open to answer. */
    @Test
    public void refusedAnswerShowsTheServerMessageAndKeepsTheInvitation() throws Exception {
        // Same live server row as in the decline test.
        JsonObject invitation = MeetingEndpoints.participants(StartHarness.server(), "4502").get(1).getAsJsonObject();
        StartHarness h = startAs("7101", "5101", "4101", LENA, "a90bc9bd86fea4278db226a3eb67a278453e718f").tapTile("Sessions");
        h.tap("Pending meeting requests [1]").tap("Meeting: Store shelf planning");
        // The invitation is removed only after the detail screen is open, so the screen still
        // offers Accept while the server no longer holds the participant.
        StartStore.rows(StartHarness.server(), "meetingparticipants").remove(invitation);
        try {
            h.tap("Accept");
            // The alert carries the server's refusal text.
            assertEquals("No invitation to this meeting", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNotNull(h.findText("Accept"));
            // A refused answer leaves the local status as it was.
            assertEquals("awaiting response", DatabaseHelper.queryFirst("persprog", "sessionid = '4502' AND attendeeid", "4101").getString("meetingstatus"));
        } finally {
            // Puts the same object back into meetingparticipants even when an assert failed.
            StartStore.rows(StartHarness.server(), "meetingparticipants").add(invitation);
        }
    }

    /** Starts the app with the user logged in, as the login screen leaves it (an earlier user of the event logged out). */
    private static StartHarness startAs(String userId, String registrantId, String attendeeId, String login, String passhash) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears any stored session for event 1001 before the ids are written.
        LoginChecker.clearSession(app, "1001");
        // commit writes synchronously, so the ids are stored before the app launches and reads
        // them.
        LoginChecker.getLoginPreferences(app).edit().putString("userid", userId)
                .putString("userregistrantid", registrantId).putString("attendeeid", attendeeId).commit();
        LoginChecker.saveLogin(app, login, passhash);
        return StartHarness.launch(null).follow(3000, 60000);
    }

    /** A tap on an action-bar item of the screen on top; returns that screen. */
    private static Activity clickMenu(StartHarness h, int id) throws Exception {
        // The top screen is taken before the click, because the menu item may close it; callers
        // pass it on to returnResult.
        Activity a = h.current();
        shadowOf(a).clickMenuItem(id);
        h.follow(1000, 20000);
        return a;
    }

    /**
     * The system's part the harness misses for a screen started for a result (it takes the first screen for the one
     * that asked): the closed screen's result goes to the one that asked, with the request code it used.
     */
    private static void returnResult(StartHarness h, Activity requester, int requestCode, Activity closed) throws Exception {
        // A result can only be handed over once the closed screen is finishing.
        assertTrue(closed.isFinishing());
        // Calls onActivityResult on the requester with the result code and intent recorded on the
        // closed screen's shadow.
        shadowOf(requester).callOnActivityResult(requestCode, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        h.follow(1000, 20000);
    }

    /** attendeeid:role:status of each participant of the meeting on the server. */
    private static String participants(String meetingId) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : MeetingEndpoints.participants(StartHarness.server(), meetingId)) {
            JsonObject p = e.getAsJsonObject();
            // A space goes only between entries: two participants give "4101:owner:confirmed
            // 4103:invitee:confirmed", and none gives an empty string.
            sb.append(sb.length() > 0 ? " " : "").append(p.get("attendeeid").getAsString()).append(':')
                    .append(p.get("meetingrole").getAsString()).append(':').append(p.get("meetingstatus").getAsString());
        }
        return sb.toString();
    }

    private static void logIn(StartHarness h, String login, String password) throws Exception {
        // The login form's first child is the login field and its second is the password; setText
        // fills them directly, without key events.
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(login);
        ((EditText) fields.getChildAt(1)).setText(password);
        h.tap(h.current().findViewById(R.id.submit));
    }
}
