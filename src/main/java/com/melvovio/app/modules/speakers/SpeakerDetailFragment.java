/*
 * Shows one speaker's profile from the local database and builds the action rows under it: phone,
 * email, sessions, notes and questions. Which rows appear depends on the launcher and settings
 * rows of the current event. The speaker id comes from the "id" argument, or from saved state when
 * the argument is missing. onCreateView does all the building and stores state that later
 * callbacks reuse: the speaker row, the registrant role, the rating mode and the allowed flags. A
 * rating or review cell is filled asynchronously by LoadSpeakerTask through bindRatingOrReview; a
 * tap on it goes through onClick to openRatingDialog, and a RESULT_OK with KEY_TYPE "1" reloads it
 * via refreshRating. A follow button toggles following through ActivityFeedRepository on a
 * separate thread.
 */
package com.melvovio.app.modules.speakers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.modules.rating.RatingReviewManager;
import com.melvovio.app.utils.AgendaSession;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SpeakerDetailFragment extends BaseFragment implements OnClickListener {

	/**
	 * Inflated layout from onCreateView; every later lookup and added row uses it, and
	 * onDestroyView sets it back to null.
	 */
	View rootView;
	String speakerId;
	/**
	 * Speaker row loaded once in onCreateView and read again by the click handlers, the options
	 * menu, share, openRatingDialog and refreshRating.
	 */
	private DataRow speaker;
	/**
	 * Menu item ids compared in onOptionsItemSelected; only MENU_SHARE is added by
	 * onCreateOptionsMenu.
	 */
	private final int MENU_MESSAGE = 5341;
	private final int MENU_SHARE = 498;
    /**
     * Set only when the question settings row has "displayquestions"; otherwise it keeps its
     * previous value, initially false.
     */
    private boolean showQuestions;
    /**
     * Role of the logged-in registrant, reduced to the first of its comma-separated roles in
     * onCreateView and defaulting to the attendee role.
     */
    private String registrantRole = StringKeys.AskQuestionStrings.attendeeRole;
    /**
     * Event-level "allowspeakerratings" and "allowspeakerreviews" flags, read only when the rating
     * launcher exists; they stay empty otherwise, which makes refreshRating do nothing.
     */
    private String ratingsAllowed = "";
    private String reviewsAllowed = "";

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the id so onCreateView can recover it when the fragment is recreated without an
		// "id" argument.
		super.onSaveInstanceState(outState);
		outState.putString("id", speakerId);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Records a page view for this speaker each time the fragment becomes visible again.
	    AnalyticsTracker.instance.trackPage("speaker", speakerId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.speaker_detail, container, false);
		
		speakerId = getArguments().getString("id");

		// Module key made from the speaker module code "40", the "detail" view and the speaker id,
		// then handed to ModuleLoader together with this fragment.
		String moduleKey = ModuleLoader.buildModuleKey("40", "detail", speakerId);
		ModuleLoader.loadModule(this, moduleKey);

		// The saved id is used only when the arguments carried none, so a fresh argument always
		// wins over saved state.
		if (savedInstanceState != null && speakerId == null) {
			speakerId = savedInstanceState.getString("id");
		}

		speaker = DatabaseHelper.queryFirst("speakers", "id", speakerId);

		RoundedImageView imgView = (RoundedImageView) rootView.findViewById(R.id.image);
		TextView name = (TextView) rootView.findViewById(R.id.name);
		TextView sub = (TextView) rootView.findViewById(R.id.sub);
		TextView txtDesc = (TextView) rootView.findViewById(R.id.description);

        /*
         Use the first of the roles assigned to the logged-in registrant
         */
        DataRow registrant = DatabaseHelper.queryFirst("registrant",
                "id", LoginChecker.getLoggedInRegistrant(getActivity()).getString("id"));
        // reg_roles holds a comma-separated list, and only its first entry is kept:
        // "speaker,moderator" becomes "speaker". A missing value falls back to the attendee role.
        registrantRole = registrant.getString("reg_roles");
        if (registrantRole == null) {
            registrantRole = StringKeys.AskQuestionStrings.attendeeRole;
        } else {
            String[] roles = registrantRole.split(",");
            if (roles != null) {
                registrantRole = roles[0];
            }
        }

		// With an image URL the picture is loaded into the rounded view; otherwise that view is
		// hidden and a text view shows the initials of first name plus name.
		if (speaker.has("imageurl")) {
			ImageLoader imgloader = new ImageLoader(getActivity());
			imgloader.displayImage(speaker.getString("imageurl"), imgView);
		} else {
			imgView.setVisibility(View.GONE);
			TextView txtInitials = (TextView) rootView.findViewById(R.id.initial);
			txtInitials.setVisibility(View.VISIBLE);
			String fullname = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
			txtInitials.setText(HtmlText.toInitials(fullname));
		}

		name.setText(TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name")));
		String string = speaker.getString("function", "");
		// Subtitle is function plus company: function "CTO" with company C gives "CTO, C", an
		// empty function gives " C", and no company gives the function alone.
		// Html.fromHtml(...).toString() strips any markup from the result.
		sub.setText(Html.fromHtml(speaker.has("company") ? string + ((string.length() > 0) ? ", " : " ") + speaker.getString("company") : string).toString());

		List<String> images = new ArrayList<String>();
		// Extra speaker images come from metavalues rows of type image whose parent is this
		// speaker; the pager gets an adapter over them but stays hidden.
		String imagequery = String.format("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'speaker' AND parentId == '%s'", speakerId);
		List<DataRow> imageValues = DatabaseHelper.queryRaw(imagequery);
		for(DataRow imageVal : imageValues) {
			images.add(imageVal.getString("value"));
		}

		ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewerpager);
		pager.setAdapter(new AgendaSession(getActivity(), images, (LinearLayout) rootView.findViewById(R.id.pager), ScaleType.FIT_CENTER));
		pager.setVisibility(View.GONE);

		// A non-null description is rendered only when its text is longer than two characters; a
		// null description hides both the text and its separator.
		if (speaker.getString("description") != null) {
			DataRow.Field descriptionValue = speaker.getField("description");
			if (descriptionValue.getText() != null && descriptionValue.getText().length() > 2) {
				// If the rendered text still contains "<a ", links are made tappable through
				// LinkMovementMethod; otherwise plain web URLs are auto-linked.
				if (Html.fromHtml(descriptionValue.getText()).toString().contains("<a ")) {
					txtDesc.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					txtDesc.setAutoLinkMask(Linkify.WEB_URLS);
				}

				txtDesc.setText(Html.fromHtml(HtmlText.normalizeHtml(
						speaker.getString("description")
						.replace("\n", "<br/>")
						.replace("\u009d", "")
				)));
				txtDesc.setLinksClickable(true);
				txtDesc.setTextColor(ThemeColors.getColor("textcolor"));
				txtDesc.setLinkTextColor(Color.BLUE);
			}
		} else {
			txtDesc.setVisibility(View.GONE);
			rootView.findViewById(R.id.descriptionsep).setVisibility(View.GONE);
		}


		// The follow button needs a logged-in user and a launcher of module type 103 in the
		// current event.
		if (LoginChecker.isLoggedIn(getContext())
				&& DatabaseHelper.countRows("launchers", "eventid== '" + CurrentEvent.getInstance().getEventId() + "' AND moduletypeid", "103") > 0
				) {


		String registrantId=LoginChecker.getRegistrantId(getContext());
			DataRow selectedSpeaker;
			// When a registrant id exists, the query skips a speaker row linked to that
			// registrant, so a speaker cannot follow themselves; followRow then has no "id" and
			// the button stays hidden.
			if (TextHelper.isBlank(registrantId))
			{
				selectedSpeaker= DatabaseHelper.queryFirst("speakers",
						"eventid =? AND id =? ",new String[]{CurrentEvent.getInstance().getEventId(),speakerId});
			}
			else
			{
					 selectedSpeaker= DatabaseHelper.queryFirst("speakers",
							"eventid =? AND id =? AND (registrantid !=? OR registrantid IS null)",
							new String[]{CurrentEvent.getInstance().getEventId(),speakerId,registrantId});
			}

			final DataRow followRow = selectedSpeaker;
				if (followRow.has("id")) {

					final TextView btnFollow = (TextView) rootView.findViewById(R.id.tv_status);
					btnFollow.setVisibility(View.VISIBLE);

					// The button is styled from the row's current "Following" value before the
					// follow setting is checked, and is hidden again when that setting is not "1".
					updateFollowButton(btnFollow, selectedSpeaker);

					DataRow settings = DatabaseHelper.queryFirst("activityfeedsettings",
							"eventid", CurrentEvent.getInstance().getEventId());
					String actionText = settings.getString("allowspeakerfollowings", "0");
					// check if speaker followings are allowed
					if ("1".equals(actionText)) {
						btnFollow.setVisibility(View.VISIBLE);

						btnFollow.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {

								// The toggle request runs on a new thread, and the callback runs
								// wherever ActivityFeedRepository delivers it.
								new Thread(new Runnable() {
									@Override
									public void run() {

										new ActivityFeedRepository().toggleSpeakerFollow(getContext(), followRow, new ActivityFeedRepository.Callback() {
											@Override
											public void onResult(Object success, Object response) {
												// A null result or response is ignored. Only a
												// Boolean true response counts as an update, and it
												// flips "Following": blank or any value other than
												// "1" becomes "1", and "1" becomes "0". The button
												// is then restyled from the updated row.
												if (success == null || response == null) {
													return;
												}

												DataRow item = null;
												if (success instanceof DataRow) {
													item = (DataRow) success;
												}

												boolean isUpdated = false;
												if (response instanceof Boolean) {
													isUpdated = (Boolean)response;
												}

												if (isUpdated) {
													String currentStatus = item.values.get("Following");
													boolean isFollowing = TextHelper.isBlank(currentStatus) || !"1".equals(currentStatus) ? true : false;
													if (isFollowing) {
														item.values.put("Following", "1");
													}
													else {
														item.values.put("Following", "0");
													}

													updateFollowButton(btnFollow, item);
												}
											}
										});
									}
								}).start();

							}
						});
					}
					else{
						btnFollow.setVisibility(View.GONE);
					}

				}
			}
			//Rating
			boolean showRating =  EventLaunchHelper.hasLauncherOfType(CurrentEvent.getInstance().getEventId(), "106");
			if (showRating) {
				DataRow selectedRatingReviews = DatabaseHelper.queryFirst("ratingsnreviewssettings",
						"eventid", CurrentEvent.getInstance().getEventId());
				ratingsAllowed = selectedRatingReviews.getString("allowspeakerratings", "0");
				String authentication = selectedRatingReviews.getString("anonymous", "0");
				reviewsAllowed = selectedRatingReviews.getString("allowspeakerreviews", "0");

				boolean bAllowSpeakerRatings = speaker.has("allowspeakerrating") && speaker.getString("allowspeakerrating").equals("1") ? true : false;
				boolean bAllowSpeakerReviews = speaker.has("allowspeakerreview") && speaker.getString("allowspeakerreview").equals("1") ? true : false;
				if (bAllowSpeakerRatings && ratingsAllowed.equals("1") &&
						(LoginChecker.isLoggedIn(getContext()) || authentication.equals("1"))) {
					LayoutInflater inflaterRating = LayoutInflater.from(getContext());
					View ratingCellView = inflaterRating.inflate (R.layout.layout_rating_review_cell, null);
					ViewStyler.insertCell(rootView, ratingCellView);
					ViewStyler.styleCell((ViewGroup)ratingCellView);
					startLoadTask("1", speakerId);
					// pendingRatingType remembers the mode so openRatingDialog and refreshRating
					// act on the same kind of cell that was loaded.
					pendingRatingType = "1";
				} else if (bAllowSpeakerReviews && reviewsAllowed.equals("1") &&
						(LoginChecker.isLoggedIn(getContext()) || authentication.equals("1"))) {
					LayoutInflater inflaterRating = LayoutInflater.from(getContext());
					View ratingCellView = inflaterRating.inflate (R.layout.layout_rating_review_cell, null);
					ViewStyler.insertCell(rootView, ratingCellView);
					ViewStyler.styleCell((ViewGroup)ratingCellView);
					startLoadTask("2", speakerId);
					pendingRatingType = "2";
				}
			}

		// Phone row appears only when the speaker has a telephone value; tapping it dials that
		// number through IntentUtils.
		if (speaker.getString("telephone") != null) {
			View row = ViewStyler.addActionRow(rootView, speaker.getString("telephone"), new android.view.View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					IntentUtils.dialNumber(getActivity(), speaker.getString("telephone"), SpeakerDetailFragment.this);
			    }
			}, ViewStyler.createIcon(getActivity(), R.drawable.icon_tel, ThemeColors.getColor("actionImageOverlayColor")));

			row.setBackgroundDrawable(ViewStyler.getCellBackground());
		}

		
		// Email row appears only when an email value exists and opens a compose screen for it.
		if (speaker.getString("email") != null) {
			View row = ViewStyler.addActionRow(rootView, speaker.getString("email"), new android.view.View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					IntentUtils.composeEmail(getActivity(), speaker.getString("email"));
			    }
			}, ViewStyler.createIcon(getActivity(), R.drawable.icon_email, ThemeColors.getColor("actionImageOverlayColor")));

			row.setBackgroundDrawable(ViewStyler.getCellBackground());
		}

		// Sessions of this speaker are found by joining speaker_session to sessions on the session
		// id; the row is added only if at least one matches.
		String querysession = String.format("SELECT * FROM speaker_session " +
				"INNER JOIN sessions ON sessions.id == speaker_session.sessionid " +
				"WHERE speaker_session.speakerid == '%s'", speakerId);

        final List<DataRow> sessions = DatabaseHelper.queryRaw(querysession);
		if (sessions.size() > 0) {
			View row = ViewStyler.addActionRow(rootView, Localization.getLocalizedValue(getActivity(), "speaker_action_show_session"), new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
                    // With several sessions, a launcher of module type 107 opens session detail
                    // filtered by speaker, and otherwise a session list titled with the speaker
                    // name. With one session, its detail opens directly, flagged isFromAgenda when
                    // 107 is present.
                    if (sessions.size() > 1) {
                        if (LauncherHelper.isLauncherInCurrentEvent("107")) {
                            Intent intent = new Intent();
                            intent.putExtra("eventid", speaker.getString("eventid"));
                            intent.putExtra("speakerid", speakerId);
                            intent.putExtra("isPreviousScreenSpeakerDetail", true);
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SESSION_DETAIL_FROM_SPEAKER, Localization.getLocalizedValue(getActivity(), "session_title_detail"));
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("eventid", speaker.getString("eventid"));
                            intent.putExtra("speakerid", speakerId);
                            String speakerName = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SESSION_LIST_FROM_SPEAKER, speakerName);
                        }
                    } else {
                        if (LauncherHelper.isLauncherInCurrentEvent("107")) {
                            Intent intent = new Intent();
                            intent.putExtra("id", sessions.get(0).getString("id"));
                            intent.putExtra("isFromAgenda", true);
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SESSION_DETAIL, Localization.getLocalizedValue(getActivity(), "session_title_detail"));
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("id", sessions.get(0).getString("id"));
                            FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.SESSION_DETAIL, Localization.getLocalizedValue(getActivity(), "session_title_detail"));
                        }
                    }
					AnalyticsTracker.instance.trackAction("sessionsfromspeaker", "speaker", speakerId);
			    }
			}, ViewStyler.createIcon(getActivity(), R.drawable.icon_session, ThemeColors.getColor("actionImageOverlayColor")));

			row.setBackgroundDrawable(ViewStyler.getCellBackground());
		}
		
		// Notes row opens the notes form for type "speakers" with this speaker id, titled with the
		// speaker's full name.
		if (LauncherHelper.isNotesEnabled(LauncherHelper.speakers)) {
			View row = ViewStyler.addActionRow(rootView, LauncherHelper.getLauncherTitle(LauncherHelper.notes, speaker.getString("eventid")), new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("type", "speakers");
					intent.putExtra("typeid", speakerId);
					intent.putExtra("eventid", speaker.getString("eventid"));
					String speakerName = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
					FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTES, speakerName);

					AnalyticsTracker.instance.trackAction("notes", "speaker", speakerId);
				}
			}, ViewStyler.createIcon(getActivity(), R.drawable.icon_notes_agenda, ThemeColors.getColor("actionImageOverlayColor")));
			
			row.setBackgroundDrawable(ViewStyler.getCellBackground());
		}

		// Question actions need a launcher of module type 102 anywhere in the launchers table.
		// allowQandA comes from the speaker row, and the ask-a-question switch comes from the
		// event's question settings.
		if (DatabaseHelper.countRows("launchers", "moduletypeid", "102") > 0) {
            DataRow questionSettings = DatabaseHelper.queryFirst("questionsettings",
                    "eventid",
                    speaker.getString("eventid"));

            boolean allowQandA = speaker.getString("allowQandA", "").equals("1");
            boolean disableAskAQuestion = questionSettings.getString("disableaskaquestionforspeakers", "").equals("1");
            boolean isSpeaker = registrantRole.equalsIgnoreCase(StringKeys.AskQuestionStrings.speakerRole);
            boolean isModerator = registrantRole.equalsIgnoreCase(StringKeys.AskQuestionStrings.moderatorRole);
            if (questionSettings.has("displayquestions")) {
                String display = questionSettings.getString("displayquestions");
                if (display.equalsIgnoreCase("1")) {
                    showQuestions = true;
                } else {
                    showQuestions = false;
                }
            }

			// A logged-in registrant who is this speaker's own registrant gets the questions row
			// in speaker mode (false). Everyone else, including users who are not logged in, goes
			// through setupQuestions.
			if (!TextHelper.isBlank(LoginChecker.getRegistrantId(getActivity())) && speaker.has("registrantid")) {
				if (!LoginChecker.getRegistrantId(getActivity()).equalsIgnoreCase(speaker.getString("registrantid"))) {
					setupQuestions(disableAskAQuestion, isModerator, allowQandA);
				} else {
					addSpeakerAttendeeAction(speaker, false);
				}
			} else {
                setupQuestions(disableAskAQuestion, isModerator, allowQandA);
			}
		}
		
		// Screen styling is applied last, after every action row has been added.
		ViewStyler.applyScreenStyle(this, "speaker", speakerId,rootView);
		return rootView;
	}

	/**
	 * Rating mode chosen in onCreateView ("1" rating, "2" review), or null when no cell was added.
	 */
	private String pendingRatingType;

    /**
     * Visible questions win: with displayquestions on and asking not disabled, the questions
     * screen is offered in attendee mode. Otherwise the ask-a-question row appears only when
     * asking is enabled and the speaker allows Q&A; in every other case no row is added.
     */
    private void setupQuestions(boolean disableAskQuestion, boolean isModerator, boolean allowQandA) {
        if (showQuestions && !disableAskQuestion) {
            addSpeakerAttendeeAction(speaker, true);
        } else if (!disableAskQuestion && allowQandA) {
            addAskQuestionAction(speaker);
        }

    }

	/**
	 * Styles the button only when its background is a GradientDrawable. "Following" equal to "1"
	 * shows the unfollow text on a filled button-color background. Any other value shows the
	 * follow text on white with a button-color outline and text.
	 */
	private void updateFollowButton(TextView btnFollow, final DataRow followRow) {
		// localize the following text
		Drawable bgDrawable = btnFollow.getBackground();
		if (bgDrawable instanceof GradientDrawable) {

			// check current action
			String currentValue =followRow.values.get("Following");
			boolean isfollowing = !TextHelper.isBlank(currentValue) && "1".equals(currentValue);
			String localizedText;
			if (isfollowing) {
				if ("1".equals(currentValue)) //text is unfollow
				{
					localizedText = Localization.getLocalizedValue(getContext(), "activityfeed_action_unfollow");
					btnFollow.setText(localizedText);
					GradientDrawable gradientDrawable = (GradientDrawable) bgDrawable;
					gradientDrawable.setColor(ThemeColors.getColor("buttonBackgroundColor"));
					gradientDrawable.setStroke(2, ThemeColors.getColor("buttonBackgroundColor"));
					btnFollow.setTextColor(ThemeColors.getColor("textcolorButtons"));
				}

			} else {
				localizedText = Localization.getLocalizedValue(getContext(), "activityfeed_action_follow");
				btnFollow.setText(localizedText);
				GradientDrawable gradientDrawable = (GradientDrawable) bgDrawable;
				gradientDrawable.setColor(Color.WHITE);
				gradientDrawable.setStroke(2, ThemeColors.getColor("buttonBackgroundColor"));
				btnFollow.setTextColor(ThemeColors.getColor("buttonBackgroundColor"));
			}

		}
	}

	/**
	 * Title of the ask-a-question row is the title of the first launcher with module type 102; the
	 * click passes the speaker id, event id and full name to the ask-question form.
	 */
	private void addAskQuestionAction(final DataRow row) {
		String questionString;
		DataRow questionLauncher = DatabaseHelper.queryFirst("launchers", "moduletypeid", "102");
		questionString = questionLauncher.getString("title");
		
		// ask question
		View row1 = ViewStyler.addActionRow(rootView, questionString, new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("speakerid", speakerId);
				intent.putExtra("eventid", row.getString("eventid"));
				intent.putExtra("speakername", TextHelper.joinWords(row.getString("firstname"),row.getString("name")));
				String speakerName = TextHelper.joinWords(row.getString("firstname"), row.getString("name"));
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ASK_QUESTION, speakerName);

				AnalyticsTracker.instance.trackAction("askaquestion", "speaker", speakerId);
			}
		}, ViewStyler.createIcon(getActivity(), R.drawable.icon_question, ThemeColors.getColor("actionImageOverlayColor")));

		row1.setBackgroundDrawable(ViewStyler.getCellBackground());
	}

	/**
	 * Opens the attendee-as-speaker question screen. The flag tells it whether the user views as
	 * an attendee (true, from setupQuestions) or as the speaker (false).
	 */
	private void addSpeakerAttendeeAction(final DataRow row, final boolean asSpeakerAttendee) {
		View row1 = ViewStyler.addActionRow(rootView, Localization.getLocalizedValue(getActivity(), StringKeys.AskQuestionStrings.questionsLabel), new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String dataKey = "firstname";
				String speakerName = TextHelper.joinWords(speaker.getString(dataKey), speaker.getString("name"));
				String title = TextHelper.joinWords(row.getString("firstname"), row.getString("name"));
				Intent intent = new Intent();
				intent.putExtra("speakerid", row.getString("id"));
				intent.putExtra("eventid", row.getString("eventid"));
				intent.putExtra("speakername", speakerName);
				intent.putExtra("speakerAsAttendee", asSpeakerAttendee);
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.ATTENDEE_AS_SPEAKER, title);
			}
		}, ViewStyler.createIcon(getActivity(), R.drawable.icon_question, ThemeColors.getColor("actionImageOverlayColor")));

		row1.setBackgroundDrawable(ViewStyler.getCellBackground());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Required so the framework calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Share item is added only when social sharing is enabled for module "40" in the speaker's
		// event; this reads the speaker row loaded in onCreateView.
		if (LauncherHelper.isSocialShareEnabled("40", speaker.getString("eventid"))) {
			MenuItem share = menu.add(0, MENU_SHARE, 0, Localization.getLocalizedValue(getActivity(), "speaker_action_share"));
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setIcon(ViewStyler.createIcon(getActivity(), R.drawable.icon_share, ThemeColors.getColor("navigationColor")));
		}

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case MENU_MESSAGE:
			Intent intent = new Intent();
			intent.putExtra("type", "speakers");
			intent.putExtra("typeid", speakerId);
			// Reloads the speaker row by id to get its event id for the message form.
			DataRow speaker = DatabaseHelper.queryFirst("speakers", "id", speakerId);
			intent.putExtra("eventid", speaker.getString("eventid"));
			FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.MESSAGE_SPEAKER, "");
			
			break;
		case MENU_SHARE:
			share();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void share() {
		String name = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(getActivity()));
		sendIntent.putExtra(Intent.EXTRA_TEXT, name);
		// The share itself goes through ShareUtils.shareText with the speaker's full name as the
		// text, followed by a share analytics event.
		ShareUtils.shareText(getActivity(), name, null, Localization.getLocalizedValue(getActivity(), "speaker_action_share"));
		AnalyticsTracker.instance.trackAction("share", "speaker", speakerId);
	}

	private LoadSpeakerTask loadTask;

	private void startLoadTask(String mode, String contentId) {
		// Cancels any running load first, so at most one task can bind its result into the rating
		// cell.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		loadTask = new LoadSpeakerTask(this, mode);
		loadTask.execute(contentId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Static class holding only a weak reference, so a running task does not keep a finished
	 * fragment alive; both steps check that the fragment is still there.
	 */
	private static final class LoadSpeakerTask extends AsyncTask<String, Void, DataRow> {

		private WeakReference<SpeakerDetailFragment> fragmentRef;
		private String mode;

		public LoadSpeakerTask(SpeakerDetailFragment item, String mode) {
			fragmentRef = new WeakReference<>(item);
			this.mode = mode;
		}

		@Override
		protected DataRow doInBackground(String... args) {
			return fetchSpeaker(args);
		}

		protected DataRow fetchSpeaker(String... args) {
			DataRow result = null;
			// Nothing is fetched when the fragment is gone or the id is blank, and the result
			// stays null. Mode "1" fetches the rating summary, mode "2" fetches the user's review,
			// and any other mode returns null.
			if (fragmentRef.get() != null && !TextHelper.isBlank(args[0])) {
				Context context = fragmentRef.get().getContext().getApplicationContext();
				// Same content type "1" that openRatingDialog passes to RatingReviewManager and
				// onActivityResult compares against.
				String contentId = "1";
				String id = args[0];

				switch (mode) {
					case "1": {
						result = new RatingReviewManager().getRating(context, contentId, id);
						break;
					}
					case "2": {
						result = new RatingReviewManager().getUserReview(context, contentId, id);
						break;
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(DataRow result) {
			onSpeakerLoaded(result);
		}

		/**
		 * Binds on the UI thread through onPostExecute; a null result is still passed on, and
		 * bindRatingOrReview treats it as "no rating".
		 */
		protected void onSpeakerLoaded(DataRow result) {
			super.onPostExecute(result);
			if (fragmentRef.get() != null) {
				fragmentRef.get().bindRatingOrReview(mode, result);
			}
		}
	}

	/**
	 * Shows the shared rating/review container and only the sub-view for the given mode. The
	 * loaded row is stored as that sub-view's tag so onClick can hand it to openRatingDialog.
	 */
	private void bindRatingOrReview(String mode, DataRow ratingRow) {
		if ("1".equals(mode)) {
			rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
			rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.view_rating).setOnClickListener(this);
			rootView.findViewById(R.id.view_rating).setTag(ratingRow);

			RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);
			// The rating bar's progress drawable is a LayerDrawable. Layer 2 gets the action
			// color, layer 1 is tinted fully transparent, and all other layers get the
			// half-transparent text color.
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();

			int count = stars.getNumberOfLayers();
			int globalColor = ThemeColors.getColor("textcolor");
			String transp = "7F"; //truncate first two digits
			// Hex string of the ARGB color with its two alpha digits swapped for "7F": 0xFF333333
			// gives "ff333333", then "333333", then "#7F333333", which is about half opacity.
			String colorStr = Integer.toHexString(globalColor);
			colorStr = colorStr.substring(2);
			colorStr = transp + colorStr;
			int transparentColor = Color.parseColor("#" + colorStr);

			for (int i=0 ; i<count; i++) {
				if( i == 2 ) {
					Drawable drawable = stars.getDrawable(i);
					drawable.setColorFilter(ThemeColors.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
				} else if (i == 1) {
					Drawable drawable = stars.getDrawable(i);
					drawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
				} else {
					Drawable drawable = stars.getDrawable(i);
					drawable.setColorFilter(transparentColor, PorterDuff.Mode.SRC_ATOP);
				}
			}

			TextView ratingView = (TextView) rootView.findViewById(R.id.tv_rating_value);
			ratingView.setTextColor(globalColor);
			TextView ratingDescView = (TextView) rootView.findViewById(R.id.tv_rating_description);
			ratingDescView.setTextColor(transparentColor);

			DataRow selectedRatingSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().getEventId());
			// A missing "showratings" setting counts as shown here, while openRatingDialog reads
			// it with a default of "0".
			boolean showRatings = selectedRatingSettings.getString("showratings", "1").equals("1");

			String averageRating = ratingRow == null ? "" : ratingRow.getString("averagerating", "");
			// A blank or zero average shows empty stars and a "no rating yet" text, worded for
			// public or private ratings depending on showratings.
			if (TextHelper.isBlank(averageRating) || "0.0".equals(averageRating) || "0".equals(averageRating)) {
				ratingBar.setRating(0);
				if (showRatings) {
					ratingDescView.setText(Localization.getLocalizedValue(getContext(), "session_label_no_rating_yet"));
				} else {
					ratingDescView.setText(Localization.getLocalizedValue(getContext(), "rating_lable_you_not_rated_yet"));
				}
			} else {

				String deviceId = ratingRow == null ? "" : ratingRow.getString("deviceid", "");
				String ownRating = ratingRow == null ? "" : ratingRow.getString("ownrating", "");
				String numberOfRates = ratingRow == null ? "" : ratingRow.getString("numberofrates", "");
				String description = "";
				// The text is chosen by what the user did. An own rating gives "you rated". No
				// device id gives "not rated yet", with the count when ratings are shown.
				// Otherwise only the count in parentheses appears when ratings are shown, and the
				// text stays empty when they are not.
				if (!TextHelper.isBlank(ownRating) && !"0.0".equals(ownRating) && !"0".equals(ownRating)) {
					if (showRatings) {
						description = String.format(Localization.getLocalizedValue(getContext(), "speaker_action_label_rate_you_rated_android"), numberOfRates, ownRating);
					} else {
						description = String.format(Localization.getLocalizedValue(getContext(), "rating_label_you_rated_android"), ownRating);
					}
				} else if (TextHelper.isBlank(deviceId)) {
					if (showRatings) {
						description = String.format(Localization.getLocalizedValue(getContext(), "speaker_action_label_rate_not_rated_yet_android"), numberOfRates);
					} else {
						description = Localization.getLocalizedValue(getContext(), "rating_lable_you_not_rated_yet");
					}
				} else if (showRatings) {
					description = "(" + String.format(Localization.getLocalizedValue(getContext(), "rating_label_ratings_android"), numberOfRates) + ")";
				}

				float ratingValue = 0;
				try {
					// An unparsable average leaves the value at 0 instead of throwing.
					ratingValue = Float.valueOf(averageRating);
				} catch (NumberFormatException ex) {}

				// Shown ratings display the average, for example average "4.5" gives four and a
				// half stars. Hidden ratings display only the user's own value, or 0 when it is
				// empty.
				if (showRatings) {
					ratingBar.setRating(ratingValue);
					ratingView.setVisibility(View.VISIBLE);
					ratingView.setText(averageRating);
				} else {
					// the user may not have rated yet, so the own rating can be empty
					float ownRatingValue = 0;
					try {
						ownRatingValue = Float.parseFloat(ownRating);
					} catch (NumberFormatException ex) {}
					ratingBar.setRating(ownRatingValue);
					ratingView.setVisibility(View.VISIBLE);
					ratingView.setText(ownRating);
				}

				ratingDescView.setText(description);
			}
		} else if ("2".equals(mode)) {
			// Review mode hides the rating view and shows a tappable review row with a themed edit
			// icon.
			rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);
			View view_review = rootView.findViewById(R.id.view_review);
			view_review.setVisibility(View.VISIBLE);
			view_review.setOnClickListener(this);
			view_review.setTag(ratingRow);

			TextView tv_review = (TextView) rootView.findViewById(R.id.tv_review);
			tv_review.setTextColor(ThemeColors.getColor("textcolor"));
			tv_review.setText(Localization.getLocalizedValue(getContext(), "rating_cell_label_review"));

			int actionColor = ThemeColors.getColor("actionImageOverlayColor");
			Drawable d = ViewStyler.createIcon(getContext(), R.drawable.icon_notes_nav, actionColor);
			ImageView iv_edit = (ImageView) rootView.findViewById(R.id.iv_edit);
			iv_edit.setImageDrawable(d);

		}
	}

	@Override
	public void onClick(View v) {
		// Only the rating and review views get this listener, through bindRatingOrReview. Their
		// tag is the loaded row, which may be null.
		switch (v.getId()) {
			case R.id.view_rating:
			case R.id.view_review: {
				DataRow tag = (DataRow) v.getTag();
				openRatingDialog(tag);
				break;
			}
		}
	}

	private void openRatingDialog(DataRow ratingRow) {
		String eventId = CurrentEvent.getInstance().getEventId();

		DataRow selectedRatingSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", eventId);
		// All settings default to "0" when missing. The speaker's own flags and the event flags
		// must both be "1" for rating or reviewing to be offered.
		String showRatings = selectedRatingSettings.getString("showratings", "0");
		String allowSpeakerRatings = selectedRatingSettings.getString("allowspeakerratings", "0");
		String allowSpeakerReviews = selectedRatingSettings.getString("allowspeakerreviews", "0");
		String showReviews = selectedRatingSettings.getString("showreviews", "0");
		String anonymous = selectedRatingSettings.getString("anonymous", "0");
		String moderation = selectedRatingSettings.getString("speakermoderation", "0");
		String launcherTitle = LauncherHelper.getLauncherTitleByModuleId("106", eventId);

		boolean allowRating = speaker.getString("allowspeakerrating", "0").equals("1");
		boolean allowReview = speaker.getString("allowspeakerreview", "0").equals("1");

		boolean showSomething = showReviews.equals("1") || showRatings.equals("1");

		// In rating mode the editor opens only when there is no device id, no rating status and no
		// nonzero own rating; any earlier rating falls through to the results or the toast.
		if ("1".equals(pendingRatingType)) {
			String deviceId = ratingRow == null ? "" : ratingRow.getString("deviceid", "");
			String ownRating = ratingRow == null ? "" : ratingRow.getString("ownrating", "");
			String ratingStatus = ratingRow == null ? "" : ratingRow.getString("ratingstatus", "");

			if (TextHelper.isBlank(deviceId) && TextHelper.isBlank(ratingStatus) && (TextHelper.isBlank(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating))) {
				String title = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
				new RatingReviewManager().openRatingReview(getActivity(), launcherTitle, "1", speakerId, speaker.getString("imageurl"), title, speaker.getString("company"), speaker.getString("function"), allowRating && allowSpeakerRatings.equals("1"), allowReview && allowSpeakerReviews.equals("1"), allowSpeakerReviews.equals("1") && allowReview && anonymous.equals("1"), moderation.equals("1"), showSomething, showReviews.equals("1"), showRatings.equals("1"));
				return;
			}
		} else if ("2".equals(pendingRatingType)) {
			// In review mode the editor opens when no row was loaded or the row has no "reviewid".
			if (ratingRow == null || (!ratingRow.has("reviewid"))) {
				String title = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
				new RatingReviewManager().openRatingReview(getActivity(), launcherTitle, "1", speakerId, speaker.getString("imageurl"), title, speaker.getString("company"), speaker.getString("function"), allowRating && allowSpeakerRatings.equals("1"), allowReview && allowSpeakerReviews.equals("1"), allowSpeakerReviews.equals("1") && allowReview && anonymous.equals("1"), moderation.equals("1"), showSomething, showReviews.equals("1"), showRatings.equals("1"));
				return;
			}
		}

		// After the user has already rated or reviewed, results open if either ratings or reviews
		// are public; otherwise an "already rated" toast is shown.
		if (showSomething) {
			String title = TextHelper.joinWords(speaker.getString("firstname"), speaker.getString("name"));
			new RatingReviewManager().openRatingResults(getActivity(), "1", speakerId, title, showRatings.equals("1"), showReviews.equals("1"), speaker.getString("imageurl"), speaker.getString("company"), speaker.getString("function"), allowRating && allowSpeakerRatings.equals("1"), allowReview && allowSpeakerReviews.equals("1"));
			return;
		}

		String message = Localization.getLocalizedValue(getActivity(), "rating_alert_message_already_rated");
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result whose KEY_TYPE equals the speaker content type "1" triggers a
		// reload; a blank or different type is ignored.
		if (Activity.RESULT_OK == resultCode && data != null) {
			String keyType = data.getStringExtra("KEY_TYPE");
			if (TextHelper.isBlank(keyType)) {
				return;
			}

			String contentType = "1";
			if (contentType.equals(keyType)) {
				refreshRating(speakerId);
			}
		}
	}

	private void refreshRating(String contentId) {
		// Reloads with the remembered mode only when the speaker and the event still allow ratings
		// or reviews. When the rating launcher was absent, ratingsAllowed and reviewsAllowed are
		// empty and nothing reloads.
		boolean bAllowSpeakerRatings = speaker.has("allowspeakerrating") && speaker.getString("allowspeakerrating").equals("1") ? true : false;
		boolean bAllowSpeakerReviews = speaker.has("allowspeakerreview") && speaker.getString("allowspeakerreview").equals("1") ? true : false;
		if ((bAllowSpeakerRatings && ratingsAllowed.equals("1"))
				|| (bAllowSpeakerReviews && reviewsAllowed.equals("1"))) {
			startLoadTask(pendingRatingType, contentId);
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a pending load so it cannot bind after the views are gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // After this the view, id and speaker row are null until onCreateView runs again, so the
        // click and menu handlers depend on a live view.
        rootView = null;
        speakerId = null;
        speaker = null;
    }
}
