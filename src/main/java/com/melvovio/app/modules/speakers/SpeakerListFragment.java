/*
 * Shows the speakers of the current event, or of one session, from the local database as a list
 * with letter headers, and sends taps to a rating and review flow, a Q&A screen or a speaker
 * detail screen. onActivityCreated reads the fragment arguments, the question settings and the
 * user's role into fields, then calls loadSpeakers, which picks one of several SQL queries from
 * those fields. The options menu adds a category filter and a sort toggle, and both run
 * loadSpeakers again with the new filter or order. The root view is cached across view recreation,
 * so the list is only reloaded when a fresh view is inflated.
 */
package com.melvovio.app.modules.speakers;

import android.content.Context;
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
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.rating.RatingReviewManager;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LetterFolder;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.SearchMenu;

import java.util.ArrayList;
import java.util.List;

public class SpeakerListFragment extends BaseListFragment
{
	/**
	 * When true, the list keeps only speakers with allowQandA = '1', no letter headers are
	 * inserted, and taps go to the Q&A screens.
	 */
	private boolean comingFromAskAQuestion = false;
	/**
	 * Sets the ORDER BY column order, which name gives the header letter and which cell layout is
	 * used. Menu item 1 toggles it.
	 */
	private boolean sortByLastName = true;
	/**
	 * Display mode handed to the list adapter on every load.
	 */
	private final int viewMode = 1;
	private MenuItem sortMenuItem;
	/**
	 * Cleared in onActivityCreated when a manual order exists or no speaker has a first name.
	 * onCreateOptionsMenu reads it to decide whether to add the sort item.
	 */
	private boolean showSortOption = true;
	private SearchMenu optionsMenuHelper;
	/**
	 * Starts as the attendee role and is replaced by the first comma-separated role of the current
	 * registrant.
	 */
	private String sessionId, eventId, moduleTypeId, registrantRoles = StringKeys.AskQuestionStrings.attendeeRole;
    /**
     * Question settings row of the event. Its displayquestions value picks the Q&A destination for
     * attendees.
     */
    private DataRow questionSettings;
	/**
	 * Kept across onCreateView calls so the same list view is reused. initialize and onDestroyView
	 * clear it.
	 */
	View rootView;
	/**
	 * Set when a cached view was reattached, so onActivityCreated skips reloading the speakers.
	 */
	boolean viewRecreated;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the two ids are saved. The sort order and the category filter fall back to their
		// defaults after a restore.
		outState.putString("sessionid", sessionId);
		outState.putString("eventid", eventId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A View can have only one parent, so a cached view is first detached from its old
		// container before it is returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewRecreated = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The saved ids are read only while eventId is still unset, which is the case for a newly
		// created instance.
		if (savedInstanceState != null && eventId == null) {
			sessionId = savedInstanceState.getString("sessionid");
			eventId = savedInstanceState.getString("eventid");
		}

		// Both counts use the CurrentEvent id rather than the eventid argument. The sort item is
		// hidden if any speaker has a nonzero order_value or if every speaker lacks a first name.
		// For example, with 10 speakers and 10 empty first names it is hidden.
		List<DataRow> hasOrder = DatabaseHelper.queryRaw("SELECT count(id) AS c FROM speakers WHERE order_value != '0' AND eventid = '" + CurrentEvent.getInstance().getEventId() + "'");
		List<DataRow> noFirstName = DatabaseHelper.queryRaw("SELECT count(id) AS c FROM speakers WHERE (firstname IS NULL OR firstname = '') AND eventid = '" + CurrentEvent.getInstance().getEventId() + "'");
		int speakerCount = DatabaseHelper.countRows("speakers", "eventid", CurrentEvent.getInstance().getEventId());
		int speakersWithoutFirstName = Integer.parseInt(noFirstName.get(0).getString("c"));

		if (Integer.parseInt(hasOrder.get(0).getString("c")) > 0 || speakerCount == speakersWithoutFirstName)
		{
			showSortOption = false;
		}

		// "106" in moduletypeid switches the list and the click handling to rating and review
		// mode.
		Bundle args = getArguments();
		sessionId = args.getString("sessionid");
		eventId = args.getString("eventid");
		moduleTypeId = args.getString("moduletypeid", "");
		comingFromAskAQuestion = args.getBoolean("coming_from_askAQuestion");

        questionSettings = DatabaseHelper.queryFirst("questionsettings","eventid", eventId);
        DataRow currentUser = LoginChecker.getCurrentUser(getActivity());
        DataRow registrant = DatabaseHelper.queryFirst("registrant", "id", currentUser.getString("id"));
        // Only the first role counts. For example, "speaker,attendee" becomes "speaker", which
        // later sends every tap to the Q&A detail screen.
        registrantRoles = registrant.getString("reg_roles");

        if( registrantRoles == null ) {
            registrantRoles = StringKeys.AskQuestionStrings.attendeeRole;
        } else {
            String[] splittedRoles = registrantRoles.split(",");
            if(splittedRoles != null) registrantRoles = splittedRoles[0];
        }

		ModuleLoader.loadModule(this, ModuleLoader.getModuleInfo("40", "list", null));

		// A reattached view still holds its adapter, so the query is skipped. initialize() resets
		// the flag to force a rebuild.
		if (!viewRecreated) reloadSpeakers();
	}

	/**
	 * Drops the cached view, so the next onCreateView builds the list again.
	 */
	public void initialize()
	{
		rootView = null;
		viewRecreated = false;
	}

	/**
	 * Department 1 means no category filter.
	 */
	public void reloadSpeakers()
	{
		loadSpeakers(1);
	}

	/**
	 * Builds the WHERE filter and ORDER BY tail, runs the query that matches rating mode, session
	 * scope and the Q&A flag, turns the rows into ListItems with String headers between them, and
	 * installs a new adapter.
	 */
	public void loadSpeakers(int dept)
	{
		// 1 selects all speakers, any other value is a speaker category group id
		String deptQuery;
		if (dept == 1)
		{
			// LIKE '%' matches every non-null id, so the unfiltered case keeps the same query
			// shape as the category case.
			deptQuery = "speakers.id LIKE '%'";
		}
		else
		{
			// dept is a category group id taken from the options menu, and the filter keeps
			// speakers linked to that group in groupitems.
			deptQuery = "speakers.id IN (SELECT itemid FROM groupitems WHERE itemtable == 'speaker' AND groupid == '" + dept + "')";
		}
		String imgQuery = sessionId != null ? "SELECT count(*) AS num FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '" + sessionId + "' WHERE speakers.imageurl IS NOT NULL AND speakers.imageurl != '' AND " + deptQuery : "SELECT count(*) AS num FROM speakers WHERE eventid == '" + eventId + "' AND imageurl IS NOT NULL AND imageurl != '' AND " + deptQuery;
		List<DataRow> imgResult = DatabaseHelper.queryRaw(imgQuery);
		if (imgResult.size() > 0 && !imgResult.get(0).getString("num").equals("0"))
		{
		}
		String order;
		// The last name is stored in the "name" column.
		if (sortByLastName)
		{
			order = " speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE ";
		}
		else
		{
			order = " speakers.firstname COLLATE NOCASE, speakers.name COLLATE NOCASE ";
		}
		String query;
		// In rating mode only speakers that allow rating or review are listed.
		if ("106".equals(moduleTypeId))
		{
			// Session queries join speaker_session instead of filtering by eventid. In all
			// variants, GROUP BY speakers.id folds the joined tag rows into one space-separated
			// tag string, and order_value +0 DESC sorts numerically before the name order, so "10"
			// comes before "9".
			if (sessionId != null)
				query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE %2$s AND (allowspeakerrating == 1 OR allowspeakerreview == 1 ) GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, ", sessionId, deptQuery) + order;
			else
				query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.eventid == '%1$s' AND %2$s AND (allowspeakerrating == 1 OR allowspeakerreview == 1 ) GROUP BY speakers.id ORDER BY order_value +0 DESC, ", eventId, deptQuery) + order;
		}
		else
		{
			if (sessionId != null)
			{
				// The Q&A variants differ only by the allowQandA = '1' condition.
				if (comingFromAskAQuestion)
					query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.allowQandA == '1' AND %2$s GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, ", sessionId, deptQuery) + order;
				else
					query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE %2$s GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, ", sessionId, deptQuery) + order;
			}
			else
			{	if (comingFromAskAQuestion) {
                    query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.allowQandA == '1' AND speakers.eventid == '%1$s' AND %2$s GROUP BY speakers.id ORDER BY order_value +0 DESC, ", eventId, deptQuery) + order;
                } else {
                    query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.eventid == '%1$s' AND %2$s GROUP BY speakers.id ORDER BY order_value +0 DESC, ", eventId, deptQuery) + order;
                }
            }
		}

		List<DataRow> table = DatabaseHelper.queryRaw(query);

		List<Object> listitems = new ArrayList<>();

		// Starting empty means the first row always gets a header when headers are in use.
		String lastLetter = "";

		boolean useLetterHeaders = !comingFromAskAQuestion;

		for (DataRow row : table)
		{
			// A speaker whose sort name is blank is grouped under a single space.
			String letter = " ";

			if (sortByLastName)
			{
				String lName = row.getString("name");

				if (!TextHelper.isBlank(lName))
					letter = lName.substring(0, 1).toUpperCase();
			}
			else
			{
				String fName = row.getString("firstname");

				if (!TextHelper.isBlank(fName))
					letter = fName.substring(0, 1).toUpperCase();
			}

			// Letters are compared after LetterFolder, so letters that fold to the same value
			// share one header.
			letter = LetterFolder.foldLetter(letter);

			// A header is added whenever the letter changes between consecutive rows. Headers are
			// plain Strings in the same list as the ListItems, which is why onListItemClick checks
			// the item type.
			if (useLetterHeaders && !lastLetter.equals(letter))
			{
				listitems.add(letter);
				lastLetter = letter;
			}

			ListItem li = new ListItem(row.getString("id"), row.getString("firstname"), row.getString("name"), row.getString("company"), row.getString("imageurl"));
			// Copies the three name and company columns from the row into the item.
			li.setFields(row, "firstname", "name", "company");

			listitems.add(li);
		}
		ViewStyler.getTintedDrawable(getActivity(), R.drawable.l_def_exhibitors, ThemeColors.getColor("placeholderOverlayColor"));
		ListItem.ListItemAdapter adapter = new ListItem.ListItemAdapter(getActivity(), listitems, viewMode);
		adapter.setImageSize(100);

		// The layout bolds the name that the list is sorted by.
		if (sortByLastName)
		{
			adapter.setLayoutRes(R.layout.cell_tcobject_person_lastname_bold);
		}
		else
		{
			adapter.setLayoutRes(R.layout.cell_tcobject_person_firstname_bold);
		}

		setListAdapter(adapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The page is tracked on each resume, with a null launcher id when the argument is
		// missing.
		AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public void onListItemClick(ListView arg0, View arg1, int arg2, long arg3)
	{
		super.onListItemClick(arg0, arg1, arg2, arg3);
		// Taps on letter headers, which are Strings, are ignored.
		if (arg0.getAdapter().getItem(arg2) instanceof ListItem)
		{
			ListItem listItem = (ListItem) arg0.getAdapter().getItem(arg2);

			if ("106".equals(moduleTypeId))
			{
                // Rating mode: each toggle below needs both the speaker's own flag and the
                // event-wide setting, with "1" meaning on.
                DataRow ratingsReviewSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().getEventId());
                String anonymous = ratingsReviewSettings.getStringOrDefault("anonymous", "0");

                // When anonymous is "0", a logged-out user is sent to Login and the tap ends
                // there.
                if(anonymous.equals("0") && !LoginChecker.isLoggedIn(getActivity().getApplicationContext())) {
                    Intent intent = new Intent(getActivity(), Login.class);
                    intent.putExtra("homebutton", true);
                    intent.putExtra("restart", true);
                    getActivity().startActivityForResult(intent, 0);
                    return;
                }

                DataRow speaker = DatabaseHelper.queryFirst("speakers", "id", listItem.getId());
                boolean allowSpeakerRatings = speaker.getStringOrDefault("allowspeakerrating", "0").equals("1");
                boolean allowSpeakerReviews = speaker.getStringOrDefault("allowspeakerreview", "0").equals("1");

                String id = listItem.getId();
                String title = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
                String imageUrl = speaker.getString("imageurl");
                String company = speaker.getString("company");
                String function = speaker.getString("function");

                String showRatings = ratingsReviewSettings.getStringOrDefault("showratings", "0");
                String allowRatings = ratingsReviewSettings.getStringOrDefault("allowspeakerratings", "0");
                String allowReviews = ratingsReviewSettings.getStringOrDefault("allowspeakerreviews", "0");
                String showReviews = ratingsReviewSettings.getStringOrDefault("showreviews", "0");
                boolean showRatingsAndReviewsResultButton = showReviews.equals("1") || showRatings.equals("1");

                String deviceId = DeviceUtils.getDeviceId(getActivity().getApplicationContext());
                // First looks for a rating from this device. If none is found, it looks for any
                // rating of the speaker that has a real ownrating or is still pending. Empty,
                // "0.0" and "0" do not count as ratings.
                DataRow ownRating = DatabaseHelper.queryFirst("ratings", "ratingid=? AND deviceid=?", new String[]{id, deviceId});

                if(ownRating == null || !ownRating.hasValue("ratingid")) {
                    ownRating = DatabaseHelper.queryFirst("ratings", "ratingid=? AND ((ownrating IS NOT NULL AND ownrating !=? AND ownrating !=? AND ownrating !=? ) OR ratingstatus =?)", new String[]{id, "", "0.0", "0", "pending"});
                }

                // With no rating, reviews are checked by registrant id when logged in, otherwise
                // by device id.
                if (ownRating == null || !ownRating.hasValue("ratingid")) {
                    String getRegistrantID = LoginChecker.getRegistrantId(getActivity());
                    DataRow registrantRating;
                    if (TextHelper.isBlank(getRegistrantID)) {
                        registrantRating = DatabaseHelper.queryFirst("reviews", "reviewid=? AND deviceid=?", new String[]{id, deviceId});
                    } else {
                        registrantRating = DatabaseHelper.queryFirst("reviews", "reviewid=? AND registrantid=?", new String[]{id, getRegistrantID});
                    }

                    if(registrantRating == null || !registrantRating.hasValue("reviewid")) {
                        String speakermoderation = ratingsReviewSettings.getStringOrDefault("speakermoderation", "0");
                        String launcherTitle = LauncherHelper.getLauncherTitleByModuleId("106", CurrentEvent.getInstance().getEventId());

                        // The form opens only if at least one of rating or review is allowed by
                        // both the speaker and the event. Anonymous review also needs reviews to
                        // be allowed. If neither is allowed, results are shown only when
                        // showratings or showreviews is on.
                        if ((allowSpeakerRatings && allowRatings.equals("1")) || (allowSpeakerReviews && allowReviews.equals("1"))) {
                            new RatingReviewManager().openRatingReview(getActivity(), launcherTitle, "1", id, imageUrl, title, company, function, (allowSpeakerRatings && allowRatings.equals("1")), (allowSpeakerReviews && allowReviews.equals("1")),
                                    (allowReviews.equals("1") && allowSpeakerReviews && anonymous.equals("1")), speakermoderation.equals("1"), showRatingsAndReviewsResultButton, showReviews.equals("1"), showRatings.equals("1"));
                        } else if (showRatingsAndReviewsResultButton) {
                            new RatingReviewManager().openRatingResults(getActivity(), "1", id, title, showRatings.equals("1"), showReviews.equals("1"), imageUrl, company, function, (allowSpeakerRatings && allowRatings.equals("1")), (allowSpeakerReviews && allowReviews.equals("1")));
                        }
                    } else {
                        // If a review already exists, the results are shown when enabled,
                        // otherwise a toast says the speaker was already rated.
                        if (showRatingsAndReviewsResultButton) {
                            new RatingReviewManager().openRatingResults(getActivity(), "1", id, title, showRatings.equals("1"), showReviews.equals("1"), imageUrl, company, function, (allowSpeakerRatings && allowRatings.equals("1")), (allowSpeakerReviews && allowReviews.equals("1")));
                        } else {
                            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // An existing rating follows the same results-or-toast rule.
                    if (showRatingsAndReviewsResultButton) {
                        new RatingReviewManager().openRatingResults(getActivity(), "1", id, title, showRatings.equals("1"), showReviews.equals("1"), imageUrl, company, function, (allowSpeakerRatings && allowRatings.equals("1")), (allowSpeakerReviews && allowReviews.equals("1")));
                    } else {
                        Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                    }
                }
			}
			else if (comingFromAskAQuestion)
			{
				// Without a displayquestions value, a tap in Q&A mode does nothing.
				boolean hasQuestionSettings = questionSettings != null ? questionSettings.hasValue("displayquestions") : false;
				if( hasQuestionSettings ) {

					DataRow result = DatabaseHelper.queryFirst("speakers", "id", listItem.getId());
                    String speakerName = TextHelper.joinWords(result.getString("firstname"), result.getString("name"));

                    // Attendees reach the Q&A detail screen only when displayquestions is "1" and
                    // otherwise get the plain speaker detail. Any other role always goes to the
                    // Q&A detail.
                    if(registrantRoles.equalsIgnoreCase(StringKeys.AskQuestionStrings.attendeeRole)) {
                        if(questionSettings.getString("displayquestions").equalsIgnoreCase("1")) {
                            Intent intent = new Intent();
                            intent.putExtra("speakerid", listItem.getId());
                            intent.putExtra("eventid", eventId);
                            intent.putExtra("speakername", speakerName);
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SPEAKER_QA_DETAIL, speakerName);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("speakerid", listItem.getId());
                            intent.putExtra("eventid", eventId);
                            intent.putExtra("speakername", speakerName);
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SPEAKER_DETAIL, speakerName);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("speakerid", listItem.getId());
                        intent.putExtra("eventid", eventId);
                        intent.putExtra("speakername", speakerName);
                        FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SPEAKER_QA_DETAIL, speakerName);
                    }
                }

			}
			else
			{
				// Default path: the speaker detail screen, which receives only the speaker id.
				Intent intent = new Intent();
				intent.putExtra("id", listItem.getId());
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SPEAKER_TITLE_DETAIL, Localization.getLocalizedValue(getActivity(), "speaker_title_detail"));
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Requested before super.onCreate so the options menu callbacks are delivered.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

        syncActivityFeed();
	}

    /**
     * Runs on a plain background thread with the application context. It fetches speakers for the
     * activity feed only when the user is logged in and the event has a launcher with moduletypeid
     * 103.
     */
    private void syncActivityFeed() {
        //Sync activity feed
        final Context context = getContext().getApplicationContext();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (LoginChecker.isLoggedIn(context)) {
                    // The where text is built as "eventid== '<id>' AND moduletypeid" so that
                    // countRows compares the last column with "103".
                    int count = DatabaseHelper.countRows("launchers", "eventid== '" + CurrentEvent.getInstance().getEventId() + "' AND moduletypeid", "103");
                    if (count > 0) {
                        ActivityFeedRepository repo = new ActivityFeedRepository();
                        repo.fetchSpeakers(context);
                    }
                }
            }
        });

        thread.start();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Child groups of the 'speakercategories' group. Each becomes a menu item whose id is the
		// group id and whose order is its 1-based position, so selecting it goes to the default
		// branch of onOptionsItemSelected.
		List<DataRow> categories = DatabaseHelper.queryRaw("SELECT id, name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name == 'speakercategories') ORDER BY name COLLATE NOCASE");
		if (categories.size() > 0)
		{
			int catCount = categories.size();
			for (int i = 0; i < catCount; i++)
			{
				menu.add(0, Integer.parseInt(categories.get(i).getString("id")), ((i + 1)), categories.get(i).getString("name")).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}

		if (showSortOption)
		{
			// The title names the order a tap switches to, not the current order.
			String sortTitle = sortByLastName ? Localization.getLocalizedValue(getActivity(), "attendees_sort_firstname") : Localization.getLocalizedValue(getActivity(), "attendees_sort_lastname");
			sortMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, sortTitle);
			sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			sortMenuItem.setIcon(ViewStyler.getTintedDrawable(getActivity(), R.drawable.icon_sort, ThemeColors.getColor("navigationColor")));
		}

		// The search menu is set up after the category and sort items.
		optionsMenuHelper = new SearchMenu(this);
		optionsMenuHelper.setupSearchMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				return super.onOptionsItemSelected(item);

			case R.id.search:
				return super.onOptionsItemSelected(item);

			case 1:
				// The order is toggled first so the reload and the new title both reflect it. The
				// title again names the order the next tap would switch to.
				sortByLastName = !sortByLastName;
				reloadSpeakers();

				if (sortByLastName)
					sortMenuItem.setTitle(Localization.getLocalizedValue(getActivity(), "attendees_sort_firstname"));
				else
					sortMenuItem.setTitle(Localization.getLocalizedValue(getActivity(), "attendees_sort_lastname"));

				return super.onOptionsItemSelected(item);

			default:
				// Any unmatched id is treated as a category group id and filters the list.
				loadSpeakers(item.getItemId());
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing the cached view makes the next onCreateView inflate a new one.
		rootView = null;
		optionsMenuHelper = null;
	}
}
