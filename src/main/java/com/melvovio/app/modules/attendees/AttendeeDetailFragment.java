/*
 * Shows one attendee row read from the local "attendees" table as a detail screen: a header with
 * photo or initials, the name, a function and company line, a description cell with clickable
 * links, then a column of action buttons, each added only when the row or the event's launcher
 * setup supports it. onCreateView reads the id from the arguments, or from saved state when the
 * arguments carry none, and onSaveInstanceState writes it back under the same "id" key. Button
 * clicks open intents, forms or chat and report each action to the analytics tracker. The options
 * menu adds a share item when sharing is enabled, and onActivityResult hands a 415 result up to
 * the host activity with a link back to this attendee.
 */
package com.melvovio.app.modules.attendees;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.favorites.FavoriteButtonController;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ActionBarHelper;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.PersonalProgramManager;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;

/**
 * Keeps the row and ids in fields so that click listeners, the options menu, onResume and
 * onActivityResult, which all run after onCreateView, can reach them.
 */
public class AttendeeDetailFragment extends BaseFragment {

    /**
     * Item ids that onOptionsItemSelected switches on; being final ints with constant initializers
     * lets them serve as case labels. shareMenuId is the one onCreateOptionsMenu adds.
     */
    private final int detailMenuId = 5333;
    private final int shareMenuId = 5346;

    /**
     * Loaded in onCreateView and loaded again in onCreateOptionsMenu; listeners read it when
     * clicked, not when they are built.
     */
    DataRow attendee;
    private String attendeeId;
    /**
     * The attendee launcher id for this attendee's event, set in onCreateView; used to load the
     * confbag toggle and to build the module link in onActivityResult.
     */
    private String launcherId;
    /**
     * Created only when the event has an attendee launcher, so it stays null otherwise and
     * onResume checks it before refreshing.
     */
    private ConfbagToggle attendeeHelper;

    /**
     * Decides whether the add-contact, meeting request and both message buttons are hidden.
     * attendeeId must be non-null here, because equals is called on it.
     */
    private boolean isOwnProfile() {
        return attendeeId.equals(LoginChecker.getLoggedInId(getContext()));
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putString("id", attendeeId);
    }

    @Override
    public View onCreateView(LayoutInflater vi, ViewGroup parent, Bundle savedInstanceState) {
        rootView = vi.inflate(R.layout.attendee_detail, parent, false);

        // An id in the arguments wins; saved state is read only when the arguments have none.
        attendeeId = getArguments().getString("id");
        if (attendeeId != null)
            attendee = DatabaseHelper.queryFirst("attendees", "id", attendeeId);

        if (savedInstanceState != null && attendeeId == null) {
            attendeeId = savedInstanceState.getString("id");
            attendee = DatabaseHelper.queryFirst("attendees", "id", attendeeId);
        }

        ModuleLoader.attach(this, ModuleLoader.moduleKey("14", "detail", attendeeId));

        final RoundedImageView img = (RoundedImageView) rootView.findViewById(R.id.image);
        final TextView mainText = (TextView) rootView.findViewById(R.id.name);
        final TextView subText = (TextView) rootView.findViewById(R.id.sub);
        // From here on the row is used without a null check, so an id that matches no row cannot
        // reach this point safely.
        launcherId = LauncherHelper.getLauncherId(LauncherHelper.attendees, attendee.getString("eventid"));

        // When the row has an image URL the loader fills the rounded image; otherwise the image is
        // hidden and a text view shows initials built from first name and surname.
        if (attendee.has("imageurl")) {
            ImageLoader imgLoader = new ImageLoader(getActivity());
            imgLoader.displayImage(attendee.getString("imageurl"), img);
        } else {
            img.setVisibility(View.GONE);
            TextView intial = (TextView) rootView.findViewById(R.id.initial);
            intial.setVisibility(View.VISIBLE);
            intial.setText(TextHelper.getInitials(new String[]{attendee.getString("firstname"), attendee.getString("name")}));
        }
        mainText.setText(attendee.getString("firstname") + " " + attendee.getString("name"));

        String function = attendee.getString("function", "");
        // With function "CTO" and company "Acme" this gives "CTO, Acme"; with no function and
        // company "Acme" it gives " Acme", with a leading space; with no company only the function
        // is shown.
        subText.setText(attendee.has("company") ? function + (function.length() > 0 ? ", " : " ") + attendee.getString("company") : function);

        if (attendee.has("description")) {
            // The cell first gets a plain HTML rendering; for longer values the text set further
            // down replaces it.
            Cell cell = ViewStyler.addTextCell(rootView, Html.fromHtml(attendee.getString("description")));

            DataRow.Field field = attendee.getField("description");
            // Only values longer than two characters are re-rendered and linkified; shorter ones
            // keep the rendering from addTextCell.
            if (field.getValue() != null && field.getValue().length() > 2) {
                // Rendered text that still contains "<a " means the value held escaped anchor
                // markup, which fromHtml turns into literal text; such text gets a link movement
                // method.
                if(Html.fromHtml(field.getValue()).toString().contains("<a ")){
                    cell.textView.setMovementMethod(LinkMovementMethod.getInstance());
                }else{
                    cell.textView.setAutoLinkMask(Linkify.WEB_URLS);
                    cell.textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                }

                Spanned s = Html.fromHtml(HtmlText.prepare(attendee.getString("description").replace("\n", "<br/>").replace("\u009d","")));
                // URL spans appear only when the prepared markup held real anchors. Clearing the
                // auto-link mask before setText keeps those spans, since a non-zero mask makes
                // setText run Linkify, which removes existing URL spans.
                boolean hasAnchors = s.getSpans(0, s.length(), URLSpan.class).length > 0;
                if (hasAnchors) {
                    cell.textView.setAutoLinkMask(0);
                    cell.textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                cell.textView.setText(s);
                cell.textView.setLinksClickable(true);
                cell.textView.setTextColor(ThemeColors.getColor("textcolor"));
                // Without anchors, web, email and phone links are found in the plain text after it
                // is set.
                if (!hasAnchors) {
                    Linkify.addLinks(cell.textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                }
            }
        }

        // Like the other contact fields, the email button is added only when the row has one.
        if (attendee.has("email")) {
        // Click starts an email to the address via IntentUtils and logs a "mail" action with the
        // address as extra; the returned button gets the default background, as most buttons here
        // do.
        ViewStyler.addButton(rootView, attendee.getString("email"), new View.OnClickListener() {
            public void onClick(View v) {
                IntentUtils.sendEmail(getActivity(), attendee.getString("email"));
                AnalyticsTracker.instance.trackActionWithExtra("mail", "attendees", attendeeId, attendee.getString("email"));
            }
        }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_email, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        if (attendee.has("phonenr")) {
            ViewStyler.addButton(rootView, attendee.getString("phonenr"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment itself goes to IntentUtils.call along with the activity and the
                    // number; the "call" action is logged with the number as extra.
                    IntentUtils.call(getActivity(), attendee.getString("phonenr"), AttendeeDetailFragment.this);
                    AnalyticsTracker.instance.trackActionWithExtra("call", "attendees", attendeeId, attendee.getString("phonenr"));
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_tel, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        if (attendee.has("linkedin")) {
            // The LinkedIn label is localized, while the Twitter and Facebook buttons below use
            // fixed labels; all three open the stored value as a URL.
            ViewStyler.addButton(rootView, Localization.getLocalizedValue(getActivity(), "attendee_action_show_linkedin"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.openUrl(AttendeeDetailFragment.this, attendee.getString("linkedin"));
                    AnalyticsTracker.instance.trackActionWithExtra("linkedin", "attendees", attendeeId, attendee.getString("linkedin"));
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_linkedin, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        if (attendee.has("twitter")) {
            ViewStyler.addButton(rootView, "Twitter", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.openUrl(AttendeeDetailFragment.this, attendee.getString("twitter"));
                    AnalyticsTracker.instance.trackActionWithExtra("twitter", "attendees", attendeeId, attendee.getString("twitter"));
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.sestwit, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        if (attendee.has("facebook")) {
            ViewStyler.addButton(rootView, "Facebook", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.openUrl(AttendeeDetailFragment.this, attendee.getString("facebook"));
                    AnalyticsTracker.instance.trackActionWithExtra("facebook", "attendees", attendeeId, attendee.getString("facebook"));
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.sesfb, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        if (attendee.has("country")) {
            // The listener is null, so this button only displays the country. Unlike the clickable
            // buttons, it keeps the background addButton gives it.
            ViewStyler.addButton(rootView, attendee.getString("country"), null, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_flag, ThemeColors.getColor("actionImageOverlayColor")));
        }

        // Add-contact needs someone else's profile and at least a phone number or an email.
        boolean showAddContact = !isOwnProfile() &&
                (attendee.has("phonenr") || attendee.has("email"));
        if (showAddContact) {
            ViewStyler.addButton(rootView, Localization.getLocalizedValue(getActivity(), "attendee_action_add_to_contacts"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The phone number is passed with no default, while email and address fall
                    // back to "" when absent.
                    IntentUtils.addContact(getActivity(),
                        attendee.getString("firstname") + " " + attendee.getString("name"),
                        attendee.getString("phonenr"),
                        attendee.getString("email", ""),
                        attendee.getString("address", "")
                    );
                    AnalyticsTracker.instance.trackAction("addcontact", "attendees", attendeeId);
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_contact, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        if (attendee.has("address")) {
            ViewStyler.addButton(rootView, attendee.getString("address"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.openMap(getActivity(), attendee.getString("address"));
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_navigate_white, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        // Counts launchers of type 95 for this attendee's event. The button's title and event come
        // from the first launcher of that type for the same event.
        if (!isOwnProfile() && DatabaseHelper.countRows("launchers", "eventid == '"+attendee.getString("eventid")+"' AND moduletypeid", "95") > 0 ) {            // meeting requests
            // The count check above guarantees this query finds a row; its title labels the button
            // and its event id goes into the form intent.
            final DataRow launcher = DatabaseHelper.queryFirst("launchers", "eventid=? AND moduletypeid=?", new String[]{attendee.getString("eventid"), "95"});
            ViewStyler.addButton(rootView, launcher.getString("title"), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("eventid", launcher.getString("eventid"));
                    i.putExtra("attendeeid", attendee.getString("id"));
                    // The form title is looked up by module type "95" and the launcher's event, so
                    // it can differ from the button label taken from the first row.
                    FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.MEETING_REQUEST, LauncherHelper.getLauncherTitleByModuleId("95", launcher.getString("eventid")));
                    AnalyticsTracker.instance.trackAction("meetingrequest", "attendees", attendeeId);
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_meeting_request, ThemeColors.getColor("actionImageOverlayColor")));
        }

        // Needs someone else's profile, a module type "64" launcher for the event and
        // allowmessaging equal to "1"; a missing allowmessaging counts as "0", so the button is
        // hidden.
        boolean showSendMessage = !isOwnProfile() && DatabaseHelper.countRows("launchers", "eventid == '"+attendee.getString("eventid")+"' AND moduletypeid", "64") > 0
                && attendee.getString("allowmessaging", "0").equals("1");
        if (showSendMessage) {
            final String chatLabel = Localization.getLocalizedValue(getActivity(), "attendee_action_send_message");
            ViewStyler.addButton(rootView, chatLabel, new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a login the click starts the login screen for a result, with request
                    // code 0 and the homebutton and restart flags. The chat form opens only on a
                    // later click once the user is logged in.
                    if (!LoginChecker.isLoggedIn(getActivity())) {
                        Intent loginIntent = Login.createIntent(getActivity());
                        loginIntent.putExtra("homebutton", true);
                        loginIntent.putExtra("restart", true);
                        getActivity().startActivityForResult(loginIntent, 0);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("attendeeid", attendee.getString("id"));
                        FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.CHAT, chatLabel);
                        AnalyticsTracker.instance.trackAction("sendmessage", "attendees", attendeeId);
                    }
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_chat, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        // A second message path: it needs a registrantid, a module type "101" launcher for the
        // event, and a messagingsettings row for the event with enablechat '1'. When both sets of
        // conditions hold, two message buttons are shown.
        boolean showSendMessagePubNub = !isOwnProfile() && attendee.has("registrantid") && DatabaseHelper.countRows("launchers", "eventid == '"+attendee.getString("eventid")+"' AND moduletypeid", "101") > 0
            && DatabaseHelper.countRows("messagingsettings", "enablechat = '1' AND eventid", attendee.getString("eventid")) > 0 ;
        if (showSendMessagePubNub) {
            String chatLabel = Localization.getLocalizedValue(getActivity(), "attendee_action_send_message");
            ViewStyler.addButton(rootView, chatLabel, new View.OnClickListener() {
                public void onClick(View v) {
                    if (!LoginChecker.isLoggedIn(getActivity())) {
                        Intent loginIntent = Login.createIntent(getActivity());
                        loginIntent.putExtra("homebutton", true);
                        loginIntent.putExtra("restart", true);
                        getActivity().startActivityForResult(loginIntent, 0);
                    } else {
                        // The chat is started with the registrant id rather than the attendee id,
                        // and receives the loadingDialog inherited from the base class.
                        PubNubChannels.startChat(getActivity(), attendee.getString("registrantid"), loadingDialog, AttendeeDetailFragment.this);
                    }
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_chat, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        // The confbag toggle is built only when the event has an attendee launcher; it loads
        // against the launcherId resolved earlier.
        if (LauncherHelper.hasLauncherForEvent(LauncherHelper.attendees, attendee.getString("eventid"))) {
            attendeeHelper = new ConfbagToggle(this, rootView, ConfbagToggle.ItemType.attendee, attendee.getString("id"), attendee.getString("eventid"), null);
            attendeeHelper.load(launcherId);
        }

        // The personal program button and the favorite button are added unconditionally.
        new PersonalProgramManager(getActivity(), rootView, PersonalProgramManager.ProgramItemType.attendee, attendeeId, attendee.getString("eventid"))
                .showButton();
        new FavoriteButtonController(this, attendee, LauncherHelper.attendees).attachButton(rootView);

        if (LauncherHelper.isNotesEnabled(LauncherHelper.attendees)) {
            // The button title comes from the notes launcher of the attendee's event. The notes
            // form gets its title from the surname, or "" when there is none.
            String notesTitle = LauncherHelper.getLauncherTitle(LauncherHelper.notes, attendee.getString("eventid"));
            ViewStyler.addButton(rootView, notesTitle, new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("type", "attendees");
                    i.putExtra("typeid", attendeeId);
                    i.putExtra("eventid", attendee.getString("eventid"));
                    FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.NOTES, attendee.getString("name", ""));
                    AnalyticsTracker.instance.trackAction("notes", "attendees", attendeeId);
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_notes_agenda, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        // Unlike the other launcher checks, this one counts type "78" launchers across all events,
        // not just the attendee's event. It also needs a logged-in user and allowmessaging "1",
        // but does not check for the user's own profile.
        boolean showMeetingRequest = DatabaseHelper.countRows("launchers", "moduletypeid", "78") > 0
                && LoginChecker.isLoggedIn(getActivity()) && attendee.getString("allowmessaging", "0").equals("1");
        if (showMeetingRequest) {
            final DataRow launcher = DatabaseHelper.queryFirst("launchers", "moduletypeid", "78");
            // "Messages" is the label when the launcher row has no title.
            final String meetingTitle = launcher.getString("title", "Messages");
            ViewStyler.addButton(rootView, meetingTitle, new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("attendeeid", attendee.getString("id"));
                    FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.MESSAGES, meetingTitle);
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_meet_request, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        // Adds one button per confbag row tied to this attendee, labelled with the file name taken
        // from the row's document link.
        for (final DataRow r : DatabaseHelper.queryAll("confbag", "itemtable == 'attendees' AND tableid", attendeeId)) {
            String fileName = IntentUtils.fileName(r.getString("documentlink"));
            ViewStyler.addButton(rootView, fileName, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If either storage permission is missing, the link is queued in the inherited
                    // pendingPermissions list under request code 80 and both permissions are
                    // requested together. Otherwise the document opens directly.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        pendingPermissions.add(new PendingPermission(80, r.getString("documentlink")));
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                80);
                    } else {
                        IntentUtils.openDocument(getActivity(), r.getString("documentlink"));
                    }
                }
            }, ViewStyler.iconDrawable(getActivity(), R.drawable.icon_attachment, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
        }

        // Module actions and the action bar are set up after every button has been added to
        // rootView.
        ViewStyler.addModuleActions(this, "attendees", attendeeId, rootView);
        // Sets up the action bar with the id read from the row; for a loaded row this matches
        // attendeeId.
        ActionBarHelper.setup(this, rootView, "attendees", attendee.getString("id"));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu would never be called, and the share item would
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both are read again from the arguments only; saved state is not consulted here.
        attendeeId = getArguments().getString("id");
        attendee = DatabaseHelper.queryFirst("attendees", "id", attendeeId);
        // The share item is added only when social sharing is enabled for "14" and the attendee's
        // event. It is shown in the bar if there is room, tinted with the navigation color.
        if (LauncherHelper.isSocialShareEnabled("14", attendee.getString("eventid"))) {
            MenuItem mi = menu.add(0, shareMenuId, 0, Localization.getLocalizedValue(getActivity(), "attendee_action_share"));
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mi.setIcon(ViewStyler.iconDrawable(getActivity(), R.drawable.icon_share, ThemeColors.getColor("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume logs a page view, and the confbag toggle, if one exists, refreshes so that
        // changes made on other screens show up.
        AnalyticsTracker.instance.trackPage("attendees", attendeeId);
        if (attendeeHelper != null) {
            attendeeHelper.refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case detailMenuId:
                Intent i = new Intent();
                i.putExtra("type", "attendees");
                i.putExtra("typeid", attendee.getString("id"));
                i.putExtra("eventid", attendee.getString("eventid"));
                FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.ATTENDEE_PROFILE, "");
                break;
            case shareMenuId:
                share();
                break;
        }
        // The superclass is called and its result returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    public void share() {
        String shareText = attendee.getString("firstname") + " " + attendee.getString("name");
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(getActivity()));
        share.putExtra(Intent.EXTRA_TEXT, shareText);

        // ShareUtils receives the "firstname name" text and the localized share title; the action
        // is then logged as "share".
        ShareUtils.shareText(getActivity(), shareText, null, Localization.getLocalizedValue(getActivity(), "attendee_action_share"));
        AnalyticsTracker.instance.trackAction("share", "attendees", attendeeId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 415 result with no data is passed on to the host activity, which then finishes. With
        // launcherId "12" and attendeeId "7" the link is "/launcherId:12/detailId:7".
        if(resultCode == 415 && data == null){
            data = new Intent();
            data.putExtra("eventid", attendee.getString("eventid"));
            data.putExtra("linktomodule", "/launcherId:"+launcherId+"/detailId:"+attendeeId);
            getActivity().setResult(415, data);
            getActivity().finish();
        }
        // When the 415 case applied, the superclass receives the intent built above rather than
        // null.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
