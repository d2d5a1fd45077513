/*
 * Shows one registrant's detail screen for event check-in and lets the operator check that
 * registrant in or out. onCreate reads the registrant id and the optional parent, result and error
 * arguments. onViewCreated loads the registrant row and builds the header, contact rows and, when
 * the event's "eseating" setting is "1", a swipeable seating pager with dot indicators. Tapping a
 * check button tags the registrant row with an operation and queues it; performTask dispatches
 * that operation, and onPostTask maps the returned result code to an error banner or to
 * showCheckInResult. The last successful result code is kept in checkInResult and handed back as
 * the activity result when shouldHideTitle runs.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.AppConfig.Logger;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ColorUtils;

import java.util.List;

public class RegistrantDetailFragment extends CheckInOutBase implements View.OnClickListener {
	/**
	 * Arguments
	 * id, parenttype, parentid, result, error
	 */
	private String registrantId;
	/**
	 * Taken from the "parenttype" and "parentid" arguments and passed unchanged to processCheckIn
	 * or processCheckOut in performTask.
	 */
	private String parentType;
	private String parentId;
	/**
	 * Result code supplied by the caller; when non-blank, onViewCreated may fall back to the
	 * tmp_registrant table and replays the code through showCheckInResult.
	 */
	private String resultArg;
	/**
	 * Used only together with resultArg, to detect the invalid-registrant case in onViewCreated.
	 */
	private String errorArg;

	private ImageView pictureView;
	private TextView nameView;
	private TextView companyView;

	/**
	 * Both buttons carry the registrant DataRow as their tag, and onClick reads it back from
	 * there.
	 */
	private ImageView checkInButton;
	private ImageView checkOutButton;
	private TextView statusView;
	private TextView categoryView;

	/**
	 * Error banner made visible by showError and hidden again by the bt_close_error branch of
	 * onClick.
	 */
	private View error_container;
	
	/**
	 * Set by onPostTask only for the check-in success, already-checked-in and check-out success
	 * codes; returnCheckInResult sends it back to the caller. The local DataRow of the same name
	 * in performTask is a different variable.
	 */
	private String checkInResult;
	private View checkInMsgView;
	private ScrollView scrollView;
	/**
	 * Assigned only when seating is shown; the touch listener and the page listener that use it
	 * exist only in that branch.
	 */
	private ViewPager seatingPager;



	/**
	 * Item id of the Close menu entry; because it is a final int initialised with a constant, it
	 * can serve as a case label in onOptionsItemSelected.
	 */
	private final int idClose = 55;
	/**
	 * Holds one ImageView per seating page in pager order, so child index i must match pager
	 * position i for setSelectedIndicator to work.
	 */
	private LinearLayout seatIndicator;
	private Drawable selectedIndicator;
	private Drawable unselectedIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		
		// Without a non-blank id the fragment navigates back and returns early, so
		// setHasOptionsMenu is never called and no Close item is added.
		if (args == null || TextHelper.isBlank(args.getString("id"))) {
			FormNavigator.goBack(this);
			Logger.logTagged("CheckIn Registrant Detail", "Id not found");
			return;
		}

		registrantId = args.getString("id");
		parentType = getArguments().getString("parenttype");
		parentId = getArguments().getString("parentid");
		resultArg = args.getString("result");
		errorArg = args.getString("error");

		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_check_in_registrant_detail, container, false);
	}

	@SuppressWarnings("ResourceType")
	@Override
	public void onViewCreated(final View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		v.setBackgroundColor(Color.parseColor("#f4f6f8"));

		// Both layout params are captured before branching so that the invalid-registrant path and
		// the normal path can each resize the picture block and push the detail view below it.
		// Without an image the block is 120dp and the top margin 80dp; with an image it is 220dp
		// and 180dp, so the detail overlaps the picture by 40dp either way.
		final RelativeLayout.LayoutParams viewLP = (RelativeLayout.LayoutParams) v.findViewById(R.id.view_detail).getLayoutParams();
		View llPic = v.findViewById(R.id.ll_pic);
		final RelativeLayout.LayoutParams picLP = (RelativeLayout.LayoutParams) llPic.getLayoutParams();
		v.findViewById(android.support.design.R.id.container).setMinimumHeight(ViewStyler.dp(80));

		statusView = (TextView) v.findViewById(R.id.tv_check_in_status);
		categoryView = (TextView) v.findViewById(R.id.tv_category);
		nameView = (TextView) v.findViewById(R.id.tv_name);
		companyView = (TextView) v.findViewById(R.id.tv_company);
		pictureView = (ImageView) v.findViewById(R.id.iv_picture);
		checkInButton = (ImageView) v.findViewById(R.id.iv_check_in);
		checkOutButton = (ImageView) v.findViewById(R.id.iv_check_out);
		checkInMsgView = v.findViewById(R.id.ll_check_in_msg);
		scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
		
		// Check-in settings row for the current event; its "eseating" flag gates the seating pager
		// and "disablecheckout" gates the check-out button, and both count as "0" when missing.
		DataRow settings = DatabaseHelper.queryFirst("checkinsettings", "eventid", CurrentEvent.getInstance().getEventId());
		View llSeating = v.findViewById(R.id.ll_seating);
		if (settings.getString("eseating", "0").equals("1")) {
			// One row per seating assignment of this registrant in the current event; each row
			// becomes one pager page.
			List<DataRow> seatingList = DatabaseHelper.queryAll("registranteseatingdata", "eventid =? AND registrantid=?", new String[]{CurrentEvent.getInstance().getEventId(), registrantId});
			if (seatingList.size() > 0) {
				llSeating.setVisibility(View.VISIBLE);
				int backgroundColor = ThemeColors.getColor("navbarColor");
				int textColor = ThemeColors.getColor("navigationColor");
				llSeating.setVisibility(View.VISIBLE);
				llSeating.setBackgroundColor(backgroundColor);
				seatingPager = (ViewPager) llSeating.findViewById(R.id.view_pager_seating);
				SeatingPagerAdapter seatingAdapter = new SeatingPagerAdapter(getActivity(), seatingList, backgroundColor, textColor);
				seatingPager.setAdapter(seatingAdapter);
				// Hand the gesture to the pager or the scroll view depending on the drag direction
				seatingPager.setOnTouchListener(new View.OnTouchListener() {
					int startX, startY;
					int threshold = 30;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								startX = (int) event.getRawX();
								startY = (int) event.getRawY();
								break;
							case MotionEvent.ACTION_MOVE:
								// Distances are measured from the ACTION_DOWN point in raw screen
								// pixels, and a move decides nothing until its dominant axis
								// exceeds 30. For example, 10px across and 45px down counts as
								// vertical: the pager's parent is allowed to intercept and the
								// scroll view's parent is not.
								int disX = Math.abs((int) event.getRawX() - startX);
								int disY = Math.abs((int) event.getRawY() - startY);
								if (disY > disX && disY > threshold) {
									seatingPager.getParent().requestDisallowInterceptTouchEvent(false);
									scrollView.getParent().requestDisallowInterceptTouchEvent(true);

								} else if (disX > disY && disX > threshold) {
									seatingPager.getParent().requestDisallowInterceptTouchEvent(true);
									scrollView.getParent().requestDisallowInterceptTouchEvent(false);
								}
								break;

							case MotionEvent.ACTION_UP:
								// On release both flags are cleared, so the next gesture starts
								// with default interception.
								scrollView.getParent().requestDisallowInterceptTouchEvent(false);
								seatingPager.getParent().requestDisallowInterceptTouchEvent(false);
								break;
						}
						// Returning false leaves the event to the pager's own handling; this
						// listener only adjusts interception.
						return false;
					}
				});
				seatIndicator = (LinearLayout) v.findViewById(R.id.ll_seat_indicator);
				int count = seatingList.size();
				// The list is non-empty here, so this hides the dots only when there is exactly
				// one page.
				if (count <= 1) {
					seatIndicator.setVisibility(View.GONE);
				} else {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// These margins are 16 raw pixels and are not converted through ViewStyler.dp.
					lp.leftMargin = 16;
					lp.rightMargin = 16;
					// The selected dot uses the navigation text colour and the others are gray;
					// dot 0 starts selected to match the pager's initial page.
					selectedIndicator = ColorUtils.buildGradientDrawable(1, textColor, 0, 0, 0, 24, 24);
					unselectedIndicator = ColorUtils.buildGradientDrawable(1, Color.GRAY, 0, 0, 0, 24, 24);
					for (int i = 0; i < count; i++) {
						ImageView indicator = new ImageView(getContext());
						if (i == 0) {
							indicator.setImageDrawable(selectedIndicator);
						} else {
							indicator.setImageDrawable(unselectedIndicator);
						}

						seatIndicator.addView(indicator, lp);
					}

					// Only onPageSelected does work: it moves the highlight to the new page's dot.
					seatingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

						}

						@Override
						public void onPageSelected(int position) {
							setSelectedIndicator(position);

						}

						@Override
						public void onPageScrollStateChanged(int state) {

						}
					});
				}

			} else {
				llSeating.setVisibility(View.GONE);
			}

		} else {
			llSeating.setVisibility(View.GONE);
		}

		
		error_container = v.findViewById(R.id.view_error);

		nameView.setTextColor(ThemeColors.getColor("textcolor"));
		companyView.setTextColor(ThemeColors.getColor("textcolor"));

        /* Invalid registrant reported through the arguments */
        if (!TextHelper.isBlank(resultArg) && !TextHelper.isBlank(errorArg)
                && "RESULT_INVALID_REGISTRANT".equals(resultArg) && "Invalid registrant".equals(errorArg)) {
            // The raw id is shown as the name, because no registrant row is looked up in this
            // case.
            nameView.setText(registrantId);

            picLP.height = ViewStyler.dp(120);
            viewLP.setMargins(0, ViewStyler.dp(80), 0, 0);
            llPic.setBackgroundColor(ThemeColors.getColor("navbarColor"));
            pictureView.setVisibility(View.GONE);

            checkInMsgView.setVisibility(View.VISIBLE);
            checkInMsgView.setBackgroundColor(Color.parseColor("#EC1C19"));
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(Localization.getLocalizedValue(getContext(), "checkin_label_invalid_registrant").toUpperCase());
        } else {
            DataRow tmp;
            // Both branches first ask CheckinManager; only when a result code was passed and no
            // row with an "id" came back does the lookup fall back to tmp_registrant, keyed by the
            // same id.
            if (TextHelper.isBlank(resultArg)) {
                tmp = CheckinManager.findRegistrantById(registrantId);
            } else {
                tmp = CheckinManager.findRegistrantById(registrantId);
                if (!tmp.hasValue("id")) {
                    tmp = DatabaseHelper.queryFirst("tmp_registrant", "id", registrantId);
                }
            }
            final DataRow registrant = tmp;

            // The same DataRow instance is tagged on both buttons, so the "operation" value
            // onClick writes into it is shared by both.
            checkInButton.setTag(tmp);
            checkInButton.setOnClickListener(this);
            // The check-out button is shown and wired only when "disablecheckout" is "0" or
            // missing.
            if (settings.getString("disablecheckout", "0").equals("0")) {
                checkOutButton.setVisibility(View.VISIBLE);
                checkOutButton.setTag(tmp);
                checkOutButton.setOnClickListener(this);
            } else {
                checkOutButton.setVisibility(View.GONE);
            }
            v.findViewById(R.id.view_check_in).setVisibility(View.VISIBLE);
            final String firstName = registrant.getString("firstname");
            final String name = registrant.getString("name");

            // With firstname "Ann" and name "Lee" this builds "Ann Lee"; with only a firstname it
            // keeps a trailing space, as in "Ann ".
            StringBuilder display_name = new StringBuilder();
            if (!TextHelper.isBlank(firstName)) {
                display_name.append(firstName);
                display_name.append(" ");
            }
            if (!TextHelper.isBlank(name)) {
                display_name.append(name);
            }
            nameView.setText(display_name);
            String imageUrl = registrant.getString("imageurl");

            // Without an image URL the picture block shrinks and takes the navbar colour instead
            // of showing a picture.
            if (TextHelper.isBlank(imageUrl)) {
                picLP.height = ViewStyler.dp(120);
                viewLP.setMargins(0, ViewStyler.dp(80), 0, 0);
                v.findViewById(R.id.ll_pic).setBackgroundColor(ThemeColors.getColor("navbarColor"));
                pictureView.setVisibility(View.GONE);
            } else {
                int height = ViewStyler.dp(220);
                int width = getResources().getDisplayMetrics().widthPixels;
                picLP.height = height;
                viewLP.setMargins(0, ViewStyler.dp(180), 0, 0);
                pictureView.setVisibility(View.VISIBLE);
                ImageUtil.loadWithOptions(getContext(), pictureView, imageUrl, height, width, R.drawable.icon_exhibitors);
                // The check-in message bar is drawn at half opacity only when a picture sits
                // behind it.
                checkInMsgView.setAlpha(0.5f);
            }

            String company = registrant.getString("company");
            String function = registrant.getString("function");

            // Function "CTO" and company "Acme" give "CTO at Acme"; with only one of them set,
            // that value alone is shown. With neither, companyView keeps the visibility it has in
            // the layout.
            StringBuilder display_company = new StringBuilder();
            if (!TextHelper.isBlank(function)) {
                display_company.append(function);
            }
            if (!TextHelper.isBlank(display_company.toString()) && !TextHelper.isBlank(company)) {
                display_company.append(" at ");
            }
            if (!TextHelper.isBlank(company)) {
                display_company.append(company);
            }

            if (!TextHelper.isBlank(display_company.toString())) {
                companyView.setVisibility(View.VISIBLE);
                companyView.setText(display_company.toString());
            }

            if (registrant.hasValue("description")) {
                // The description is treated as HTML and rendered through Html.fromHtml.
                Cell cell = ViewStyler.addDescription(v, Html.fromHtml(registrant.getString("description")));
                cell.setBackgroundDrawable(ViewStyler.getRowBackground());
                cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

			// The email row is added without a hasValue check, unlike the rows that follow;
			// tapping it opens an email to that address.
			ViewStyler.addRow(v, registrant.getString("email"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.sendEmail(getActivity(), registrant.getString("email"));
                }
            }, ViewStyler.getIconDrawable(getActivity(), R.drawable.icon_email, ThemeColors.getColor("actionImageOverlayColor")))
					.setBackgroundDrawable(ViewStyler.getRowBackground());

            if (registrant.hasValue("phonenr")) {
                ViewStyler.addRow(v, registrant.getString("phonenr"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fragment itself is passed to callNumber along with the activity.
                        IntentUtils.callNumber(getActivity(), registrant.getString("phonenr"), RegistrantDetailFragment.this);
                    }
                }, ViewStyler.getIconDrawable(getActivity(), R.drawable.icon_tel, ThemeColors.getColor("actionImageOverlayColor")))
						.setBackgroundDrawable(ViewStyler.getRowBackground());
            }

            if (registrant.hasValue("country")) {
                // The country row has no click listener and gets no row background.
                ViewStyler.addRow(v, registrant.getString("country"), null, ViewStyler.getIconDrawable(getActivity(),
                        R.drawable.icon_flag, ThemeColors.getColor("actionImageOverlayColor")));
            }

            if (registrant.hasValue("address")) {
                ViewStyler.addRow(v, registrant.getString("address"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.openMap(getActivity(), registrant.getString("address"));
                    }
                }, ViewStyler.getIconDrawable(getActivity(), R.drawable.icon_navigate_white, ThemeColors.getColor("actionImageOverlayColor")))
						.setBackgroundDrawable(ViewStyler.getRowBackground());
            }

            ViewStyler.setupActions(this, registrantId, v);

            // When a result code was passed in, it is replayed using the loaded row's id; the
            // invalid-registrant branch never reaches this call.
            if (!TextHelper.isBlank(resultArg)) {
                showCheckInResult(registrant.getString("id"), resultArg);
            }
        }
	}



	/**
	 * Loops over all dots and highlights only the one at the given index; position 2 of 4
	 * highlights child 2 and clears children 0, 1 and 3.
	 */
	private void setSelectedIndicator(int position) {
		int count = seatIndicator.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView indicator = (ImageView) seatIndicator.getChildAt(i);
			if (position == i) {
				indicator.setImageDrawable(selectedIndicator);
			} else {
				indicator.setImageDrawable(unselectedIndicator);
			}

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The Close action is always shown in the bar, with a literal "Close" title.
		MenuItem close = menu.add(0, idClose, 0, "Close");
		close.setIcon(R.drawable.ad_close_x);
		close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Navigates back and then still falls through to the base implementation for its
			// return value.
			case idClose:
				closeDetail();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void closeDetail() {
		FormNavigator.goBack(this);
		
	}

	private void returnCheckInResult() {
		// When no result was recorded, setResult is not called, so the caller's result is left
		// unchanged.
		if (!TextHelper.isBlank(checkInResult)) {
			Intent intent = new Intent();
			intent.putExtra("result", checkInResult);
			setResult(Activity.RESULT_OK, intent);
		}
	}

	@Override
	public boolean shouldHideTitle() {
		// Used as the hook that publishes the recorded result before the base decision about the
		// title.
		returnCheckInResult();
		return super.shouldHideTitle();
	}

	private void showCheckInResult(String id, String result) {
		List<DataRow> rows;
		StringBuilder categoryDisplay;
		// Each handled code disables the button just used at alpha 0.2, re-enables the opposite
		// one, colours the message bar (green for check-in, orange for already checked in, red for
		// check-out) and lists the categories. RESULT_ALREADY_CHECK_OUT and any unlisted code
		// change nothing.
		switch (result) {
			case "RESULT_CHECK_IN_SUCCESS":

				checkInButton.setEnabled(false);
				checkInButton.setAlpha(0.2f);
				checkInButton.setImageResource(R.drawable.ic_fill_checkin);
				checkInMsgView.setVisibility(View.VISIBLE);
				checkInMsgView.setBackgroundColor(Color.parseColor("#7ED321"));
				statusView.setVisibility(View.VISIBLE);
				// The status text reuses whatever name nameView currently shows, followed by the
				// localized label, all upper-cased.
				statusView.setText((nameView.getText() + " " + Localization.getLocalizedValue(getActivity(), "checkin_label_checked_in")).toUpperCase());
				categoryDisplay = new StringBuilder();
				// Category names are joined with commas: rows "VIP" and "Press" become "VIP,
				// Press", which is displayed as "VIP, PRESS". With no rows, categoryView is left
				// as it was.
				rows = DatabaseHelper.queryAll("registrantcategory", "registrantid", id);
				for (int i = 0; i < rows.size(); i++) {
					if (!categoryDisplay.toString().equals("")) {
						categoryDisplay.append(", ");
					}
					categoryDisplay.append(rows.get(i).getString("name"));
				}
				if (!TextHelper.isBlank(categoryDisplay.toString())) {
					categoryView.setVisibility(View.VISIBLE);
					categoryView.setText(categoryDisplay.toString().toUpperCase());
				}


				checkOutButton.setEnabled(true);
				checkOutButton.setAlpha(1f);
				checkOutButton.setImageResource(R.drawable.ic_checkout);

				break;
			case "RESULT_ALREADY_CHECK_IN":

				checkInButton.setEnabled(false);
				checkInButton.setAlpha(0.2f);
				checkInButton.setImageResource(R.drawable.ic_fill_already_checkin);
				checkInMsgView.setVisibility(View.VISIBLE);
				checkInMsgView.setBackgroundColor(Color.parseColor("#F5A623"));
				statusView.setVisibility(View.VISIBLE);	
				statusView.setText((nameView.getText() + " " + Localization.getLocalizedValue(getActivity(), "checkin_label_alreadychecked_in")).toUpperCase());
				
				categoryDisplay = new StringBuilder();
				rows = DatabaseHelper.queryAll("registrantcategory", "registrantid", id);
				for (int i = 0; i < rows.size(); i++) {
					if (!categoryDisplay.toString().equals("")) {
						categoryDisplay.append(", ");
					}
					categoryDisplay.append(rows.get(i).getString("name"));
				}
				if (!TextHelper.isBlank(categoryDisplay.toString())) {
					categoryView.setVisibility(View.VISIBLE);
					categoryView.setText(categoryDisplay.toString().toUpperCase());
				}

				checkOutButton.setEnabled(true);
				checkOutButton.setAlpha(1f);
				checkOutButton.setImageResource(R.drawable.ic_checkout);


				break;
			case "RESULT_CHECK_OUT_SUCCESS":

				checkOutButton.setEnabled(false);
				checkOutButton.setAlpha(0.2f);
				checkOutButton.setImageResource(R.drawable.ic_fill_checkout);
				checkInMsgView.setVisibility(View.VISIBLE);
				checkInMsgView.setBackgroundColor(Color.parseColor("#EC1C19"));
				statusView.setVisibility(View.VISIBLE);	
				statusView.setText((nameView.getText() + " " + Localization.getLocalizedValue(getActivity(), "checkin_label_checked_out")).toUpperCase());

				categoryDisplay = new StringBuilder();
				rows = DatabaseHelper.queryAll("registrantcategory", "registrantid", id);
				for (int i = 0; i < rows.size(); i++) {
					if (!categoryDisplay.toString().equals("")) {
						categoryDisplay.append(", ");
					}
					categoryDisplay.append(rows.get(i).getString("name"));
				}
				if (!TextHelper.isBlank(categoryDisplay.toString())) {
					categoryView.setVisibility(View.VISIBLE);
					categoryView.setText(categoryDisplay.toString().toUpperCase());
				}

				checkInButton.setEnabled(true);
                checkInButton.setAlpha(1f);
				checkInButton.setImageResource(R.drawable.ic_checkin);


				break;
			case "RESULT_ALREADY_CHECK_OUT":
				break;
		}

	}

	@Override
	public Object performTask(String requestTag, Object result) {
		// A row without "scancode", or with an operation other than the two handled here, yields
		// null, which onPostTask reports as a generic error toast. Otherwise the row is processed
		// with the parent arguments and returned so that onPostTask can read its "result" key.
		DataRow checkInResult = (DataRow) result;
		if (!checkInResult.hasValue("scancode")) {
			checkInResult = null;
		} else {
			switch (checkInResult.getString("operation")) {
				case "OPERATION_CHECK_IN":
					processCheckIn(parentType, parentId, checkInResult);
					break;
				case "OPERATION_CHECK_OUT":
					processCheckOut(parentType, parentId, checkInResult);
					break;
				default:
					checkInResult = null;
					break;
			}
		}

		return checkInResult;
	}

	@Override
	public void onPostTask(String requestTag, Object result) {
		if (result == null) {
			Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
			return;
		}
		DataRow res = (DataRow) result;
		// A row with no "result" key is treated as RESULT_FAILED and shows the row's own "error"
		// text.
		switch (res.getString("result", "RESULT_FAILED")) {
			case "RESULT_FAILED":
					showError(res.getString("error"));
				break;
			case "RESULT_ACCESS_DENIED":
					showError(Localization.getLocalizedValue(getContext(), "checkin_label_access_denied"));
				break;
			case "RESULT_INVALID_REGISTRANT":
					showError(Localization.getLocalizedValue(getContext(), "checkin_label_invalid_code"));
				break;
			case "RESULT_CHECK_IN_SUCCESS":
			case "RESULT_ALREADY_CHECK_IN":
			case "RESULT_CHECK_OUT_SUCCESS":
					// Only these three codes update the screen and are recorded for returning to
					// the caller.
					showCheckInResult(res.getString("id"), res.getString("result"));
					checkInResult = res.getString("result");
				break;
			case "RESULT_ALREADY_CHECK_OUT":
			// Already-checked-out and queued results change nothing on screen.
			case "RESULT_ADDED_TO_QUEUE":
				break;
			default:
				Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();

		}
	}

	private void showError(String error) {
		// The banner stays visible until the bt_close_error branch of onClick hides it.
		error_container.setVisibility(View.VISIBLE);
		TextView tv = (TextView) error_container.findViewById(R.id.error_msg);
		tv.setText(error);
	}
	
	@Override
	public void onClick(View v) {
		// The registrant row is recovered from the tapped button's tag, and the operation is
		// written into its values map before the row is handed to a base-class queue method.
		// performTask later switches on that "operation" value.
		switch (v.getId()) {
			case R.id.iv_check_in:
				DataRow registrant = (DataRow) v.getTag();
				registrant.values.put("operation", "OPERATION_CHECK_IN");
				queueCheckOut(registrant);
				break;
			case R.id.iv_check_out:
				DataRow registrant2 = (DataRow) v.getTag();
				registrant2.values.put("operation", "OPERATION_CHECK_OUT");
				queueCheckIn(registrant2);
				break;
			case R.id.bt_close_error:
				error_container.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Builds one page per seating row; the localized plan, table and seat labels are fetched once
	 * in the constructor rather than on every page.
	 */
	public class SeatingPagerAdapter extends PagerAdapter {
		private List<DataRow> seatings;
		private int backgroundColor;
		private int textColor;
		private LayoutInflater inflater;
		private String planLabel;
		private String tableLabel;
		private String seatLabel;

		public SeatingPagerAdapter(Context context, List<DataRow> seatings, int backgroundColor, int textColor) {
			this.backgroundColor = backgroundColor;
			this.seatings = seatings;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			planLabel = Localization.getLocalizedValue(context, "checkin_label_seating_plan");
			tableLabel = Localization.getLocalizedValue(context, "checkin_label_table");
			seatLabel = Localization.getLocalizedValue(context, "checkin_label_seat");
			this.textColor = textColor;
		}
		@Override
		public int getCount() {
			return seatings.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the page view itself, as returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = inflater.inflate(R.layout.layout_seating_check_in, container, false);
			v.setBackgroundColor(backgroundColor);

			TextView tvSeatingAreaHeading = (TextView) v.findViewById(R.id.text_view_seating_area_heading);
			TextView tvSeatingArea = (TextView) v.findViewById(R.id.text_view_seating_area);
			TextView tvTableNameHeading = (TextView) v.findViewById(R.id.text_view_table_name_heading);
			TextView tvTableName = (TextView) v.findViewById(R.id.text_view_table_name);
			TextView tvSeatNameHeading = (TextView) v.findViewById(R.id.text_view_seat_name_heading);
			TextView tvSeatName = (TextView) v.findViewById(R.id.text_view_seat_name);
			tvSeatingAreaHeading.setTextColor(textColor);
			tvSeatingArea.setTextColor(textColor);
			tvTableNameHeading.setTextColor(textColor);
			tvTableName.setTextColor(textColor);
			tvSeatNameHeading.setTextColor(textColor);
			tvSeatName.setTextColor(textColor);
			// Each heading and value is filled only when its key is present; otherwise the
			// layout's own text stays. For example, table label "Table" yields the heading "Table
			// / #".
			if (seatings.get(position).hasValue("planname")) {
				tvSeatingAreaHeading.setText(planLabel);
				tvSeatingArea.setText(seatings.get(position).getString("planname").toUpperCase());
			}

			if (seatings.get(position).hasValue("tablename")) {
				tvTableNameHeading.setText(tableLabel + " / #");
				tvTableName.setText(seatings.get(position).getString("tablename").toUpperCase());
			}

			if (seatings.get(position).hasValue("seatnumber")) {
				tvSeatNameHeading.setText(seatLabel + " #");
				tvSeatName.setText(seatings.get(position).getString("seatnumber").toUpperCase());
			}


			// The page is added to the container here and removed in destroyItem, as the
			// PagerAdapter contract requires.
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
