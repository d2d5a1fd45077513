package com.melvovio.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.StartHarness;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.pubnub.InterestsView;
import com.melvovio.app.modules.pubnub.NewGroupChatFragment;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.stub.server.ChatEndpoints;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Chat, as Lena Vogt (registrant 5101): conversations with Tom (1:1) and the "Brake buyers" group. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Before
    public void grant() throws Exception {
        StartHarness.startServer();
        sampleMessages = ChatEndpoints.table(StartHarness.server(), "pubnubmessages").size();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private int sampleMessages;

    /** The app's PubNub client ends with the test, as it would with the app's process; the messages it sent go. */
    @After
    public void stopPubNub() {
        if (TCApplication.getPubNub() != null) {
            TCApplication.getPubNub().destroy();
        }
        JsonArray sent = ChatEndpoints.table(StartHarness.server(), "pubnubmessages");
        while (sent.size() > sampleMessages) {
            sent.remove(sent.size() - 1);
        }
    }

    private static StartHarness startLoggedIn() throws Exception {
        return StartHarness.launchLoggedIn("7101", "5101", "4101", "lena.vogt@brakeline.example", "a90bc9bd86fea4278db226a3eb67a278453e718f");
    }

    /** The message texts of the chat's message list (a RecyclerView), scrolling through it as a user would. */
    private static List<String> messages(StartHarness h) {
        RecyclerView list = h.current().findViewById(R.id.messages);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    private static JsonObject message(String body, String sender, String conversationId) {
        JsonObject m = new JsonObject();
        m.addProperty("messageBody", body);
        m.addProperty("messageSenderId", sender);
        m.addProperty("messageTimestamp", String.valueOf(System.currentTimeMillis() / 1000));
        m.addProperty("messageConversationId", conversationId);
        return m;
    }

    /** The PubNub messages the server stand-in keeps for a channel, by body. */
    private static List<String> published(String channel) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : ChatEndpoints.table(StartHarness.server(), "pubnubmessages")) {
            if (channel.equals(e.getAsJsonObject().get("channel").getAsString())) {
                JsonElement body = e.getAsJsonObject().getAsJsonObject("message").get("messageBody");
                out.add(body == null ? null : body.getAsString());
            }
        }
        return out;
    }

    /** List, open, send, receive: Lena's conversations with their unread counts; Tom's chat shows its history, her reply reaches PubNub and Tom's new message appears. */
    @Test
    public void listOpenSendAndReceive() throws Exception {
        StartHarness h = startLoggedIn().tapTile("Chat");
        String screen = h.screen();
        assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.pubnub.ConversationListFragment"));
        assertTrue(screen, screen.contains("text: Tom Becker\ntext: Great, I will bring the new catalogue.\ntext: Dec 16, 2025 3:48 PM\ntext: 2\n"));
        assertTrue(screen, screen.contains("text: Brake buyers\ntext: Aisha Khan\ntext: Welcome to the brake buyers group!\ntext: Dec 15, 2025 12:08 PM\ntext: 1"));
        // a message arriving while the list shows becomes the group's last message, with one more unread
        ChatEndpoints.publish(StartHarness.server(), "conv-8102-c47e", "device-5103", message("The new price list is out.", "5103", "8102"));
        screen = h.follow(2000, 20000).screen();
        assertTrue(screen, screen.matches("(?s).*text: Brake buyers\ntext: Aisha Khan\ntext: The new price list is out[.]\ntext: [^\n]*\ntext: 2\n.*"));

        h.tap("Tom Becker");
        assertEquals(java.util.Arrays.asList("Are you coming to the brake demo at 14h?", "Yes, see you at booth B12.",
                "Great, I will bring the new catalogue."), messages(h));
        assertEquals(0, DatabaseHelper.countRows("conversationmessage", "read = '0' AND conversationid", "8101"));

        h.type(R.id.editText, "Thanks, see you there!");
        h.tap(h.current().findViewById(R.id.iv_send));
        h.follow(2000, 20000);
        assertEquals("Thanks, see you there!", published("conv-8101-5f3a").get(3));
        assertTrue(messages(h).toString(), messages(h).contains("Thanks, see you there!"));

        ChatEndpoints.publish(StartHarness.server(), "conv-8101-5f3a", "device-5104", message("Perfect, booth B12 at 14h.", "5104", "8101"));
        h.follow(2000, 20000);
        assertTrue(messages(h).toString(), messages(h).contains("Perfect, booth B12 at 14h."));
    }

    /** The conversation the server stand-in keeps under the name, and its participants' ids and statuses. */
    private static JsonObject conversationOn(String name) {
        for (JsonElement e : ChatEndpoints.table(StartHarness.server(), "chatconversations")) {
            JsonElement n = e.getAsJsonObject().get("name");
            if (!n.isJsonNull() && name.equals(n.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<String> participants(JsonObject conversation) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : ChatEndpoints.table(StartHarness.server(), "chatparticipants")) {
            if (conversation.get("id").getAsString().equals(e.getAsJsonObject().get("conversationid").getAsString())) {
                out.add(e.getAsJsonObject().get("registrantid").getAsString() + ":" + e.getAsJsonObject().get("status").getAsString());
            }
        }
        return out;
    }

    /** The activity showing a fragment of the type. */
    private static Activity showing(StartHarness h, Class<?> fragment) {
        for (ActivityController<? extends Activity> c : h.activities) {
            if (c.get() instanceof FragmentActivity
                    && fragment.isInstance(((FragmentActivity) c.get()).getSupportFragmentManager().findFragmentById(R.id.contentbox1))) {
                return c.get();
            }
        }
        return null;
    }

    /**
     * The system's part when a screen started for a result finishes: its result goes to the screen that
     * asked, with the request code it asked with. StartHarness hands results on through Robolectric's
     * receiveResult, which looks the request code up by the intent's filter; every BaseActivity intent has
     * the same one, so a screen whose result came after a later request got that later request's code.
     */
    private static void returnResult(StartHarness h, Activity finished, Class<?> askedBy, int requestCode) throws Exception {
        for (int i = 0; i < 20 && !finished.isFinishing(); i++) {
            h.follow(500, 1000);
        }
        assertTrue(finished.isFinishing());
        Activity asked = showing(h, askedBy);
        if (asked == h.current()) {
            ReflectionHelpers.callInstanceMethod(Activity.class, asked, "onActivityResult", ClassParameter.from(int.class, requestCode),
                    ClassParameter.from(int.class, shadowOf(finished).getResultCode()), ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()));
            h.follow(2000, 20000);
        }
    }

    /** Leaves the server stand-in's chat tables as the sample data has them. */
    private static void removeConversationsAfter(int count) {
        JsonArray conversations = ChatEndpoints.table(StartHarness.server(), "chatconversations");
        while (conversations.size() > count) {
            String id = conversations.remove(conversations.size() - 1).getAsJsonObject().get("id").getAsString();
            JsonArray participants = ChatEndpoints.table(StartHarness.server(), "chatparticipants");
            for (int i = participants.size() - 1; i >= 0; i--) {
                if (id.equals(participants.get(i).getAsJsonObject().get("conversationid").getAsString())) {
                    participants.remove(i);
                }
            }
        }
    }

    /** 1:1 from an attendee: "send message" on Aisha's profile creates a conversation of the two and opens it. */
    @Test
    public void startOneToOneChatFromAttendee() throws Exception {
        try {
            StartHarness h = startLoggedIn().tapTile("Attendees").tap("Khan");
            h.tap(Localization.getLocalizedValue(h.current(), "attendee_action_send_message"));
            String screen = h.follow(2000, 20000).screen();
            assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.pubnub.ConversationFragment"));
            JsonArray conversations = ChatEndpoints.table(StartHarness.server(), "chatconversations");
            JsonObject created = conversations.get(conversations.size() - 1).getAsJsonObject();
            assertTrue(created.get("name").isJsonNull());
            assertEquals(java.util.Arrays.asList("5101:joined", "5103:joined"), participants(created));
            assertEquals("5103", DatabaseHelper.queryFirst("conversation", "id", created.get("id").getAsString()).getString("one_on_one_registrant_id"));

            h.type(R.id.editText, "Hi Aisha, do you have a minute?");
            h.tap(h.current().findViewById(R.id.iv_send));
            assertEquals(java.util.Arrays.asList("Hi Aisha, do you have a minute?"), published(created.get("pubnubchannelid").getAsString()));
        } finally {
            removeConversationsAfter(2);
        }
    }

    /** Group: new chat, new group chat, pick Aisha and Jonas, name it; the group is created with the three of them and opens. */
    @Test
    public void createGroupChat() throws Exception {
        try {
            StartHarness h = startLoggedIn().tapTile("Chat");
            shadowOf(h.current()).clickMenuItem(1);
            h.follow(1000, 20000).tap(Localization.getLocalizedValue(h.current(), "inbox_action_new_groupchat"));
            h.tap("Aisha Khan").tap("Jonas Berg");
            shadowOf(h.current()).clickMenuItem(1);
            h.follow(1000, 20000).type(R.id.conversation_name, "Fleet day");
            Activity create = h.current();
            Activity pick = showing(h, InterestsView.class);
            shadowOf(create).clickMenuItem(1);
            returnResult(h, create, InterestsView.class, 2);
            returnResult(h, pick, NewGroupChatFragment.class, 1);
            String screen = h.screen();
            assertTrue(screen, screen.contains("fragment: com.melvovio.app.modules.pubnub.ConversationFragment"));
            assertEquals(java.util.Arrays.asList("5101:joined", "5103:joined", "9502:joined"), participants(conversationOn("Fleet day")));
            assertEquals("Fleet day", DatabaseHelper.queryFirst("conversation", "id", conversationOn("Fleet day").get("id").getAsString()).getString("name"));
        } finally {
            removeConversationsAfter(2);
        }
    }

    /** Rename, add participants: from the group's header Lena renames "Brake buyers" and adds Jonas; the stand-in and the device keep both, the chat shows the new name. */
    @Test
    public void renameGroupAndAddParticipant() throws Exception {
        JsonObject group = conversationOn("Brake buyers");
        try {
            StartHarness h = startLoggedIn().tapTile("Chat").tap("Brake buyers");
            h.tap(((TCActivity) h.current()).getHeaderView());
            h.type(R.id.conversation_name, "Brake and EV buyers");
            h.tap(Localization.getLocalizedValue(h.current(), "inbox_action_add_participant")).tap("Jonas Berg");
            shadowOf(h.current()).clickMenuItem(1);
            h.follow(1000, 20000);
            assertNotNull(h.screen(), h.findText("Jonas Berg"));
            shadowOf(h.current()).clickMenuItem(1);
            h.follow(1000, 20000);
            assertEquals("Brake and EV buyers", group.get("name").getAsString());
            assertEquals(java.util.Arrays.asList("5101:joined", "5103:joined", "5104:joined", "9502:joined"), participants(group));
            assertEquals(1, DatabaseHelper.countRows("conversationparticipant", "conversationid = '8102' AND registrantid", "9502"));
            assertEquals("Brake and EV buyers", String.valueOf(((TCActivity) h.resumed().current()).getSupportActionBar().getTitle()));
            h.close();
        } finally {
            group.addProperty("name", "Brake buyers");
            JsonArray participants = ChatEndpoints.table(StartHarness.server(), "chatparticipants");
            for (int i = participants.size() - 1; i >= 0; i--) {
                JsonObject p = participants.get(i).getAsJsonObject();
                if (p.get("conversationid").getAsString().equals("8102") && p.get("registrantid").getAsString().equals("9502")) {
                    participants.remove(i);
                }
            }
        }
    }

    /** Leave: a group chat's menu offers Leave; leaving "Brake buyers" marks Lena left on the stand-in, drops the chat from the device and from her list. */
    @Test
    public void leaveGroupChat() throws Exception {
        JsonObject group = conversationOn("Brake buyers");
        try {
            StartHarness h = startLoggedIn().tapTile("Chat").tap("Brake buyers");
            android.view.MenuItem leave = shadowOf(h.current()).getOptionsMenu().findItem(2);
            assertTrue(h.screen(), leave != null && leave.isVisible());
            shadowOf(h.current()).clickMenuItem(2);
            h.follow(1000, 20000);
            assertEquals(java.util.Arrays.asList("5101:left", "5103:joined", "5104:joined"), participants(group));
            assertEquals(0, DatabaseHelper.countRows("conversation", "id", "8102"));
            h = h.resumed();
            assertNotNull(h.screen(), h.findText("Tom Becker"));
            assertTrue(h.screen(), h.findText("Brake buyers") == null);
        } finally {
            for (JsonElement e : ChatEndpoints.table(StartHarness.server(), "chatparticipants")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("conversationid").getAsString().equals("8102") && p.get("registrantid").getAsString().equals("5101")) {
                    p.addProperty("status", "joined");
                }
            }
        }
    }

    /** Rule: a group's name can't be emptied; saving a blank name tells the user, keeps the edit screen and sends nothing. */
    @Test
    public void renameRefusesBlankName() throws Exception {
        StartHarness h = startLoggedIn().tapTile("Chat").tap("Brake buyers");
        h.tap(((TCActivity) h.current()).getHeaderView()).type(R.id.conversation_name, "");
        shadowOf(h.current()).clickMenuItem(1);
        h.follow(1000, 20000);
        assertEquals(Localization.getLocalizedValue(h.current(), "inbox_alert_fill_in_name"), ShadowToast.getTextOfLatestToast());
        assertTrue(h.screen(), h.screen().contains("fragment: com.melvovio.app.modules.pubnub.ConversationEditFragment"));
        assertEquals("Brake buyers", conversationOn("Brake buyers").get("name").getAsString());
        h.close();
    }

    /** Mute: muting Tom's chat from its menu marks it muted on the device; the list shows the muted sign. */
    @Test
    public void muteConversation() throws Exception {
        StartHarness h = startLoggedIn().tapTile("Chat").tap("Tom Becker");
        shadowOf(h.current()).clickMenuItem(1);
        assertEquals("1", DatabaseHelper.queryFirst("conversation", "id", "8101").getString("muted"));
        String screen = h.back().resumed().screen();
        assertTrue(screen, screen.contains("text: Tom Becker\ntext: Great, I will bring the new catalogue.\ntext: Dec 16, 2025 3:48 PM\ntext: \uD83D\uDD07\n"));
    }

    /** Chooses the entry with the text in the latest dialog: a list dialog, or the context menu's. */
    private static void choose(StartHarness h, String item) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                h.follow(1000, 20000);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the dialog");
    }

    /** The message cell at the position of Tom's chat, laid out. */
    private static View cell(StartHarness h, int position) {
        RecyclerView list = h.current().findViewById(R.id.messages);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Photo: Lena takes a picture for Tom's chat; it is uploaded, its URL published, and it shows as a picture that opens the gallery. */
    @Test
    public void sendPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartHarness h = startLoggedIn().tapTile("Chat").tap("Tom Becker");
        h.tap(h.current().findViewById(R.id.iv_send));
        choose(h, Localization.getLocalizedValue(h.current(), "activityfeed_action_take_picture"));
        // the camera app saves the picture where the app asked and answers OK
        ShadowActivity.IntentForResult camera = shadowOf(h.current()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "MelvoVio/" + output.getLastPathSegment()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(h.current()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        h.follow(1000, 20000).type(R.id.editText, "Our new catalogue cover");
        h.tap(h.current().findViewById(R.id.iv_send));
        h.follow(2000, 20000);

        JsonArray uploads = ChatEndpoints.table(StartHarness.server(), "uploads");
        String url = uploads.get(uploads.size() - 1).getAsJsonObject().get("url").getAsString();
        JsonArray sent = ChatEndpoints.table(StartHarness.server(), "pubnubmessages");
        JsonObject message = sent.get(sent.size() - 1).getAsJsonObject().getAsJsonObject("message");
        assertEquals(url, message.get("messageImageUrl").getAsString());
        assertEquals("Our new catalogue cover", message.get("messageBody").getAsString());
        int last = ((RecyclerView) h.current().findViewById(R.id.messages)).getAdapter().getItemCount() - 1;
        View picture = cell(h, last);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.image).getVisibility());
        assertEquals("Our new catalogue cover", ((TextView) picture.findViewById(R.id.text)).getText().toString());
        h.tap(picture);
        assertEquals(url, h.current().getIntent().getStringExtra("urls"));
    }

    /** Shared item: Lena shares the exhibitor Brakeline from the attach menu; its card shows in the chat and opens the exhibitor. */
    @Test
    public void shareItem() throws Exception {
        StartHarness h = startLoggedIn().tapTile("Chat").tap("Tom Becker");
        h.tap(h.current().findViewById(R.id.iv_add_attachment));
        choose(h, "Exhibitors");
        h.tap("Brakeline");
        h.follow(2000, 20000);
        assertEquals("path:launcherId:2402/detailId:4301", lastMessage("conv-8101-5f3a").get("messagePayload").getAsString());
        int last = ((RecyclerView) h.current().findViewById(R.id.messages)).getAdapter().getItemCount() - 1;
        View card = cell(h, last);
        assertEquals("Brakeline", ((TextView) card.findViewById(R.id.text_bold)).getText().toString());
        assertEquals("B12", ((TextView) card.findViewById(R.id.text)).getText().toString());
        String screen = h.tap(card).screen();
        assertTrue(screen, screen.contains("text: Brakeline"));
    }

    private static JsonObject lastMessage(String channel) {
        JsonObject last = null;
        for (JsonElement e : ChatEndpoints.table(StartHarness.server(), "pubnubmessages")) {
            if (channel.equals(e.getAsJsonObject().get("channel").getAsString())) {
                last = e.getAsJsonObject().getAsJsonObject("message");
            }
        }
        return last;
    }
}
