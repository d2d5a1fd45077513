/*
 * Shows the leads stored on the device for an event as a searchable list, and lets the user open a
 * lead's detail screen, start the scanner, email the leads and sync unsynced leads. loadLeads
 * builds the rows from a SQL query of leads joined to registrant data. Outside scanner mode it
 * shows only the current user's leads; in scanner mode it shows every user's leads with a "scanned
 * by" line, optionally grouped under one header per scanner. onResume rebuilds the list and the
 * sync item's visibility. The sync and email flows share one progress dialog, which
 * onActivityCreated creates and the LeadScanner callbacks dismiss.
 */
package com.melvovio.app.modules.leadtracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.favorites.EmailConfirmDialog;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.leads.scan.LeadScanner;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.SearchMenu;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class LeadTrackingFragment extends BaseListFragment {

    /**
     * Request code that onActivityResult ignores; the login activity below is started with request
     * code 0.
     */
    private final int REQUEST_CODE_AUTH = 650;
    /**
     * Item ids passed to menu.add and matched in onOptionsItemSelected; the two must stay
     * distinct.
     */
    private final int MENU_ID_SYNC = 649;
    private final int MENU_ID_SORT = 648;

    private String eventId;
    private ListItem.ListItemAdapter adapter;
    /**
     * When true, the list covers every user's leads and a sort toggle is added to the menu; when
     * false, only the logged-in user's leads are listed.
     */
    private boolean scannerMode;
    /**
     * Starts true (newest first across all scanners); the sort menu item flips it to group rows by
     * scanner.
     */
    private boolean sortByTime = true;
    /**
     * Created once in onActivityCreated and shown before a sync or email request; the callbacks
     * dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the sync-now item, not the sort item; updateMenuState toggles its visibility and is a
     * no-op until the menu exists.
     */
    private MenuItem sortMenuItem;

    /**
     * Sets the fields directly rather than through arguments, so onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    public static LeadTrackingFragment newInstance(
            String eventId, boolean scannerMode) {
        LeadTrackingFragment fragment = new LeadTrackingFragment();
        fragment.eventId = eventId;
        fragment.scannerMode = scannerMode;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inflated view when the fragment's view is rebuilt, and flags the reuse so
        // onActivityCreated skips its one-time setup.
        ModuleLoader.attach(this, ModuleLoader.createArgs("91", "list", null));

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lead_tracking, container, false);
        } else {
            viewRecreated = true;
            // A View can have only one parent, so the kept rootView is detached from its old
            // container before it is returned for reattachment.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }

        Localization.applyTextById(rootView, R.id.no_items, "leadtracking_label_no_items");

        return rootView;
    }

    /**
     * Uses "firstname name" only when both fields have values, otherwise falls back to the
     * username alone.
     */
    private String getDisplayName(DataRow r) {
        return (r.hasValue("firstname") && r.hasValue("name")) ? r.getString("firstname") + " " + r.getString("name") : r.getString("username");
    }

    void loadLeads() {
        final Context context = this.getContext();
        String userId = LoginChecker.getUserId(getContext());
        // Escape quotes so the user id cannot break out of the SQL literal
        String safeUserId = userId == null ? null : userId.replace("'", "''");
        // Three queries: scanner mode sorted by time takes all non-deleted leads newest first;
        // scanner mode grouped sorts by the scanner's name fields and userid, then newest first;
        // otherwise only rows whose userid is the logged-in user.
        List<DataRow> leads = scannerMode
                ? sortByTime
                ? DatabaseHelper.queryRaw("SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted == '0' ORDER BY DATETIME(timestampcreated) DESC")
                : DatabaseHelper.queryRaw("SELECT leads.*, registrant.*, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id LEFT JOIN scanner ON leads.userid = scanner.id WHERE leads.deleted == '0' ORDER BY scanner.firstname, scanner.name, scanner.username, leads.userid, DATETIME(timestampcreated) DESC")
                : DatabaseHelper.queryRaw("SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted = '0' AND leads.userid = '" + safeUserId + "' ORDER BY DATETIME(timestampcreated) DESC");
        List<ListItem> items = new ArrayList<>();
        // Stored timestamps are read as GMT in "yyyy-MM-dd HH:mm:ss" form before TimeFormatter
        // renders them for display.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Tracks the previous row's userid so a header is inserted only when the userid changes,
        // which relies on the grouped query's ORDER BY. Rows with userids A, A, B give header A,
        // lead, lead, header B, lead.
        String lastUserId = "";
        for (DataRow r : leads) {
            // Looks up the scanning user by the lead's userid to build the search text and the
            // "scanned by" label.
            DataRow scanner = DatabaseHelper.queryFirst("scanner", "userid", r.getStringOr("userid", ""));
            String searchText = r.getString("scannedcode") + " " + scanner.getString("username") + " " + scanner.getString("firstname") + " " + scanner.getString("name");
            // Headers appear only in scanner mode when sorting by scanner; the header reuses the
            // lead's guid and the scanner's image.
            if (scannerMode && !sortByTime && !r.getStringOr("userid", "").equals(lastUserId)) {
                String scannerUsername = getDisplayName(scanner);
                ListItem header = new ListItem(r.getString("guid"), scannerUsername, "", null, null, scanner.getString("imageurl"));
                header.markAsHeader();
                items.add(header);
                lastUserId = r.getStringOr("userid", "");
            }
            String timestampCreated = "";
            // On a parse failure the row is still added, just with an empty time.
            try {
                timestampCreated = TimeFormatter.format(
                        format.parse(r.getString("timestampcreated")).getTime(), getActivity());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A firstname value means the registrant join matched, so the row shows the
            // registrant's name, function and company and adds them to the search text.
            if(r.hasValue("firstname")){
                searchText +=
                    " " + r.getString("firstname") +
                    " " + r.getString("name") +
                    " " + r.getString("company") +
                    " " + r.getString("function");
                if (scannerMode) {
                    String scannedfromusername = getDisplayName(scanner);
                    // In scanner mode the company, if any, sits above the "scanned by" line,
                    // separated by an HTML line break.
                    String details = r.hasValue("company")
                            ? r.getString("company") + "<br>" + TextHelper.scannedByText(context, scannedfromusername)
                            : TextHelper.scannedByText(context, scannedfromusername);
                    items.add(new ListItem(r.getString("guid"), r.getString("firstname") + " " + r.getString("name"), r.getString("function"), details, timestampCreated, r.getStringOr("imageurl", "")).setSearchText(searchText));
                } else{
                    items.add(new ListItem(r.getString("guid"), r.getString("firstname") + " " + r.getString("name"), r.getString("function"), r.getString("company"), timestampCreated, r.getStringOr("imageurl", "")).setSearchText(searchText));
                }
            }
            else{
                // Leads with neither a matched registrant nor a scanned code have nothing to show
                // and are left out.
                if ( r.getString("scannedcode") == null || r.getString("scannedcode").equals("")) {
                    continue;
                }
                String companyName = null;
                String jobTitle = null;
                String scanned = r.getString("scannedcode");
                // A non-empty extra field replaces the raw scanned code as the text to display and
                // parse.
                if (r.hasValue("extra")) {
                    scanned = r.getString("extra");
                }
                if (scanned.toLowerCase().startsWith("mailto:")) {
                    scanned = scanned.toLowerCase().replace("mailto:", "");
                }
                // The vCard check is case-sensitive. Only the first card is read: its formatted
                // name becomes the title, the first organization value the company, and the first
                // title the job title.
                if (scanned.startsWith("BEGIN:VCARD")) {
                    VCard vcard = Ezvcard.parse(scanned).first();
                    Organization org = vcard.getOrganization();
                    companyName = org != null ? (org.getValues().size() > 0 ? org.getValues().get(0) : null) : null;
                    FormattedName fn = vcard.getFormattedName();
                    if (fn != null) scanned = fn.getValue();
                    if (vcard.getTitles().size() > 0) {
                        jobTitle = vcard.getTitles().get(0).getValue();
                    }
                } else {
                    companyName = null;
                }
                if (scannerMode) {
                    String scannedfromusername = getDisplayName(scanner);
                    // A real job title gets the "scanned by" line appended after a line break; an
                    // empty title or the literal text "null" is replaced by that line alone.
                    if (jobTitle != null && !jobTitle.isEmpty() && !jobTitle.equals("null")) {
                        jobTitle += "<br>" + TextHelper.scannedByText(context, scannedfromusername);
                    }
                    if (jobTitle == null || jobTitle.isEmpty() || jobTitle.equals("null")) {
                        jobTitle = TextHelper.scannedByText(context, scannedfromusername);
                    }
                    // Scanned-code rows carry an empty image URL, unlike registrant rows.
                    items.add(new ListItem(r.getString("guid"), scanned, companyName, jobTitle, timestampCreated, "").setSearchText(searchText));
                } else {
                    items.add(new ListItem(r.getString("guid"), scanned, companyName, jobTitle, timestampCreated, "").setSearchText(searchText));
                }
            }
        }
        // loadLeads can run when the fragment has no context, such as after a sort tap once it is
        // detached; then the adapter and labels are left untouched.
        Context con = getContext();
        if (con != null) {
            adapter = new ListItem.ListItemAdapter(getActivity(), items, R.drawable.icon_file);
            adapter.setLayout(R.layout.cell_tcobject_with_right_text);
            setListAdapter(adapter);
            // The no_content view shows only when the adapter has no rows, which includes the case
            // where every lead was skipped.
            getView().findViewById(R.id.no_content).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            ViewStyler.setText(R.id.leadtracking_label_explain_scan_code,
                    (Localization.getLocalizedValue(con, "leadtracking_label_explain_scan_code")),
                    rootView
            );
            ViewStyler.setText(R.id.leadtracking_label_explain_email_leads,
                    (Localization.getLocalizedValue(con, "leadtracking_label_explain_email_leads")),
                    rootView
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so leads synced, edited or scanned on other screens appear when
        // the user returns.
        updateMenuState();
        loadLeads();
    }

    private void updateMenuState() {
        if (sortMenuItem == null) return;
        // The sync item is shown only while at least one lead has synced equal to "0".
        sortMenuItem.setVisible(DatabaseHelper.countRows("leads", "synced", "0") != 0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        // Only exact ListItem instances are handled, and headers are not clickable.
        if (item.getClass() == ListItem.class) {
            ListItem listItem = (ListItem) item;
            if (listItem.isHeader()) return;
            // The detail screen is chosen from the stored lead row, not the list item, so it reads
            // scannedcode even where the list showed the extra field.
            DataRow selectedLead = DatabaseHelper.queryFirst("leads", "guid", listItem.getGuid());
            // Falls back to the scanned-code screens when the lead has no registrant id, the id is
            // "0", or no registrant row with that id exists.
            if (!selectedLead.hasValue("scannedregistrantid") ||
                    selectedLead.getString("scannedregistrantid").equals("0") ||
                    DatabaseHelper.countRows("registrant", "id", selectedLead.getString("scannedregistrantid")) <= 0) {
                // A vCard scan opens the attendee detail with the raw card; any other code opens
                // the lead detail with the code as its description.
                if (selectedLead.getStringOr("scannedcode", "").startsWith("BEGIN:VCARD")) {

                    String scanned = selectedLead.getString("scannedcode");
                    Intent intent = new Intent();
                    intent.putExtra("vcard", scanned);

                    FormNavigator.navigateToClassName(
                            getActivity(), intent,
                            FormNavigator.ATTENDEE_DETAIL,
                            Localization.getLocalizedValue(
                                    getActivity(), "attendee_title_detail"));
                } else  {

                    Intent intent = new Intent();
                    intent.putExtra("description", selectedLead.getString("scannedcode"));

                    FormNavigator.navigateToClassName(
                            getActivity(), intent,
                            FormNavigator.LEAD_DETAIL,
                            Localization.getLocalizedValue(
                                    getActivity(), "lead_title_detail"));
                }
            }
            else {
                // A lead with a matched registrant opens the registrant detail by id.
                Intent intent = new Intent();
                intent.putExtra("id", selectedLead.getString("scannedregistrantid"));
                FormNavigator.navigateToClassName(getActivity(), intent,
                        FormNavigator.REGISTRANT_DETAIL,
                        Localization.getLocalizedValue(getActivity(),
                                "registrant_title_detail"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the options menu is requested from the start.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Values set by newInstance take priority; the bundle only fills eventId when it is
            // still null.
            if (eventId == null) eventId = savedInstanceState.getString("eventid");
            scannerMode = savedInstanceState.getBoolean("scannermode", scannerMode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("eventid", eventId);
        outState.putBoolean("scannermode", scannerMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search menu is set up first, then the optional sort item, then the sync item, whose
        // visibility is settled straight away.
        new SearchMenu(this).setupSearchMenu(menu, inflater);
        if (scannerMode) {
            // The sort item's initial title offers switching to sort by scanner, which matches the
            // default sortByTime of true.
            MenuItem sortItem = menu.add(0, MENU_ID_SORT, 0, Localization.getLocalizedValue(getActivity(), "leadtracking_action_sort_by_scanner"));
            sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            sortItem.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_sessionfilter, ThemeColors.getColor("navigationColor")));
        }
        sortMenuItem = menu.add(0, MENU_ID_SYNC, 0, Localization.getLocalizedValue(getActivity(), "leadtracking_alert_button_sync_now"));
        updateMenuState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (MENU_ID_SYNC == id) {
            // Sync asks for confirmation first; the positive button starts LeadScanner.syncLeads
            // and shows the shared progress dialog until syncCallback dismisses it.
            new AlertDialog.Builder(getActivity())
                    .setMessage(Localization.getLocalizedValue(getContext(), "leadtracking_alert_message_not_synced"))
                    .setPositiveButton(Localization.getLocalizedValue(getContext(), "leadtracking_alert_button_sync_now"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LeadScanner.syncLeads(getActivity(), syncCallback, 64);
                            progressDialog.show();
                        }
                    })
                    .setNegativeButton(Localization.getLocalizedValue(getContext(), "general_alert_button_cancel"), null)
                    .show();
        }
        else if (item.getItemId() == MENU_ID_SORT) {
            // The title is set before the flag flips, so it always names the other order. From
            // sortByTime true, the title becomes "sort by time", the flag becomes false, and the
            // reload groups rows by scanner.
            if (sortByTime) item.setTitle(Localization.getLocalizedValue(getContext(), "leadtracking_action_sort_by_time"));
            else item.setTitle(Localization.getLocalizedValue(getContext(), "leadtracking_action_sort_by_scanner"));
            sortByTime = !sortByTime;
            loadLeads();
        }
        // Both handled ids still fall through to the superclass, and true is never returned
        // directly.
        return super.onOptionsItemSelected(item);
    }

    private void sendLeadsByEmail() {
        // With no stored address, a confirm dialog collects one and calls this method again, which
        // then reads the saved email and takes the send branch.
        String email = EmailConfirmDialog.getEmail(getActivity());
        if (email.equals("")) {
            new EmailConfirmDialog(getActivity(), new EmailConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirmed() {
                    sendLeadsByEmail();
                }
            }, "general_alert_label_need_email_leadcapture").show();
        }
        else {
            // The progress dialog stays up until sendLeadsCallback dismisses it; the send is also
            // recorded in analytics with the address.
            progressDialog.show();
            LeadScanner.sendLeadEmail(getActivity(), sendLeadsCallback, email);
            AnalyticsTracker.instance.trackActionWithExtra("sendleads", "lead", "", email);
        }
    }

    /**
     * Runs when a sync ends: it dismisses the dialog if it is showing, warns if any lead still has
     * synced equal to "0", and asks the parent to refresh its tabs.
     */
    private LeadScanner.ResultCallback syncCallback = new LeadScanner.ResultCallback() {
        @Override
        public void onResult(String data) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (DatabaseHelper.countRows("leads", "synced", "0") != 0) {
                Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "leadtracking_alert_message_not_synced"), Toast.LENGTH_SHORT).show();
            }
            ((LeadTabsFragment) getParentFragment()).resumeTabs();
        }
    };

    /**
     * Treats the response as success only when its JSON "status" field is the string "200". Any
     * other status, invalid JSON or a missing field shows the generic error alert.
     */
    private LeadScanner.ResultCallback sendLeadsCallback = new LeadScanner.ResultCallback() {
        @Override
        public void onResult(String data) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                JSONObject o = new JSONObject(data);
                if (o.getString("status").equals("200")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(Localization.getLocalizedValue(getActivity(), "leadtracking_alert_message_email_has_been_sent"));

                    builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"));

                    builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null);
                    builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"));

                builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null);
                builder.show();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the user is not logged in for the current event, the login screen opens with request
        // code 0, so onActivityResult handles its result on the non-650 branch.
        if (!LoginChecker.isLoggedIn(getContext(), CurrentEvent.getInstance().getEventId())) {
           Intent loginIntent = Login.createIntent(getActivity());
            loginIntent.putExtra("homebutton", true);
            loginIntent.putExtra("restart", true);
            loginIntent.putExtra("eventid", CurrentEvent.getInstance().getEventId());
            startActivityForResult(loginIntent, 0);
        }

        Bundle args = getArguments();
        // Arguments are only a fallback when neither newInstance nor the saved state supplied an
        // event id.
        if (eventId == null && args != null) eventId = args.getString("eventid");
        // One-time setup: when onCreateView reused rootView, the dialog, buttons and first sync
        // already exist and are not created again.
        if (!viewRecreated) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
            progressDialog.setCancelable(false);
            ViewStyler.setupButton(this, R.id.add_button, R.drawable.icon_qr, Localization.getLocalizedValue(getContext(), "general_action_scan"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanner screen gets the event id this fragment holds.
                    Intent startscanner = new Intent();
                    startscanner.putExtra("eventid", eventId);
                    FormNavigator.navigateToClassName(getActivity(), startscanner,
                            FormNavigator.SCANNER_SCREEN, "Scan");
                }
            });
            ViewStyler.setupButton(this, R.id.email_button, R.drawable.icon_email, Localization.getLocalizedValue(getContext(), "general_action_mail"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendLeadsByEmail();
                }
            });
            // The automatic sync on first display runs only for the user's own list, not in
            // scanner mode.
            if (!scannerMode) LeadScanner.syncLeads(getActivity(), syncCallback, 64);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with the 650 request code are ignored; everything else, including the login
        // result, takes this branch.
        if (requestCode != REQUEST_CODE_AUTH) {
            // For result code 415 with no data, the host activity passes the same code on with the
            // event id and a "/launcherId:" link built from the launcherid argument, then
            // finishes. A 415 result with data does nothing.
            if (resultCode == 415) {
                if (data == null) {
                    Bundle args = getArguments();
                    Activity activity = getActivity();
                    if (activity != null) {
                        Intent result = new Intent();
                        result.putExtra("eventid", eventId);
                        if (args != null)
                            result.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
                        activity.setResult(415, result);
                        activity.finish();
                    }
                }
            } else {
                // Any other result closes the host activity if the user is still not logged in, so
                // the lead list is never left open without a login.
                if (!LoginChecker.isLoggedIn(getContext(), CurrentEvent.getInstance().getEventId())) {
                    getActivity().finish();
                }
            }
        }
    }
}
