/*
 * Routes screen navigation by fully qualified Fragment class name. A large table of public static
 * strings and aliases names the screens. The navigate, open and navigate-with-mode entry points
 * pass a name, the caller's intent and a title to navigateWithAttendeeCheck; for the attendee
 * profile screen, it first fetches a missing attendee in a background task and stores it locally.
 * navigateByMode then either starts BaseActivity with the class name and title as extras, or
 * builds the fragment by reflection in createFragment and swaps it into the contentbox1 container.
 * goBack and reloadFragment leave or rebuild the current screen, and navigateForResult goes
 * straight to BaseActivity.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment;
import com.melvovio.app.modules.activityFeed1.LikeDetailFragment;
import com.melvovio.app.modules.activityFeed1.ProfileImageFragment;
import com.melvovio.app.modules.activityFeed1.SubscribeFragment;
import com.melvovio.app.modules.activityfeed.ActivityFeedDetailFragment;
import com.melvovio.app.modules.activityfeed.ActivityFeedTabsFragment;
import com.melvovio.app.modules.agenda.AgendaTypes;
import com.melvovio.app.modules.attendees.AttendeeListFragment;
import com.melvovio.app.modules.checkin.InterestsView;
import com.melvovio.app.modules.checkin.CheckinListFragment;
import com.melvovio.app.modules.checkin.CheckinMenuFragment;
import com.melvovio.app.modules.checkin.CheckinScanFragment;
import com.melvovio.app.modules.checkin.CheckinSearchFragment;
import com.melvovio.app.modules.checkin.SessionPagerFragment;
import com.melvovio.app.modules.form.FormFragment;
import com.melvovio.app.modules.form.FormSuccessFragment;
import com.melvovio.app.modules.launcher.AdLauncherFragment;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.leaderboard.LeaderboardInfoFragment;
import com.melvovio.app.modules.leaderboard.LeaderboardFragment;
import com.melvovio.app.modules.leaderboard.UserDetailFragment;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the screen table below is shared by the whole process. A caller that
 * reassigns one of the non-final fields changes what every later caller navigating by that field
 * opens.
 */
public class FormNavigator {

	/**
	 * Names written as string literals are only checked when createFragment loads them at run
	 * time, so a misspelled literal still compiles. In ContextBox, Tablet and ActivityChild modes,
	 * createFragment then returns null and the show method returns without committing any
	 * transaction.
	 */
	public static String attendeeProfileClassName = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";
	public static String attendeeSearchClassName = "com.melvovio.app.modules.attendees.AttendeeSearchFragment";
	/**
	 * createFragment passes these strings to ClassLoader.loadClass, which expects the binary name.
	 * getCanonicalName and getName give the same string for a top-level class. For a nested class,
	 * getCanonicalName writes a dot where loadClass needs a dollar sign, so nested screens need
	 * getName.
	 */
	public static String attendeeListClassName = AttendeeListFragment.class.getCanonicalName();
	public static String addPostClassName = "com.melvovio.app.modules.activityfeed.AddPostFragment";
	public static String activityFeedDetailClassName = ActivityFeedDetailFragment.class.getCanonicalName();
	public static String activityFeedTabsClassName  = ActivityFeedTabsFragment.class.getCanonicalName();
	public static String statusListClassName = "com.melvovio.app.modules.status.StatusListFragment";
	public static String statusDetailClassName = "com.melvovio.app.modules.status.StatusDetailFragment";
	public static String statusOptionsClassName = "com.melvovio.app.modules.status.StatusOptionsFragment";
	public static String checkinCountClassName = InterestsView.class.getCanonicalName();
	public static String checkinAttendeeDetailClassName = com.melvovio.app.modules.checkin.AttendeeDetailFragment.class.getCanonicalName();
	public static String checkinDetailClassName = "com.melvovio.app.modules.checkin.CheckinDetailFragment";
	public static String checkinScanClassName = CheckinScanFragment.class.getCanonicalName();
	public static String sessionPagerClassName = SessionPagerFragment.class.getCanonicalName();
	public static String checkinMenuClassName = CheckinMenuFragment.class.getCanonicalName();
	public static String loadEventHostClassName = "com.melvovio.app.modules.loadevent.LoadEventHostFragment";
	public static String loadEventClassName = com.melvovio.app.modules.loadevent.LoadEventFragment.class.getCanonicalName();
	public static String exhibitorDetailClassName = com.melvovio.app.modules.exhibitors.ExhibitorDetailFragment.class.getCanonicalName();
	public static String exhibitorMapClassName = "com.melvovio.app.modules.exhibitors.ExhibitorMapFragment";
	public static String exhibitorListClassName = com.melvovio.app.modules.exhibitors.ExhibitorListFragment.class.getCanonicalName();
	public static String agendaSessionsClassName = "com.melvovio.app.modules.agenda2.AgendaSessionsFragment";
	public static String agendaListClassName = "com.melvovio.app.modules.agenda2.AgendaListFragment";
	public static String customPageClassName = "com.melvovio.app.modules.custompages.CustomPageFragment";
	public static String formClassName = com.melvovio.app.modules.forms.FormFragment.class.getCanonicalName();
	public static String webClassName = com.melvovio.app.modules.forms.WebFragment.class.getCanonicalName();
	public static String itemListOtherClassName = com.melvovio.app.modules.ads.FullscreenAdFragment.class.getName();
	public static String generalDetailClassName = com.melvovio.app.modules.detaillist.GeneralDetailFragment.class.getName();
	public static String listModuleClassName = com.melvovio.app.modules.detaillist.ListModuleFragment.class.getName();
	public static String settingsMenuClassName = "com.melvovio.app.modules.settings.SettingsMenuFragment";
	public static String settingsDetailClassName = "com.melvovio.app.modules.settings.SettingsDetailFragment";
	public static String groupListClassName = com.melvovio.app.modules.grouplist.GroupListFragment.class.getName();
	public static String groupList2ClassName = com.melvovio.app.modules.grouplist.GroupListFragment2.class.getName();
	public static String groupTreeClassName = "com.melvovio.app.modules.grouplist.GroupTreeFragment";
	public static String helpClassName = com.melvovio.app.modules.help.HelpFragment.class.getName();
	public static String travelMainClassName = "com.melvovio.app.modules.travel.TravelMainFragment";
	public static String travelListClassName = "com.melvovio.app.modules.travel.TravelListFragment";
	public static String searchPickerClassName = SearchPickerFragment.class.getName();
	public static String launcherClassName = com.melvovio.app.modules.launcher.LauncherFragment2.class.getName();
	public static String leadTabsClassName = com.melvovio.app.modules.leadtracking.LeadTabsFragment.class.getName();
	public static String leadScanClassName = com.melvovio.app.modules.leadtracking.LeadScanFragment.class.getName();
	public static String leadAttendeeDetailClassName = com.melvovio.app.modules.leadtracking.AttendeeDetailFragment.class.getName();
	public static String itemListClassName = com.melvovio.app.modules.ItemListFragment.class.getName();
	public static String floorPlanClassName = com.melvovio.app.modules.floorplan.FloorPlanFragment.class.getName();
	public static String floorPlanOverlayClassName = "com.melvovio.app.modules.floorplan.FloorPlanOverlayFragment";
	public static String eventInfoClassName = "com.melvovio.app.modules.events.EventInfoFragment";
	public static String eventSettingsClassName = "com.melvovio.app.modules.events.EventSettingsFragment";
	public static String eventDetailClassName = "com.melvovio.app.modules.events.EventDetailFragment";
	public static String eventScanClassName = "com.melvovio.app.modules.events.EventScanFragment";
	public static String addParticipantsClassName = com.melvovio.app.modules.pubnub.AddParticipantsFragment.class.getName();
	public static String conversationClassName = com.melvovio.app.modules.pubnub.ConversationFragment.class.getName();
	public static String conversationEditClassName = com.melvovio.app.modules.pubnub.ConversationEditFragment.class.getName();
	public static String createGroupChatClassName = com.melvovio.app.modules.pubnub.CreateGroupChatFragment.class.getName();
	public static String conversationListClassName = com.melvovio.app.modules.pubnub.ConversationListFragment.class.getName();
	public static String newGroupChatClassName = com.melvovio.app.modules.pubnub.NewGroupChatFragment.class.getName();
	public static String inviteeListClassName = com.melvovio.app.modules.meetings.InviteeListFragment.class.getName();
	public static String socialPostClassName = "com.melvovio.app.modules.social.SocialPostFragment";
	public static String socialMenuClassName = "com.melvovio.app.modules.social.SocialMenuFragment";
	public static String newsFeedClassName = com.melvovio.app.modules.social.NewsFeedFragment.class.getName();
	public static String galleryClassName = "com.melvovio.app.modules.gallery.GalleryFragment";
	public static String galleryItemClassName = "com.melvovio.app.modules.gallery.GalleryItemFragment";
	public static String galleryListClassName = "com.melvovio.app.modules.gallery.GalleryListFragment";
	public static String pickerClassName = "com.melvovio.app.modules.picker.PickerFragment";
	public static String pickerListClassName = "com.melvovio.app.modules.picker.PickerListFragment";
	public static String pickerDetailClassName = "com.melvovio.app.modules.picker.PickerDetailFragment";
	public static String pickerSearchClassName = "com.melvovio.app.modules.picker.PickerSearchFragment";
	public static String agendaTabsClassName = com.melvovio.app.modules.agenda2.AgendaTabsFragment.class.getName();
	public static String locationPickerClassName = "com.melvovio.app.modules.locationpicker.LocationPickerFragment";
	public static String profileClassName = com.melvovio.app.modules.interests.ProfileFragment.class.getName();
	public static String interestsMenuClassName = "com.melvovio.app.modules.interests.InterestsMenuFragment";
	public static String interestsClassName = com.melvovio.app.modules.interests.InterestsFragment.class.getName();
	public static String statusClassName = com.melvovio.app.modules.interests.StatusFragment.class.getName();
	/**
	 * Built from the same FloorPlanFragment class as floorPlanClassName, so the map aliases
	 * further down (MAP, mapClass, groupMapsClass) open the same screen as the floor-plan aliases.
	 */
	public static String mapClassName = com.melvovio.app.modules.floorplan.FloorPlanFragment.class.getName();
	public static String mapDetailClassName = com.melvovio.app.modules.map.MapDetailFragment.class.getName();
	public static String attendeeDetailMainClassName = "com.melvovio.app.modules.attendeedetail.AttendeeDetailMainFragment";
	public static String barcodeScanClassName = BarcodeScanFragment.class.getName();
	public static String addParticipantsName = com.melvovio.app.modules.pubnub.AddParticipantsFragment.class.getName();
	public static String scanResultClassName = "com.melvovio.app.modules.scanresult.ScanResultFragment";
	public static String apiRequestClassName = "com.melvovio.app.modules.apirequest.ApiRequestFragment";
	public static String eventTimelineClassName = com.melvovio.app.modules.eventtimeline.EventTimelineFragment.class.getName();
	public static String eventTimelineDetailClassName = "com.melvovio.app.modules.eventtimeline.EventTimelineDetailFragment";
	public static String settingsClassName = com.melvovio.app.modules.devicesettings.SettingsFragment.class.getName();
	public static String deviceSettingsClassName = com.melvovio.app.modules.devicesettings.DeviceSettingsFragment.class.getName();
	public static String speakerDetailClassName = com.melvovio.app.modules.speakers.SpeakerDetailFragment.class.getName();
	public static String speakerListClassName = com.melvovio.app.modules.speakers.SpeakerListFragment.class.getName();
	public static String scheduleDetailClassName = "com.melvovio.app.modules.schedule.ScheduleDetailFragment";
	public static String scheduleListClassName = "com.melvovio.app.modules.schedule.ScheduleListFragment";
	public static String travelDetailsClassName = com.melvovio.app.modules.traveldetails.TravelDetailsFragment.class.getName();
	public static String mapListClassName = com.melvovio.app.modules.map.MapListFragment.class.getName();
	public static String formResultClassName = "com.melvovio.app.modules.forms.FormResultFragment";
	public static String webPageClassName = com.melvovio.app.modules.forms.WebPageFragment.class.getCanonicalName();

	public static String contactsClassName = com.melvovio.app.modules.telratix.contacts.ContactsFragment.class.getName();
	public static String contactRequestsClassName = com.melvovio.app.modules.telratix.contacts.requests.ContactRequestsFragment.class.getName();
	public static String contactProfileClassName = com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment.class.getName();
	public static String discoveredProfilesClassName = com.melvovio.app.modules.telratix.attendees2.DiscoveredProfilesFragment.class.getName();
	public static String telratixStatusClassName = com.melvovio.app.modules.telratix.status.di.StatusFragment.class.getName();
	public static String telratixInterestsClassName = com.melvovio.app.modules.telratix.interests.fragment.InterestsFragment.class.getName();
	public static String badgeSyncClassName = com.melvovio.app.modules.telratix.badge.sync.BadgeSyncFragment.class.getName();
	public static String downloadBadgeContactsClassName = com.melvovio.app.modules.telratix.contactexchange.presenter.DownloadBadgeContactsFragment.class.getName();

	/**
	 * The final fields cannot be reassigned. The other public static fields can be changed by any
	 * code, and the change affects every caller that reads them afterwards.
	 */
	public static final String leaderboardListClassName = LeaderboardFragment.class.getCanonicalName();
	public static final String userDetailClassName = UserDetailFragment.class.getCanonicalName();
	public static final String leaderboardInfoClassName = LeaderboardInfoFragment.class.getCanonicalName();

	public static final String activityFeedCommentClassName = "com.melvovio.app.modules.activityFeed1.ActivityFeedCommentFragment";
	public static final String subscribeClassName = SubscribeFragment.class.getCanonicalName();
	public static final String activityFeedClassName = ActivityFeedFragment.class.getCanonicalName();
	public static final String activityFeedTopicClassName = "com.melvovio.app.modules.activityFeed1.ActivityFeedTopicFragment";
	public static final String activityFeedPostClassName = "com.melvovio.app.modules.activityFeed1.ActivityFeedPostFragment";
	public static final String likeDetailClassName = LikeDetailFragment.class.getCanonicalName();
	public static final String activityFeedUserClassName = "com.melvovio.app.modules.activityFeed1.ActivityFeedUserFragment";
	public static final String profileImageClassName = ProfileImageFragment.class.getCanonicalName();
	public static final String activityFeedListClassName= "com.melvovio.app.modules.activityFeed1.ActivityFeedListFragment";

	public static String askQuestionClassName = com.melvovio.app.modules.askaquestion.AskQuestionFragment.class.getCanonicalName();
	public static String askQuestionListClassName = "com.melvovio.app.modules.askaquestion.AskQuestionListFragment";
	public static String askQuestionDetailClassName = "com.melvovio.app.modules.askaquestion.AskQuestionDetailFragment";
	public static String askQuestionSubmitClassName = "com.melvovio.app.modules.askaquestion.AskQuestionSubmitFragment";

	public static String pollsClassName = com.melvovio.app.modules.voting.PollsFragment.class.getCanonicalName();
	public static String pollQuestionClassName = com.melvovio.app.modules.voting.PollQuestionFragment.class.getCanonicalName();
	public static String pollAnswerClassName = com.melvovio.app.modules.voting.PollAnswerFragment.class.getCanonicalName();

	public static final String ratingSummaryClassName = "com.melvovio.app.modules.rating.RatingSummaryFragment";
	public static final String ratingReviewDetailClassName = com.melvovio.app.modules.rating.RatingReviewDetailFragment.class.getCanonicalName();

	public static String checkinSearchClassName = CheckinSearchFragment.class.getCanonicalName();
	public static String checkinListClassName = CheckinListFragment.class.getCanonicalName();

	/**
	 * This FormFragment is the one imported from the form package, not the one in the forms
	 * package behind formClassName above, so the two names lead to different screens.
	 */
	public static String formFragmentClassName = FormFragment.class.getCanonicalName();
	public static String formStatusClassName=  FormSuccessFragment.class.getCanonicalName();
	public static final String agendaFilterClassName = AgendaTypes.class.getCanonicalName();

	/**
	 * Screen names the callers navigate to, each the class name of an existing screen.
	 */
	public static String ATTENDEE_DETAIL = "com.melvovio.app.modules.attendees.AttendeeDetailFragment";
	/**
	 * Static fields are initialized once, in textual order, so each alias copies the value its
	 * source holds at that moment. Reassigning ATTENDEE_DETAIL later leaves this alias and the
	 * others copied from it unchanged. A source must also be declared above its alias, or the
	 * compiler rejects the forward reference.
	 */
	public static String ATTENDEE_DETAIL_FORM = ATTENDEE_DETAIL;
	public static String ATTENDEE_FRAGMENT = "com.melvovio.app.modules.activityFeed1.AddLocationFragment";
	public static String ATTENDEE_CLASS_NAME = ATTENDEE_DETAIL;
	/**
	 * ATTENDEE_DETAIL holds the same string as attendeeProfileClassName. navigateWithAttendeeCheck
	 * compares with equals, not by reference, so navigating to this field or any alias of
	 * ATTENDEE_DETAIL also goes through the attendee fetch.
	 */
	public static String attendeeDetailClassName = ATTENDEE_DETAIL;
	public static String attendeeClass = ATTENDEE_DETAIL;
	public static String ATTENDEE_AS_SPEAKER = "com.melvovio.app.modules.askaquestion.QuestionListFragment";
	public static String ATTENDEE_PROFILE = attendeeProfileClassName;
	public static String ATTENDEES = attendeeListClassName;
	public static String attendeesClass = attendeeListClassName;
	public static String typeFourteenTarget = attendeeListClassName;
	public static String SPEAKER_DETAIL = speakerDetailClassName;
	public static String SPEAKER_TITLE_DETAIL = speakerDetailClassName;
	public static String speakerClass = speakerDetailClassName;
	public static String SPEAKER_LIST = speakerListClassName;
	public static String typeFortyTarget = speakerDetailClassName;
	public static String SESSION_DETAIL = "com.melvovio.app.modules.eventtimeline.SessionDetailFragment";
	public static String SESSION_DETAIL_FROM_SPEAKER = SESSION_DETAIL;
	public static String sessionDetailClass = SESSION_DETAIL;
	public static String detailTarget = SESSION_DETAIL;
	public static String detailFragmentName = SESSION_DETAIL;
	public static String fragmentKey = SESSION_DETAIL;
	public static String SECTION_KEY = SESSION_DETAIL;
	public static String fragmentClass = SESSION_DETAIL;
	public static String FORWARD_TARGET = loadEventClassName;
	public static String SESSIONS = SESSION_DETAIL;
	public static String SESSION_LIST_FROM_SPEAKER = agendaFilterClassName;
	public static String AGENDA = agendaFilterClassName;
	public static String typeTenTarget = agendaFilterClassName;
	public static String sessionTarget = agendaFilterClassName;
	public static String targetActivity = agendaFilterClassName;
	public static String SESSION_CLASS_NAME = sessionPagerClassName;
	public static String EXHIBITORS = exhibitorDetailClassName;
	public static String exhibitorClass = exhibitorDetailClassName;
	public static String typeTwoTarget = exhibitorDetailClassName;
	public static String CATALOG = com.melvovio.app.modules.catalog.CatalogDetailFragment.class.getName();
	public static String catalogClass = CATALOG;
	public static String GROUP = "com.melvovio.app.modules.scavengerhunt.ScavengerHuntFragment";
	public static String groupClass = groupListClassName;
	public static String groupListTarget = groupListClassName;
	public static String CATEGORY_LIST_CLASS = groupList2ClassName;
	public static String categoriesClassName = groupList2ClassName;
	public static String TARGET_GROUPS = groupList2ClassName;
	public static String listTarget = itemListClassName;
	public static String typeTwentyOneFallbackTarget = itemListClassName;
	public static String EXHIBITOR_DETAIL = exhibitorDetailClassName;
	public static String CATALOG_DETAIL = "com.melvovio.app.modules.catalog.CatalogDetailFragment";
	public static String NOTES = "com.melvovio.app.modules.notes.NotesFragment";
	public static String NOTE_DETAIL = "com.melvovio.app.modules.notes.NoteDetailFragment";
	public static String NOTE_FORM = "com.melvovio.app.modules.notes.NoteFormFragment";
	public static String MAP = mapClassName;
	public static String mapClass = mapClassName;
	public static String groupMapsClass = mapClassName;
	public static String FLOOR_PLAN = floorPlanClassName;
	public static String FLOOR_PLAN_FRAGMENT = floorPlanClassName;
	public static String floorplanClass = floorPlanClassName;
	public static String LOCATION_PICKER_CLASS = exhibitorListClassName;
	public static String placesClass = "com.melvovio.app.modules.map.PlacesTabsFragment";
	public static String typeFiftyFourTarget = placesClass;
	public static String categoryTarget = placesClass;
	public static String PLACE_DETAIL = mapDetailClassName;
	public static String FILTER_ACTIVITY = com.melvovio.app.modules.filter.FilterFragment.class.getName();
	public static String launcherClass = launcherClassName;
	public static String LAUNCHER_TARGET = listModuleClassName;
	public static String QUERY_LAUNCHER = itemListClassName;
	public static String SETTINGS = settingsClassName;
	public static String PAGE_SETTINGS = settingsClassName;
	public static String fragmentClassName = settingsClassName;
	public static String DEVICE_SETTINGS = deviceSettingsClassName;
	public static String EXPLAIN_SCREEN = helpClassName;
	public static String PAGE_PERSONAL_INFO = "com.melvovio.app.modules.interests.EditProfileFragment";
	public static String PAGE_INTERESTS = interestsClassName;
	public static String PAGE_STATUS = statusClassName;
	public static String PAGE_TRAVEL_DETAILS = travelDetailsClassName;
	public static String PAGE_PRIVACY = webPageClassName;
	public static String PAGE_DOWNLOAD_CONTACTS = downloadBadgeContactsClassName;
	public static String PAGE_CONTACT_PROFILE = contactProfileClassName;
	public static String DEFAULT_TAG = contactProfileClassName;
	public static String PAGE_CONTACT_REQUESTS = contactRequestsClassName;
	public static String CLASS_NAME = discoveredProfilesClassName;
	public static String WEB = webClassName;
	public static String WEBSITE = webPageClassName;
	public static String WEBVIEW_CLASS = webPageClassName;
	public static String WEB_VIEW_CLASS_NAME = webPageClassName;
	public static String OTHER = webPageClassName;
	public static String WEB_FORM_TARGET = webClassName;
	public static String NATIVE_FORM_TARGET = formClassName;
	public static String FORM_ACTIVITY = addPostClassName;
	public static String SCREEN_FORM = formClassName;
	public static String confirmationClassName = formStatusClassName;
	public static String NEWS_DETAIL = "com.melvovio.app.modules.social.NewsDetailFragment";
	public static String newsDetailScreen = NEWS_DETAIL;
	public static String typeOneTarget = "com.melvovio.app.modules.social.SocialTabsFragment";
	public static String SOCIAL_DETAIL_CLASS = activityFeedDetailClassName;
	public static String FEED_CLASS = addPostClassName;
	public static String replyTarget = activityFeedDetailClassName;
	public static String PAGE_ACTIVITY_FEED = activityFeedClassName;
	public static String PAGE_SELECT_TOPICS = subscribeClassName;
	public static String T = activityFeedClassName;
	public static String NONE = "";
	public static String POST_COMPOSER = "com.melvovio.app.modules.activityFeed1.AddPostFragment";
	public static String SHARE_FRAGMENT = "com.melvovio.app.modules.activityFeed1.ShareFragment";
	public static String PICTURE_VIEWER = profileImageClassName;
	public static String PROFILE_PICTURE = profileImageClassName;
	public static String LIKED_BY_SCREEN = likeDetailClassName;
	public static String COMMENT_SCREEN = "com.melvovio.app.modules.activityFeed1.AddPostFragment";
	public static String ASK_QUESTION = "com.melvovio.app.modules.askaquestion.AddQuestionFragment";
	public static String ASK_QUESTION_SCREEN = ASK_QUESTION;
	public static String ACTIVITY_CLASS_NAME = "com.melvovio.app.modules.askaquestion.QuestionListFragment";
	public static String questionsTarget = ACTIVITY_CLASS_NAME;
	public static String questionScreen = ACTIVITY_CLASS_NAME;
	public static String SPEAKER_QA_DETAIL = ACTIVITY_CLASS_NAME;
	public static String questionLauncherScreen = askQuestionClassName;
	public static String questionDetailClassName = "com.melvovio.app.modules.askaquestion.AnswerQuestionFragment";
	public static String registrantTarget = questionDetailClassName;
	public static String INFO_SCREEN = helpClassName;
	public static String RATING_REVIEW_SCREEN = "com.melvovio.app.modules.rating.RatingReviewFragment";
	public static String RATING_RESULTS_SCREEN = ratingReviewDetailClassName;
	public static String VOTE_FRAGMENT = pollQuestionClassName;
	public static String RESULT_FRAGMENT = pollAnswerClassName;
	public static String MEETING_REQUEST = "com.melvovio.app.modules.meetings.MeetingRequestFragment";
	public static String MEETING_REQUEST_CLASS_NAME = MEETING_REQUEST;
	public static String meetingFragmentName = MEETING_REQUEST;
	public static String INVITEES_PICKER = "com.melvovio.app.modules.meetings.InviteePickerFragment";
	public static String inviteesScreen = "com.melvovio.app.modules.meetings.InviteeListFragment";
	public static String DECLINE_TARGET = "com.melvovio.app.modules.meetings.DeclineMeetingFragment";
	public static String CHAT = conversationClassName;
	public static String MESSAGES = conversationClassName;
	public static String MESSAGE_SPEAKER = conversationClassName;
	public static String CONVERSATION_ACTIVITY = conversationClassName;
	public static String CONVERSATION_TARGET = conversationClassName;
	public static String NEW_CONVERSATION_TARGET = newGroupChatClassName;
	public static String GROUP_CHAT_ACTIVITY = com.melvovio.app.modules.pubnub.InterestsView.class.getName();
	public static String createGroupChatClass = createGroupChatClassName;
	public static String ADD_PARTICIPANTS_ACTIVITY = addParticipantsClassName;
	public static String MEMBERS_TARGET = conversationEditClassName;
	public static String DETAIL = "com.melvovio.app.modules.inbox.MessageDetailFragment";
	public static String DETAIL_CLAZZ = DETAIL;
	public static String DETAIL_SCREEN = com.melvovio.app.modules.sponsors.SponsorDetailFragment.class.getName();
	public static String FAVORITES_ACTIVITY = com.melvovio.app.modules.favorites.FavoritesFragment.class.getName();
	public static String CHECKIN_DETAIL_SCREEN = checkinAttendeeDetailClassName;
	public static String DETAIL_FORM = "com.melvovio.app.modules.checkin.RegistrantDetailFragment";
	public static String EVENT_CLASS_NAME = "com.melvovio.app.modules.checkin.InterestsView";
	public static String SEARCH = checkinSearchClassName;
	public static String SCAN = checkinScanClassName;
	public static String SCANNER = barcodeScanClassName;
	public static String SCANNER_SCREEN = leadScanClassName;
	public static String SCREEN_LEAD_INFO = helpClassName;
	public static String LEAD_DETAIL = leadAttendeeDetailClassName;
	public static String typeNineteenTarget = "com.melvovio.app.modules.sponsors.SponsorsFragment";
	public static String REGISTRANT_DETAIL = "com.melvovio.app.modules.attendeedetail.AttendeeDetailFragment";

	/**
	 * Inside the attendee-fetch task in navigateWithAttendeeCheck, the name currentActivity refers
	 * to the task's own field, which hides this static one.
	 */
	private static FragmentActivity currentActivity;

	/**
	 * @param currentContext Activity from which the navigation is started (this)
	 * @param currentIntent Intent from current activity (getIntent)
	 * @param clazz Class that should load
	 */
	public static void navigateToClass(FragmentActivity currentContext,
			Intent currentIntent, Class clazz, String title) {
		// getCanonicalName supplies the string createFragment later loads, so this only suits
		// top-level classes. A null clazz throws NullPointerException here, before
		// navigateToClassName can check the activity.
		navigateToClassName(currentContext, currentIntent, clazz.getCanonicalName(), title);
	}

	/**
	 * @param currentContext Activity from which the navigation is started (this)
	 * @param currentIntent Intent from current activity (getIntent)
	 * @param specifiedClass Class that should load
	 */
	public static void navigateToClassName(FragmentActivity currentContext,
			Intent currentIntent, String specifiedClass, String title) {
		// A null activity makes the call do nothing. Otherwise the target always opens in Activity
		// mode, with cleanStack false and the back-button flag true.
		if (currentContext != null) {
			navigateWithAttendeeCheck(currentContext, currentIntent, specifiedClass, title, NavigationMode.Activity, false, true);
		}
	}

	/**
	 * The activity is not null-checked on this path, so callers must pass a non-null one. The
	 * back-button flag is fixed to true and only matters in ActivityChild mode.
	 */
	public static void navigateWithMode(FragmentActivity currentContext,
			Intent currentIntent, String specifiedClass, String title, NavigationMode mode, boolean cleanStack) {
		navigateWithAttendeeCheck(currentContext, currentIntent, specifiedClass, title, mode, cleanStack, true);
	}

	/**
	 * specifiedClass and currentIntent must be non-null: the first step calls equals on the class
	 * name, and for the profile screen it reads the "id" extra. extra is the back-button flag
	 * handed to showChildFragment; the other modes ignore it. The wrappers here always pass true,
	 * while direct callers choose it.
	 */
	public static void navigateWithAttendeeCheck(final FragmentActivity currentContext,
			final Intent currentIntent,
			final String specifiedClass,
			final String title,
			final NavigationMode mode,
			final boolean cleanStack,
			final boolean extra) {

		// Only a name equal to the attendee profile string gets the pre-fetch. Every other name
		// goes straight to navigateByMode on the calling thread.
		if (specifiedClass.equals(attendeeProfileClassName)) {
			// The task below keeps its own copy of the activity, so a later call to this method
			// does not change the activity an earlier task still running uses.
			String id = currentIntent.getStringExtra("id");
			// The attendee is not stored locally yet: fetch it before navigating
			if (DatabaseHelper.countRows("attendees", "id", id) == 0) {
				// onPreExecute shows a loading dialog, doInBackground requests and saves the
				// attendee, and onPostExecute hides the dialog. It navigates only when
				// doInBackground returned true, so in the normal case the screen opens after the
				// row is stored.
				AsyncTask<Bundle, Void, Boolean> task = new AsyncTask<Bundle, Void, Boolean>() {
					// Both callbacks cast this to TCActivity, so it must be a TCActivity or null.
					// Another activity type makes onPreExecute throw ClassCastException on the UI
					// thread.
					private final FragmentActivity currentActivity = currentContext;

					// Returns true unless a request or parse step throws. execute passes a single
					// bundle, so the loop runs once. Example: a response whose JSON lacks "data"
					// throws JSONException, result becomes false and the screen is not opened.
					@Override
					protected Boolean doInBackground(Bundle... bundles) {
						boolean result = true;
						for (Bundle b : bundles) {
							if(currentActivity!=null){
								List<NameValuePair> p = new ArrayList<>();
								// The request parameters are the current event id from
								// CurrentEvent and the attendeeid from the bundle, which holds the
								// intent's "id" extra.
								p.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
								p.add(new BasicNameValuePair("attendeeid", b.getString("attendeeid")));
								// If this returns null, the isEmpty call below throws
								// NullPointerException inside the try, which sets result to false.
								String response = ApiClient.get("attendees/get", p, currentActivity);
								JSONObject data;
								try {
									// An empty body skips parsing and leaves result true, so the
									// screen still opens although nothing was stored.
									if (!response.isEmpty()) {
										// Expects a top-level object with a "data" object holding
										// an "attendees" array. A missing key or non-JSON text
										// throws, and the outer catch sets result to false.
										data = new JSONObject(response).getJSONObject("data");
										JSONArray results = data.getJSONArray("attendees");
										for (int i = 0; i < results.length(); i++) {
											// Each entry is saved on its own. A failure to save
											// one is logged and skipped without changing result,
											// so navigation proceeds even if the requested
											// attendee was not stored.
											try {
												JsonSyncHelper.saveAttendees(results.getJSONObject(i));
											} catch (Exception ex){
												ex.printStackTrace();
											}
										}
									}
								} catch (Exception e) {
									result = false;
									e.printStackTrace();
								}
							}
						}
						return result;
					}

					// onPostExecute runs on the UI thread, so the dialog change and the
					// transaction or startActivity in handleResult happen on the thread the
					// framework requires.
					@Override
					protected void onPostExecute(Boolean s) {
						handleResult(s);
					}

					// Runs on the UI thread before doInBackground starts, so the dialog is visible
					// for the whole request.
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						TCActivity tcActivity = (TCActivity) currentActivity;
						if(tcActivity!=null) {
							FragmentManager fm = tcActivity.getSupportFragmentManager();
							int stackCount = fm.getBackStackEntryCount();
							BaseFragment baseFragment = null;
							if(fm.getFragments()!=null && !fm.getFragments().isEmpty()) {
								// The fragment is picked by back stack depth. With depth 3 it uses
								// index 2; with an empty back stack it uses index 0; the index is
								// capped at the last entry of the list. The dialog is
								// shown only if that fragment is a BaseFragment with a dialog that
								// is not already showing.
								Fragment fragment = fm.getFragments().get(Math.min(stackCount > 0 ? stackCount - 1 : 0, fm.getFragments().size() - 1));
								if (fragment instanceof BaseFragment) {
									baseFragment = (BaseFragment) fragment;
									if (baseFragment != null && baseFragment.loadingDialog != null && !baseFragment.loadingDialog.isShowing()) {
										baseFragment.loadingDialog.show();
									}
								}
							}
						}
					}

					// Reselects the fragment with the same index rule as onPreExecute instead of
					// keeping a reference. It hides the dialog of whichever fragment sits at that
					// index when the task ends, which may be a different fragment if the back
					// stack changed during the request.
					protected void handleResult(Boolean s){
						super.onPostExecute(s);
						// The dialog is hidden for any result; navigation happens only when s is true.
						{
							TCActivity tcActivity = (TCActivity) currentActivity;
							if(tcActivity!=null) {
								FragmentManager fm = tcActivity.getSupportFragmentManager();
								int stackCount = fm.getBackStackEntryCount();
								BaseFragment baseFragment = null;
								if(fm.getFragments()!=null && !fm.getFragments().isEmpty()) {
									Fragment fragment = fm.getFragments().get(Math.min(stackCount > 0 ? stackCount - 1 : 0, fm.getFragments().size() - 1));
									if (fragment instanceof BaseFragment) {
										baseFragment = (BaseFragment) fragment;
										// Hides only a dialog that is currently showing; a
										// fragment without a loadingDialog is left alone.
										if (baseFragment != null && baseFragment.loadingDialog != null && baseFragment.loadingDialog.isShowing()) {
											baseFragment.loadingDialog.hide();
										}
									}
								}
							}
							// On false the user stays on the current screen, and this code shows
							// no message. currentContext is the same object as the task's
							// currentActivity field, captured from the enclosing call.
							if (s)
								navigateByMode(currentContext, currentIntent, specifiedClass, title, mode, cleanStack, extra);
						}
					}
				};

				// Carries the intent's "id" extra under the key "attendeeid" that doInBackground
				// reads.
				Bundle params = new Bundle();
				params.putString("attendeeid", id);
				params.putString("eventid", CurrentEvent.getInstance().getEventId());
				// execute returns at once. The caller continues while the fetch runs, and the
				// screen opens later from onPostExecute.
				task.execute(params);
			} else {
				// The attendee row already exists locally, so the screen opens at once, with no
				// dialog and no request.
				navigateByMode(currentContext, currentIntent, specifiedClass, title, mode, cleanStack, extra);
			}
		} else {
			navigateByMode(currentContext, currentIntent, specifiedClass, title, mode, cleanStack, extra);
		}
	}

	/**
	 * Maps the mode to a presentation. ContextBox and Tablet both replace contentbox1 and the ads
	 * slot in the current activity, Activity starts a new BaseActivity, and ActivityChild replaces
	 * contentbox1 using extra as the back-button flag. A null mode makes the switch throw
	 * NullPointerException.
	 */
	private static void navigateByMode(FragmentActivity currentContext, Intent currentIntent, String specifiedClass, String title, NavigationMode mode, boolean cleanStack, boolean extra) {
		switch(mode) {
		case ContextBox:
			showFragment(currentContext, currentIntent, specifiedClass, title, cleanStack);
			break;
		case Activity:
			startBaseActivity(currentContext, currentIntent, specifiedClass, title);
			break;
		case ActivityChild:
			showChildFragment(currentContext, currentIntent, specifiedClass, title, cleanStack, extra);
			break;
		case Tablet:
			showFragment(currentContext, currentIntent, specifiedClass, title, cleanStack);
			break;
		}
	}

	/**
	 * Casts to FragmentActivity, so an Activity that is not one throws ClassCastException before
	 * any navigation. A null activity casts to null and the call does nothing.
	 */
	public static void open(Activity currentContext, Intent currentIntent, String specifiedClass, String title) {
		navigateToClassName((FragmentActivity) currentContext, currentIntent, specifiedClass, title);
	}

	/**
	 * Same cast requirement; here the activity must also be non-null, because navigateWithMode
	 * does not guard against null.
	 */
	public static void open(Activity currentContext, Intent currentIntent, String specifiedClass, String title, NavigationMode mode, boolean cleanStack) {
		navigateWithMode((FragmentActivity) currentContext, currentIntent, specifiedClass, title, mode, cleanStack);
	}

	/**
	 * Accepts any Context but casts it to FragmentActivity, so an application or service context
	 * throws ClassCastException.
	 */
	public static void navigate(Context currentContext, Intent currentIntent, String specifiedClass, String title) {
		navigateToClassName((FragmentActivity) currentContext, currentIntent, specifiedClass, title);
	}

	/**
	 * The context must be a non-null FragmentActivity, since navigateWithMode does not check for
	 * null.
	 */
	public static void navigate(Context currentContext, Intent currentIntent, String specifiedClass, String title, NavigationMode mode, boolean cleanStack) {
		navigateWithMode((FragmentActivity) currentContext, currentIntent, specifiedClass, title, mode, cleanStack);
	}

	/**
	 * Skips the attendee pre-fetch and the mode switch and always starts BaseActivity. The result
	 * returns to currentContext's onActivityResult with requestCode.
	 */
	public static void navigateForResult(FragmentActivity currentContext, Intent currentIntent, String specifiedClass, String title, int requestCode) {
		startBaseActivityForResult(currentContext, currentIntent, specifiedClass, title, requestCode);
	}

	/**
	 * Places the screen in the current activity's contentbox1 and marks it as a child screen.
	 * showBackbutton is the extra flag from navigateWithAttendeeCheck.
	 */
	private static void showChildFragment(FragmentActivity currentContext, Intent currentIntent, String specifiedClass, String title, boolean cleanStack, boolean showBackbutton){
		// putExtra changes the caller's intent itself, so these keys stay on it afterwards.
		// Example: after a child navigation, a ContextBox navigation with the same intent
		// overwrites clazz, title and the back-button flag, but still carries isChildActivity true
		// into the new fragment's arguments.
		currentIntent.putExtra("clazz", specifiedClass);
		currentIntent.putExtra("title", title);
		currentIntent.putExtra(BaseFragment.EXTRA_SHOW_BACK_BUTTON, showBackbutton);
		currentIntent.putExtra("isChildActivity", true);

		// A null result means the class could not be loaded or constructed. The method then
		// returns before flagging the activity's own intent or touching any fragment.
		Fragment fragment = FormNavigator.createFragment(currentContext, currentIntent);
		if (fragment == null)
			return;
		// Marks the hosting activity's own intent, which may be a different object from
		// currentIntent, so the flag is visible later through getIntent. This happens only once a
		// fragment exists.
		currentContext.getIntent().putExtra("isChildActivity", true);

		FragmentManager manager = currentContext.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// replace removes whatever fragment is in contentbox1 before adding the new one, so one
		// screen occupies the container at a time.
		transaction.replace(R.id.contentbox1, fragment);

		// With cleanStack false the replace is recorded on the back stack, and back restores the
		// previous fragment. With true, back cannot return to it.
		if (!cleanStack)
			transaction.addToBackStack(null);

		// commit schedules the transaction rather than running it immediately. It throws
		// IllegalStateException once the activity has saved its state, so this must run while the
		// activity is active.
		transaction.commit();
	}

	/**
	 * Unlike showChildFragment, the back-button extra is forced to false, isChildActivity is not
	 * set, and the ads container is refilled as well.
	 */
	private static void showFragment(FragmentActivity currentContext, Intent currentIntent, String specifiedClass, String title, boolean cleanStack){

		currentIntent.putExtra("clazz", specifiedClass);
		currentIntent.putExtra("title", title);
		currentIntent.putExtra(BaseFragment.EXTRA_SHOW_BACK_BUTTON, false);

		Fragment fragment = FormNavigator.createFragment(currentContext, currentIntent);
		if (fragment == null)
			return;
		FragmentManager manager = currentContext.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.contentbox1, fragment);
		//Add ad-fragment
		if(currentIntent.hasExtra("clazz")) {
			// The clazz extra was put into this intent above, so every call that gets past the
			// null check reaches this branch.
			Log.v("FRD_ADS", "newInstance from Navigation");
			AdLauncherFragment adLauncherFragment = AdLauncherFragment.newInstance();
			// Both replacements share one transaction, so when it is on the back stack, back
			// restores the previous content and ad fragments together.
			transaction.replace(R.id.ads, adLauncherFragment);
		}

		if (!cleanStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * Builds a fresh BaseActivity intent from the source intent's extras and flags. clazz and
	 * title are put after the copied extras and override same-named values. Example: a source
	 * intent whose clazz names a list screen yields an intent whose clazz is specifiedClass.
	 */
	private static void startBaseActivity(FragmentActivity currentContext, Intent currentIntent, String specifiedClass, String title) {

		Intent intent = new Intent(currentContext, BaseActivity.class);
		if (currentIntent.getExtras() != null) {
			intent.putExtras(currentIntent.getExtras());
		}
		// setFlags replaces all flags on the new intent with the source's, so launch flags the
		// source carried, such as FLAG_ACTIVITY_CLEAR_TOP, apply to this launch too.
		intent.setFlags(currentIntent.getFlags());
		intent.putExtra("clazz", specifiedClass);
		intent.putExtra("title", title);
		// Started for result with request code 0, so any result returns to currentContext's
		// onActivityResult with requestCode 0.
		currentContext.startActivityForResult(intent, 0);
	}

	/**
	 * Leaves the current screen. When BaseListFragment.popBackStackEnabled is set, it pops one
	 * back-stack entry; otherwise it finishes the whole host activity. A null fragment, or one
	 * with no manager or activity, makes the call do nothing.
	 */
	public static void goBack(Fragment fragment){
		if(fragment != null){
			if(BaseListFragment.popBackStackEnabled){
				// popBackStack is asynchronous and does nothing when the back stack is empty.
				FragmentManager fm = fragment.getFragmentManager();
				if(fm != null)
					fm.popBackStack();
			} else {
				Activity a = fragment.getActivity();
				if (a != null)
					a.finish();
			}
		}
	}

	/**
	 * Works like startBaseActivity, except the source intent's flags are not copied and the caller
	 * chooses requestCode.
	 */
	public static void startBaseActivityForResult(FragmentActivity currentContext, Intent currentIntent, String specifiedClass, String title, int requestCode) {
		Intent intent = new Intent(currentContext, BaseActivity.class);
		if (currentIntent.getExtras() != null)
			intent.putExtras(currentIntent.getExtras());

		// Put after the copied extras so they override any clazz or title already in
		// currentIntent.
		intent.putExtra("clazz", specifiedClass);
		intent.putExtra("title", title);

		currentContext.startActivityForResult(intent, requestCode);
	}

	/**
	 * Loads the clazz extra with the activity's class loader, calls its public no-argument
	 * constructor and passes it the intent's extras. Any failure prints the stack trace and
	 * returns null: an unknown class name, no public no-argument constructor, an abstract class, a
	 * constructor that throws, or a class that is not a support Fragment (ClassCastException).
	 */
	public static Fragment createFragment(Activity currentContext, Intent currentIntent) {

		String clazz = currentIntent.getStringExtra("clazz");

		ClassLoader classLoader = currentContext.getClassLoader();
		Fragment f = null;
		try {
			Class<?> aClass = classLoader.loadClass(clazz);
			Constructor<?> cons = aClass.getConstructor();
			f = (Fragment) cons.newInstance();
			// The arguments are the whole extras bundle, so the fragment sees clazz, title, the
			// back-button flag and every extra the caller put on the intent.
			f.setArguments(currentIntent.getExtras());
		} catch (Exception e) {
			f = null;
			e.printStackTrace();
		}
		return f;
	}
	/**
	 * Refreshes a screen in place. Only an activity whose runtime class is exactly LauncherDrawer
	 * takes the first branch; a subclass does not, because the test uses == on getClass. Any other
	 * activity is finished and started again.
	 */
	public static void reloadFragment(Activity currentActivity, Fragment fragment)
	{
		if (currentActivity.getClass() == LauncherDrawer.class)
		{
			Fragment f = fragment;

			// Detaching and reattaching the same instance destroys and rebuilds its view without
			// creating a new fragment. The fragment must be attached here, since its fragment
			// manager is used directly.
			fragment.getFragmentManager().beginTransaction().detach(f).attach(f).commit();
		}
		else
		{
			// Finishing and restarting with the same intent recreates the activity from scratch,
			// so its fragment back stack is gone. The intent keeps extras added to it earlier,
			// such as isChildActivity set by showChildFragment.
			currentActivity.finish();
			currentActivity.startActivity(currentActivity.getIntent());
		}
	}

	/**
	 * A plain holder for the three values a navigation call needs: the source intent, the target
	 * class name and the title. The fields are public and mutable, and nothing is checked.
	 */
	public static class NavigationTarget {
		public Intent intent;
		public String clazz;
		public String title;

		public NavigationTarget(Intent intent, String clazz, String title){
			this.intent = intent;
			this.clazz = clazz;
			this.title = title;
		}
	}
	/**
	 * The four presentations navigateByMode chooses between; ContextBox and Tablet lead to the
	 * same showFragment call.
	 */
	public enum NavigationMode {ContextBox, Activity, ActivityChild, Tablet}
}
