/*
 * Drives the app's contacts screens end to end under Robolectric against the in-process server,
 * whose tables are live JsonArrays reached through StartStore, and checks both what the screens
 * show and what rows the server ends up holding. newUser starts the server, empties the user Realm
 * and records the table sizes and the relationship row with id 1, so restore can trim added rows
 * and put that row back after each test. Each test logs in through openContacts, then uses the
 * helpers to tap, search, sort, refresh and read the list, with StartHarness.follow letting the
 * app's asynchronous work settle between steps. Tests that change rows outside the two tracked
 * tables undo them in their own finally blocks.
 */
package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.modules.telratix.nodetext.NoteEditDialogFragment;
import com.melvovio.stub.server.StartStore;
import com.telratix.loopdmodules.messages.ApiPayload;
import com.telratix.loopdmodules.messages.ArticleRecord;
import com.telratix.loopdmodules.util.PubNubManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Networking core and contacts against the stand-in's /telratix/ API. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * The account every test logs in as; openContacts types it into the first field of the login
     * form.
     */
    private static final String LENA = "lena.vogt@brakeline.example";
    /**
     * Size of networkingrelationships before the test; restore trims rows appended past it, and
     * tests compare against it to count one relationship added or removed.
     */
    private int relationships;
    /**
     * Size of networkingrequests before the test, used by restore the same way to drop requests a
     * test appended.
     */
    private int requests;
    /**
     * The relationship row with id 1, held by reference before any test can delete it, so restore
     * can append the same object again.
     */
    private JsonObject deleted;

    @Before
    public void newUser() throws Exception {
        // Must run before the table reads below, since table and StartStore.row both go through
        // StartHarness.server().
        StartHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Empties the Realm the app caches contacts in, so records from an earlier test cannot
        // show up or change the count checked in myContactsListSearchSortAndRequestBadge.
        Realm.getInstance(new RealmConfiguration.Builder().name("loopduser.realm").build()).deleteAll();
        // Sizes are taken after the server starts, so they count the sample rows only.
        relationships = table("networkingrelationships").size();
        deleted = StartStore.row(StartHarness.server(), "networkingrelationships", "id", "1");
        requests = table("networkingrequests").size();
    }

    /** The store as the sample data left it: rows added by a test are dropped, answers undone. */
    @After
    public void restore() {
        // Re-adds the saved row at the end when a test deleted it; with 2 rows originally, a
        // delete leaves 1, the re-add makes 2 again and the loop below removes nothing.
        if (StartStore.row(StartHarness.server(), "networkingrelationships", "id", "1") == null) {
            table("networkingrelationships").add(deleted);
        }
        // Removing at index relationships each time drops every row appended past the original
        // count, oldest first, until the size matches again.
        while (table("networkingrelationships").size() > relationships) {
            table("networkingrelationships").remove(relationships);
        }
        while (table("networkingrequests").size() > requests) {
            table("networkingrequests").remove(requests);
        }
        // Request 1 goes back to unanswered by dropping the two fields that accepting it or
        // marking it answered write onto the shared row.
        JsonObject aisha = StartStore.row(StartHarness.server(), "networkingrequests", "id", "1");
        aisha.remove("respondedAt");
        aisha.remove("response");
        // Only destroyed when the app created a client, so the next test's app does not find one
        // left from this test.
        if (com.melvovio.app.TCApplication.getPubNub() != null) {
            com.melvovio.app.TCApplication.getPubNub().destroy();
        }
    }

    /** Contacts asks for a login; then Lena's contacts load from the stand-in into Realm, newest first, with the request badge; search and sort. */
    @Test
    public void myContactsListSearchSortAndRequestBadge() throws Exception {
        // openContacts logs in and waits for the list, so the screen below already holds server
        // data.
        StartHarness h = openContacts();
        String screen = h.screen();
        // The dump has one "text: " line per visible text in order, so this exact run proves the
        // badge count precedes its label and both contacts follow it in that order.
        assertTrue(screen, screen.contains("text: 1\ntext: Contact requests\ntext: Tom\ntext: Becker\ntext: Account Manager\ntext: Parts Summit\ntext: Trade shows\n"
                + "text: Marco\ntext: Rossi\ntext: CEO\ntext: Rossi Auto Parts\ntext: Aftermarket distribution\ntext: +1\n"));
        Realm user = Realm.getInstance(new RealmConfiguration.Builder().name("loopduser.realm").build());
        // Both contacts were written into the same Realm file the test emptied, and the company
        // shown on screen is stored as the record's category.
        assertEquals(2, user.where(ArticleRecord.class).count());
        assertEquals("Rossi Auto Parts", user.where(ArticleRecord.class).equalTo("externalId", 4102L).findFirst().category);

        // "rossi" matches a capitalised surname, so the search ignores case.
        search(h, "rossi");
        screen = h.screen();
        assertTrue(screen, screen.contains("text: Marco") && !screen.contains("text: Tom"));
        // Clearing the query first lets the sort run over the full list rather than the filtered
        // one.
        search(h, "");
        sortBy(h, R.id.nameButtonLayout);
        // Name order puts M before T, so it sorts on first names; last names would reverse these
        // two.
        assertEquals(java.util.Arrays.asList("Marco", "Tom"), firstNames(h));

        // Aisha's request answered elsewhere (another device of Lena's): a pull-to-refresh drops it from the badge
        StartStore.row(StartHarness.server(), "networkingrequests", "id", "1").addProperty("respondedAt", "1765900000");
        // The refresh fetches requests again; the server row now carries respondedAt, so the badge
        // must go, and restore removes that field afterwards.
        pullToRefresh(h);
        assertTrue(h.screen(), !h.screen().contains("text: Contact requests"));
    }

    /** Rule: a request from someone who gave no first name shows the last name alone. */
    @Test
    public void requestWithoutFirstNameShowsTheLastName() throws Exception {
        // remove returns the old value, kept so finally can put it back even when the assertion
        // fails and later tests see the attendee unchanged.
        JsonObject aisha = StartStore.row(StartHarness.server(), "attendees", "id", "4103");
        com.google.gson.JsonElement firstName = aisha.remove("firstname");
        try {
            StartHarness h = openContacts();
            h.tap("Contact requests");
            // The trailing newline anchors the match, so the shown name must be exactly the last
            // name with nothing before or after it.
            assertTrue(h.screen(), h.screen().contains("text: Khan\n"));
        } finally {
            aisha.add("firstname", firstName);
        }
    }

    /** Refresh: a networking message reloads silently; a relationship made elsewhere appears; pull-to-refresh stops. */
    @Test
    public void networkingMessageReloadsContacts() throws Exception {
        StartHarness h = openContacts();
        // Added only on the server after the list loaded, so the app can learn of it only through
        // the message below.
        table("networkingrelationships").add(relationship("4103", "2025-12-16T08:00:00Z"));
        JsonObject message = new JsonObject();
        message.addProperty("message", "relationship");
        // Pushes the message straight into the PubNub subject, as if it had arrived, with no
        // network involved.
        PubNubManager.INSTANCE.getMessageSubject().onNext(ApiPayload.Companion.fromJson(message));
        // Waits long enough for the reload the message triggers to reach the list.
        h.follow(1500, 20000);
        assertEquals(java.util.Arrays.asList("Aisha", "Tom", "Marco"), firstNames(h));
    }

    /** The badge opens the request; accepting it answers it on the stand-in, closes the screen and makes Aisha a contact. */
    @Test
    public void acceptContactRequest() throws Exception {
        StartHarness h = openContacts();
        h.tap("Contact requests");
        String screen = h.screen();
        assertTrue(screen, screen.contains("text: Aisha Khan"));
        // Accepting writes response on row 1 and appends one relationship; restore undoes both
        // after the test.
        h.tap(h.current().findViewById(R.id.acceptButton));
        JsonObject request = StartStore.row(StartHarness.server(), "networkingrequests", "id", "1");
        assertEquals("accepted", request.get("response").getAsString());
        assertEquals(relationships + 1, table("networkingrelationships").size());
        // the last request answered, the screen closes by itself
        assertEquals(java.util.Arrays.asList("Aisha", "Tom", "Marco"), firstNames(h));
        // the answered request leaves the badge, also after a pull-to-refresh
        assertTrue(h.screen(), !h.screen().contains("text: Contact requests"));
        pullToRefresh(h);
        assertTrue(h.screen(), !h.screen().contains("text: Contact requests"));
    }

    /** Rules: a request from a contact can't be accepted (server code 1002 shows its text) but can be rejected; sort by company and title. */
    @Test
    public void requestFromAContactShowsTheErrorTextAndSortOrders() throws Exception {
        // A second request, to the same attendee 4101, from attendee 4104, who is already a
        // contact; it carries no response or respondedAt.
        JsonObject fromTom = new JsonObject();
        fromTom.addProperty("id", "3");
        fromTom.addProperty("eventId", "1001");
        fromTom.addProperty("attendeeFromId", "4104");
        fromTom.addProperty("attendeeToId", "4101");
        // Appended to networkingrequests, so restore trims it without further cleanup.
        table("networkingrequests").add(fromTom);
        // A third contact makes the company and title orders distinguishable.
        table("networkingrelationships").add(relationship("4103", "2025-12-16T08:00:00Z"));
        StartHarness h = openContacts();
        // Each sort reopens the dialog through sortBy, which also checks its four options.
        sortBy(h, R.id.companyButtonLayout);
        assertEquals(java.util.Arrays.asList("Aisha", "Tom", "Marco"), firstNames(h));
        sortBy(h, R.id.titleButtonLayout);
        assertEquals(java.util.Arrays.asList("Tom", "Aisha", "Marco"), firstNames(h));

        h.tap("Contact requests");
        h.tap(h.current().findViewById(R.id.acceptButton));
        // The server refuses with code 1002 and the app shows the text of that string resource as
        // a toast.
        assertEquals(h.current().getString(R.string.message_relationship_already_exists), ShadowToast.getTextOfLatestToast());
        h.tap(h.current().findViewById(R.id.rejectButton));
        // fromTom is the very object inside the server table, so the server's write shows up on it
        // directly.
        assertEquals("rejected", fromTom.get("response").getAsString());
        // The one extra relationship is the row added above; rejecting adds none.
        assertEquals(relationships + 1, table("networkingrelationships").size());
    }

    /** Marco's profile shows his interests and status; my note is saved on the stand-in; deleting ends the relationship. */
    @Test
    public void viewContactNoteAndDelete() throws Exception {
        // tap returns the harness, so the profile of the tapped contact is current from here on.
        StartHarness h = openContacts().tap("Marco");
        String screen = h.screen();
        assertTrue(screen, screen.contains("text: Marco Rossi\ntext: CEO at Rossi Auto Parts\n") && screen.contains("text: Aftermarket distribution\ntext: Brake systems\n")
                && screen.contains("text: Looking for distributors") && !screen.contains("Electric vehicles"));

        FragmentActivity profile = (FragmentActivity) h.current();
        // Tapping the note text on the card fragment opens the edit dialog.
        h.tap(profile.getSupportFragmentManager().findFragmentByTag("NoteCardFragment").getView().findViewById(R.id.noteText));
        // Keeps the view of the last NoteEditDialogFragment among the fragments; if none is found,
        // edit stays null and the cast below fails.
        View edit = null;
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            edit = f instanceof NoteEditDialogFragment ? f.getView() : edit;
        }
        ((EditText) edit.findViewById(R.id.noteText)).setText("Send the 2028 distributor terms");
        h.tap(edit.findViewById(R.id.saveButton));
        // The note row is found by its text; its objectid must be the contact's attendee id, 4102.
        JsonObject note = StartStore.row(StartHarness.server(), "usernotes", "message", "Send the 2028 distributor terms");
        try {
            assertEquals("4102", note.get("objectid").getAsString());
            assertTrue(h.screen().contains("text: Send the 2028 distributor terms"));

            // Back to the contacts list to delete the contact from its row.
            h.back();
            View marco = h.findText("Marco");
            // Climbs from the name view to the direct child of the RecyclerView, the whole row,
            // since the long click and delete views belong to it.
            while (!(marco.getParent() instanceof android.support.v7.widget.RecyclerView)) {
                marco = (View) marco.getParent();
            }
            marco.performLongClick();
            assertEquals("Delete", ((android.widget.TextView) marco.findViewById(R.id.deleteText)).getText().toString());
            h.tap(marco.findViewById(R.id.deleteIcon));
            // One contact is left and the server lost one relationship; restore re-adds row id 1
            // if it was the one removed.
            assertEquals(java.util.Arrays.asList("Tom"), firstNames(h));
            assertEquals(relationships - 1, table("networkingrelationships").size());
        } finally {
            // Removed by reference, so the note row goes even when an assertion above fails.
            table("usernotes").remove(note);
        }
    }

    /** Export, e-mail option: the CSV of my contacts, with the status Marco's card showed, goes to the share sheet as a content:// URI of the app's FileProvider, readable with the grant. */
    @Test
    public void exportContactsToCsvSharedThroughTheFileProvider() throws Exception {
        // Opening the card first shows the status that the CSV's STATUS column must repeat.
        StartHarness h = openContacts().tap("Marco");
        assertTrue(h.screen(), h.screen().contains("text: Looking for distributors"));
        h.back();
        // Granted just before export, so the writing step is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The support library wraps menu items; reflection unwraps one when getWrappedObject
        // exists, so invoke runs the real item's action either way.
        Object item = shadowOf(h.current()).getOptionsMenu().findItem(1);
        try {
            item = item.getClass().getMethod("getWrappedObject").invoke(item);
        } catch (NoSuchMethodException framework) {
            // a framework menu item: invoked as it is
        }
        // Invoking the item runs its action as a tap in the overflow menu would.
        item.getClass().getMethod("invoke").invoke(item);
        h.follow(1000, 5000);
        View dialog = ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentByTag("ExportContactsDialogFragment").getView();
        java.util.List<String> words = new java.util.ArrayList<>();
        StartHarness.visibleTexts(dialog, words);
        // The dialog shows exactly these three texts in this order.
        assertEquals(java.util.Arrays.asList("E-mail", "Phone book", "Export"), words);
        dialog.findViewById(R.id.emailButton).performClick();
        // E-mail is chosen first, so Export starts the share instead of writing to the phone book.
        Intent share = asked(h, dialog.findViewById(R.id.exportButton));

        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        android.net.Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.melvovio.advanceautoparts300001064.fileprovider/external/ContactsExport.csv", csv.toString());
        // Reading through the content resolver proves the provider serves the exported file under
        // that URI.
        java.io.InputStream in = h.app.getContentResolver().openInputStream(csv);
        java.util.List<String> rows = java.util.Arrays.asList(new String(com.google.common.io.ByteStreams.toByteArray(in), "UTF-8").split("\n"));
        // The byte-order mark opens the first row, every field is quoted, empty values stay as "",
        // and rows run in name order.
        assertEquals(java.util.Arrays.asList("\uFEFF\"NAME\",\"EMAIL\",\"TITLE\",\"COMPANY\",\"STATUS\",\"NOTE\"",
                "\"Marco Rossi\",\"marco@rossiauto.example\",\"CEO\",\"Rossi Auto Parts\",\"Looking for distributors\",\"\"",
                "\"Tom Becker\",\"tom.becker@partssummit.example\",\"Account Manager\",\"Parts Summit\",\"\",\"\""), rows);
    }

    /** Actions on Tom's card: e-mail and call hand his address and number to the system, share sends his name, message opens our existing chat. */
    @Test
    public void contactCardMailsCallsSharesAndMessages() throws Exception {
        // A Messages launcher row is added so the card's message action has a module to open;
        // finally removes it.
        JsonObject messaging = new JsonObject();
        for (String[] c : new String[][] {{"id", "2101"}, {"eventid", "1001"}, {"title", "Messages"}, {"icon", ""}, {"moduletypeid", "64"},
                {"order_value", "10"}, {"displaytype", "native"}, {"mobileurl", ""}, {"timestampupdated", "1765800200"}}) {
            messaging.addProperty(c[0], c[1]);
        }
        table("launchers").add(messaging);
        // Conversation count before the tap, so the test can show no new chat was created.
        int conversations = com.melvovio.stub.server.ChatEndpoints.table(StartHarness.server(), "chatconversations").size();
        try {
            StartHarness h = openContacts().tap("Tom");
            String card = h.screen();
            assertTrue(card, card.contains("text: E-mail\ntext: Call\n") && card.contains("text: Note\ntext: No note added yet\n")
                    && card.contains("text: Interests\n") && card.contains("text: Status\n"));
            // the card's title, drawn white, stands on the card's own colour
            View status = ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentByTag("StatusCardFragment").getView();
            // The title's text colour must differ from the card background colour so it stays
            // legible.
            assertNotEquals(((android.graphics.drawable.ColorDrawable) status.findViewById(R.id.cardBackground).getBackground()).getColor(),
                    ((android.widget.TextView) status.findViewById(R.id.title)).getCurrentTextColor());
            Intent mail = asked(h, h.current().findViewById(R.id.emailButton));
            // E-mail wraps a SEND intent in a chooser; the inner intent carries the address as the
            // first EXTRA_EMAIL entry.
            assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
            Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("message/rfc822", send.getType());
            assertEquals("tom.becker@partssummit.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            Intent call = asked(h, h.current().findViewById(R.id.callButton));
            assertEquals(Intent.ACTION_DIAL, call.getAction());
            // The dialer gets the stored number unchanged, spaces included, as a tel: URI.
            assertEquals("tel:+32 2 555 0104", call.getData().toString());

            // Menu item 1 on the card shares the contact; the chooser's inner intent carries the
            // full name as text.
            shadowOf(h.current()).clickMenuItem(1);
            Intent share = shadowOf(h.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            assertEquals("Tom Becker", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

            h.tap(h.current().findViewById(R.id.messageButton)).follow(2000, 20000);
            String screen = h.screen();
            assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.pubnub.ConversationFragment"));
            // our chat is the one Lena and Tom already have, not a second one
            assertEquals("8101", h.current().getIntent().getStringExtra("id"));
            assertEquals(conversations, com.melvovio.stub.server.ChatEndpoints.table(StartHarness.server(), "chatconversations").size());
        } finally {
            table("launchers").remove(messaging);
            JsonArray chats = com.melvovio.stub.server.ChatEndpoints.table(StartHarness.server(), "chatconversations");
            JsonArray members = com.melvovio.stub.server.ChatEndpoints.table(StartHarness.server(), "chatparticipants");
            // Drops conversations past the original count and, for each, every participant row
            // with its conversationid.
            while (chats.size() > conversations) {
                String id = chats.remove(chats.size() - 1).getAsJsonObject().get("id").getAsString();
                // Walks members backwards so removing one does not shift entries still to be
                // checked.
                for (int i = members.size() - 1; i >= 0; i--) {
                    if (id.equals(members.get(i).getAsJsonObject().get("conversationid").getAsString())) {
                        members.remove(i);
                    }
                }
            }
        }
    }

    /** Taps the view and runs the app until it asks the system for a screen (a share sheet, the dialer); that request. */
    private static Intent asked(StartHarness h, View v) throws Exception {
        // Each round advances the main looper by 20 ms, then sleeps 20 ms so background threads
        // can post; 500 rounds give about 10 s of looper time and 10 s of real time.
        v.performClick();
        for (int i = 0; i < 500; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent next = shadowOf(h.app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // Failing with the screen dump shows where the app stopped.
        throw new AssertionError("nothing asked of the system:\n" + h.screen());
    }

    /**
     * Logs in as LENA: the tile opens the login form, whose first two children must be the e-mail
     * and password fields.
     */
    private static StartHarness openContacts() throws Exception {
        StartHarness h = StartHarness.launch(null).follow(3000, 60000).tapTile("Contacts");
        ViewGroup fields = (ViewGroup) h.current().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(LENA);
        ((EditText) fields.getChildAt(1)).setText("brakes2027");
        h.tap(h.current().findViewById(R.id.submit));
        // After login the tile is tapped again to reach the contacts list itself.
        return h.follow(2000, 20000).tapTile("Contacts").follow(1500, 20000);
    }

    /** Types into the action bar's search field. */
    private static void search(StartHarness h, String text) throws Exception {
        // submit false filters on the text alone, without a search submit.
        android.view.MenuItem item = shadowOf(h.current()).getOptionsMenu().findItem(R.id.search);
        ((android.support.v7.widget.SearchView) item.getActionView()).setQuery(text, false);
        h.follow(1000, 5000);
    }

    /**
     * Opens the sort dialog and checks its last four texts are the options; earlier texts, such as
     * a heading, are ignored.
     */
    private static void sortBy(StartHarness h, int button) throws Exception {
        h.tap(h.current().findViewById(R.id.sortButton));
        Fragment dialog = ((FragmentActivity) h.current()).getSupportFragmentManager().findFragmentByTag("ContactsSortingDialogFragment");
        assertNotNull(dialog);
        java.util.List<String> words = new java.util.ArrayList<>();
        StartHarness.visibleTexts(dialog.getView(), words);
        assertEquals(java.util.Arrays.asList("Name", "Date", "Company", "Title"), words.subList(words.size() - 4, words.size()));
        h.tap(dialog.getView().findViewById(button));
    }

    /** Pulls the contacts list down, as a user would to refresh it. */
    private static void pullToRefresh(StartHarness h) throws Exception {
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(
                h.current().findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        h.follow(1500, 20000);
    }

    /**
     * Reads only the rows the RecyclerView has attached, in screen order; children without a
     * firstname view are skipped.
     */
    private static java.util.List<String> firstNames(StartHarness h) {
        java.util.List<String> names = new java.util.ArrayList<>();
        ViewGroup grid = (ViewGroup) h.current().findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View name = grid.getChildAt(i).findViewById(R.id.firstname);
            if (name != null) {
                names.add(((android.widget.TextView) name).getText().toString());
            }
        }
        return names;
    }

    /**
     * Every row made here has id "9" and links the given attendee to 4101, the attendee the added
     * request targets.
     */
    private static JsonObject relationship(String with, String date) {
        JsonObject row = new JsonObject();
        row.addProperty("id", "9");
        row.addProperty("eventId", "1001");
        row.addProperty("attendeeFromId", with);
        row.addProperty("attendeeToId", "4101");
        row.addProperty("connectionDate", date);
        row.addProperty("connectionStatus", "connected");
        row.addProperty("connectionSource", "badge");
        return row;
    }

    /**
     * Returns the server's live table, so changes to it change the server data directly.
     */
    private static JsonArray table(String name) {
        return StartStore.rows(StartHarness.server(), name);
    }
}
