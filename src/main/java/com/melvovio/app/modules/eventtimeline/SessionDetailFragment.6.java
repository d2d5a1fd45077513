package com.melvovio.app.modules.eventtimeline;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.Cell;
import java.util.ArrayList;
import java.util.List;

// Session detail screen: attendee list, adding the session to or removing it
// from the user's agenda, and click handling for the session's controls.
public class SessionDetailFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {

	private ImageView starIcon;
	private boolean isMyAgenda;
	private boolean fifthTrackVisible;
	private TextView subtitleView;
	private TextView headerView;
	private LinearLayout contentLayout;
	private boolean agendaMode;
	private volatile String sessionId;
	private Cell cell;
	private ProgressBar progressBar;
	View rootView;
	DataRow session;

	private void openLogin() {
		Intent intent = Login.createIntent(getActivity());
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		getActivity().startActivityForResult(intent, 0);
	}

	private void showAttendees() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		final List<DataRow> attendees = loadAttendees(sessionId);

		// Only meeting sessions (flag "1") with at least one attendee get a cell; otherwise
		// nothing is built and any earlier cell is left as it was.
		if (session.getOrDefault("meeting", "0").equals("1")) {
			if (attendees.size() > 0) {
				Drawable ic_accept = getContext().getResources().getDrawable(
						R.drawable.meeting_accepted);
				// ImageSpan draws the drawable at its bounds, so each icon is fixed at 48x48 px;
				// without bounds it would have zero size.
				ic_accept.setBounds(0, 0, 48, 48);

				Drawable ic_decline = getContext().getResources().getDrawable(
						R.drawable.meeting_declined);
				ic_decline.setBounds(0, 0, 48, 48);

				Drawable ic_pending = getContext().getResources().getDrawable(
						R.drawable.meeting_pending);
				ic_pending.setBounds(0, 0, 48, 48);

				int size = attendees.size();
				CharSequence meetingLabel = "";

				for (int i = 0; i < size; i++) {
					DataRow currentRow = attendees.get(i);
					// The leading "X" is a placeholder character that the image span over range
					// 0..1 replaces with the status icon.
					SpannableString curstr = new SpannableString("X "
							+ currentRow.get("firstname") + " "
							+ currentRow.get("name"));

					// Any status other than "confirmed" or "declined" shows the pending icon.
					curstr.setSpan(
							currentRow.get("meetingstatus").equals("confirmed") ? new ImageSpan(
									ic_accept, ImageSpan.ALIGN_BOTTOM)
									: currentRow.get("meetingstatus").equals(
											"declined") ? new ImageSpan(
											ic_decline, ImageSpan.ALIGN_BOTTOM)
											: new ImageSpan(ic_pending,
													ImageSpan.ALIGN_BOTTOM),
							0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					// The first entry is taken as is so the label has no leading newline; later
					// entries are joined with TextUtils.concat, which keeps the icon spans.
					meetingLabel = meetingLabel.equals("") ? curstr : TextUtils
							.concat(meetingLabel, "\n", curstr);
				}
				// Empties the cell from a previous call before a new one is built.
				if (cell != null) {
					cell.removeAllViews();
				}
				cell = ViewStyler.makeCell(rootView,
						new SpannableString(meetingLabel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// With one attendee the detail page opens directly; with more, the
								// session's attendee list opens. The list checked is the one
								// loaded when the cell was built.
								if (attendees.size() == 1) {
									Intent i = new Intent();
									i.putExtra("id",
											attendees.get(0).get("id"));
									FormNavigator
											.navigateToClassName(
													getActivity(),
													i,
													FormNavigator.ATTENDEE_DETAIL,
													Localization.getLocalizedValue(
															getActivity(),
															"attendee_title_detail"));
								} else {
									Intent i = new Intent();
									i.putExtra("sessionid", sessionId);
									i.putExtra("eventid",
											session.get("eventid"));
									FormNavigator
											.navigateToClassName(
													getActivity(),
													i,
													FormNavigator.SESSION_DETAIL,
													Localization.getLocalizedValue(
															getActivity(),
															"attendee_title_detail"));
								}

							}
						}, 0, ViewStyler.tintDrawable(getActivity(),
								R.drawable.icon_contact,
								ThemeColors.getColor("actionImageOverlayColor")));
				cell.setBackgroundDrawable(ViewStyler.cellBackground());
				cell.setLayoutParams(params);
			}
		}

	}

	/**
	 * A null id is formatted as the text "null", so the query then looks for sessions stored with
	 * that literal id.
	 */
	private List<DataRow> loadAttendees(String sessionid) {
		// single quotes are doubled so the id cannot break out of the SQL literal
		return DatabaseHelper
				.queryRaw(String
						.format("SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid WHERE persprog.sessionid == '%1$s' ORDER BY firstname, name",
								sessionid == null ? null : sessionid.replace("'", "''")));
	}

	// ***********EVENTS***********
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accept: {
			updateMeetingStatus(v.getId());
			break;
		}
		case R.id.decline: {
			Intent i = new Intent();
			i.putExtra("id", session.get("id"));
			FormNavigator.navigateToClassName(getActivity(), i,
					FormNavigator.DECLINE_TARGET, session.get("name"));
			break;
		}
		case R.id.iv_agenda: {
			toggleAgenda();
			break;
		}
		case R.id.view_rating:
		case R.id.view_review:
		case R.id.view_review_agenda: {
			// The tag carries the session row for these views; this local hides the field of the
			// same name.
			DataRow session = (DataRow) v.getTag();
			submitRatingIfAllowed(session);
			break;
		}
		default:
			break;
		}
	}

	private void toggleAgenda() {
		// Reloads the row so that date, times and the full flag reflect what is stored now; the
		// field is replaced.
		session = DatabaseHelper.queryFirst("sessions", "id",
				sessionId);
		// Branches that end here hide the bar again; the dialog, local add and load branches leave
		// it visible.
		progressBar.setVisibility(View.VISIBLE);

		String date = session.get("date");
		String starttime = session.get("starttime");
		String endtime = session.get("endtime");

		boolean isSessionFull = session.get("isfull")
				.equalsIgnoreCase("1") ? true : false;

		// Local mode keeps the agenda on the device, keyed by ANDROID_ID; otherwise the user must
		// be online and logged in.
		if (AgendaSettings.getInstance().isStoreLocally()) {
			if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(
						getActivity(),
						Localization
								.getLocalizedValue(
										getActivity(),
										"agenda_info_msg_not_allow_to_perform_this_action"),
						Toast.LENGTH_LONG).show();
			} else {

				// Without login Session
				if (!isMyAgenda) {
					// already added a session & parallel sessions not blocked
					if (!AgendaSettings.getInstance()
							.isParallelSessionsBlocked()
							&& AgendaSettings.getInstance().hasSession(date,
									starttime, endtime)) {
						// Parallel sessions are allowed but the slot is taken, so the user is
						// asked whether to replace the earlier session.
						showAgendaConfirmDialog(
								AgendaSettings.getInstance().findSessions(date,
										starttime, endtime),
								true,
								Localization
										.getLocalizedValue(
												getActivity(),
												"persprog_alert_message_already_scheduled_session_delete_prev"),
								session);

					} else if (isSessionFull) {
						Toast.makeText(
								getActivity(),
								Localization
										.getLocalizedValue(
												getActivity(),
												"session_label_full"),
								Toast.LENGTH_LONG).show();
						progressBar.setVisibility(View.GONE);
					} else {
						// Reached when parallel sessions are blocked or there is no overlap; an
						// overlap here only warns, and the session is still added.
						if (AgendaSettings.getInstance().hasSession(date,
								starttime, endtime)) {
							Toast.makeText(
									getActivity(),
									Localization
											.getLocalizedValue(
													getActivity(),
													"persprog_alert_message_already_scheduled_session"),
									Toast.LENGTH_LONG).show();
						}
						addAgendaLocally(session, false);
					}

				} else {
					List<DataRow> sessions = new ArrayList<DataRow>();
					sessions.add(session);
					showAgendaConfirmList(
							sessions,
							true,
							Localization
									.getLocalizedValue(
											getActivity(),
											"agenda_remove_alert_message"));
				}

			}

		} else {

			// With login Session
			if (AppUtils.isOnline(getActivity())) {
				if (AgendaSettings.getInstance().isMyAgendaReadOnly()) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(
							getActivity(),
							Localization
									.getLocalizedValue(
											getActivity(),
											"agenda_info_msg_not_allow_to_perform_this_action"),
							Toast.LENGTH_LONG).show();

				} else {
					// A user without an id counts as not logged in.
					if (LoginChecker.getCurrentUser((Context) getActivity()) == null
							|| LoginChecker.getCurrentUser((Context) getActivity()).get(
									"id") == null) {
						openLogin();
						progressBar.setVisibility(View.GONE);
					} else {

						if (!isMyAgenda) {
							if (!AgendaSettings.getInstance()
									.isParallelSessionsBlocked()
									&& AgendaSettings.getInstance().hasSession(
											date, starttime, endtime)) {

								showAgendaConfirmDialog(
										AgendaSettings.getInstance()
												.findSessions(date, starttime,
														endtime),
										false,
										Localization
												.getLocalizedValue(
														getActivity(),
														"persprog_alert_message_already_scheduled_session_delete_prev"),
										session);
							} else {

								// A full session only warns here; the request below still runs.
								if (isSessionFull) {
									Toast.makeText(
											getActivity(),
											Localization
													.getLocalizedValue(
															getActivity(),
															"session_label_full"),
											Toast.LENGTH_LONG).show();
									progressBar.setVisibility(View.GONE);
								}

								if (AgendaSettings.getInstance().hasSession(
										date, starttime, endtime)) {
									Toast.makeText(
											getActivity(),
											Localization
													.getLocalizedValue(
															getActivity(),
															"persprog_alert_message_already_scheduled_session"),
											Toast.LENGTH_LONG).show();
								}
								loadAgendaForSession(session);

							}
						} else {
							List<DataRow> sessions = new ArrayList<DataRow>();
							sessions.add(session);
							showAgendaConfirmList(
									sessions,
									false,
									Localization
											.getLocalizedValue(
													getActivity(),
													"agenda_remove_alert_message"));
						}
					}
				}
			} else {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(
						getActivity(),
						Localization.getLocalizedValue(getActivity(),
								StringKeys.AskQuestionStrings.checkinNoInternetLabelAsk),
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Upsert keyed by sessionid, so a session has at most one local agenda row. The bar is hidden
	 * in finally whether the write succeeds or fails.
	 */
	public void addAgendaLocally(Object session, boolean showToast) {
		String android_id = Settings.Secure.getString(getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		DataRow dr = (DataRow) session;
		String sessionid = dr.get("id");
		ContentValues cv = new ContentValues();
		cv.put("sessionid", dr.get("id"));
		cv.put("eventid", EventManager.getInstance().getEventId());
		cv.put("registrantid", android_id);

		try {
			DataRow d = DatabaseHelper.queryFirst("myagenda", "sessionid", sessionid);
			// A result without "id" means no row exists yet for this session.
			if (d.hasKey("id")) {
				DatabaseHelper.updateRow("myagenda", cv, "sessionid=?", new String[]{sessionid});
			} else {
				DatabaseHelper.insertRow("myagenda", cv);
			}
			// The header or star is updated only when the changed session is the one on screen;
			// ids are compared ignoring case.
			if (agendaMode && sessionid.equalsIgnoreCase(this.sessionId)) {
				// With the fifth track visible the registration status view replaces the star
				// icon.
				if (fifthTrackVisible) {
					setRegistrationStatus(headerView, subtitleView,
							contentLayout, false);
				} else {
					starIcon.setImageDrawable(ViewStyler.tintDrawable(
							getActivity(),
							R.drawable.ic_star_filled,
							ThemeColors.getColor("actionImageOverlayColor")));
				}
				isMyAgenda = true;
			}

		} catch (Exception e) {
			Logger.logTagged("ADD AGENDA LOCALLY",
					"Error while updating dttb MY AGENDA ADD LOCALLY "
							+ e.getMessage());
		} finally {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void removeAgendaLocally(Object oldsession, Object newsession) {
		DataRow old = (DataRow) oldsession;
		DataRow replacement = (DataRow) newsession;
		String sessionid = old.get("id");
		ContentValues cv = new ContentValues();
		cv.put("sessionid", old.get("id"));
		cv.put("eventid", EventManager.getInstance().getEventId());

		try {
			// Every row for this session is removed; a failure is only logged, and the screen is
			// still switched to "not in agenda".
			DatabaseHelper.deleteWhereEquals("myagenda", "sessionid", sessionid);
		} catch (Exception e) {
			Logger.logTagged("REMOVE AGENDA LOCALLY",
					"Error while updating db MY AGENDA REMOVE LOCALLY "
							+ e.getMessage());
		}

		if (agendaMode && sessionid.equalsIgnoreCase(this.sessionId)) {
			if (fifthTrackVisible) {
				setRegistrationRequired(headerView, subtitleView,
						contentLayout);
			} else {
				starIcon.setImageDrawable(ViewStyler.tintDrawable(
						getActivity(), R.drawable.ic_star_empty,
						Color.parseColor("#d1d1d1")));
			}
			isMyAgenda = false;
		}
		if (replacement != null) {
			// The replacement is marked as in the agenda in memory before being stored.
			// addAgendaLocally also hides the bar.
			replacement.values.put("ismyagenda", "1");
			addAgendaLocally(replacement, true);
		}
		progressBar.setVisibility(View.GONE);
	}
}
