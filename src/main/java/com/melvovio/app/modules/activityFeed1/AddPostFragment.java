/*
 * Builds a screen for writing either a comment on an activity feed post or a new post, chosen by
 * the screen type passed in the fragment arguments. Type 2 adds picture, location, social-share
 * and @-mention controls; any other type is plain comment mode. The menu action runs submit, which
 * checks connectivity and content, then sends a comment (type 1) or a post on a background thread
 * and finishes the activity with a result intent once an id comes back. The picture path is shared
 * by camera capture, gallery copy, preview, upload and cleanup in onDestroy. Tagged registrants
 * live in two collections that addMention fills and removeMention, the suggestion filter and
 * submitPost read.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ChoiceDialog;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageUtils;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioEditText;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click listener for the picture and location icons, which are wired up only in post
 * mode.
 */
public class AddPostFragment extends BaseFragment implements View.OnClickListener {
	private ProgressDialog progressDialog;

	private View imageContainer;
	private RoundedImageView profileImage;
	private TextView nameView, initialView, locationView;
	private MelvovioEditText postText;
	private ImageView postImage, shareToggle;
	private RecyclerView suggestionList;
	private SuggestionAdapter suggestionAdapter;

	/**
	 * imagePath is the one local picture file for this screen, and blank means no picture is
	 * attached. locationId comes from a KEY_LOCATION_SUCCESS activity result. extraData comes from
	 * the arguments and is sent as the post id for a comment or as the entity id for a post.
	 */
	private String imagePath, locationId, extraData;

	/**
	 * screenType stays -1 when the arguments lack KEY_SCREEN_TYPE, and onCreate then finishes the
	 * activity; 1 routes submit to the comment path, and 2 turns on the post-only controls.
	 */
	private int screenType = -1, textColor;

	private final int initialStatus = 0;
	private ProfileLoadTask loadTask;


    /**
     * Holds the last list passed to showSuggestions by reference; a null result clears it instead
     * of replacing it.
     */
    private List<DataRow> suggestions = new ArrayList<>();
    private HashMap<String, String> mentionNames;
    /**
     * Ids of registrants currently tagged. It is passed to the search so they are excluded,
     * filtered again in the adapter, and joined into the post's tagged ids. It is created in
     * addMention before mentionNames, so it is never null while mentionNames is set.
     */
    private Set<String> mentionedIds;

    /**
     * Read from the arguments, but only used when screenType is 2.
     */
    private boolean shareEnabled = false;
    private Drawable checkDrawable;

	public AddPostFragment() {

	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A retained instance keeps imagePath, the mention collections and loadTask across
		// configuration changes while the views are rebuilt in onCreateView, which is why
		// onViewCreated cancels any earlier load task.
		setRetainInstance(true);

		if (getArguments() != null) {
			screenType = getArguments().getInt("KEY_SCREEN_TYPE", -1);
			extraData = getArguments().getString("KEY_EXTRA_DATA");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
		}

		// Without a screen type no mode can be chosen, so the host activity is closed.
		if (-1 == screenType) {
			Log.i("TC : Activity Feed", "Screen type not set");
			getActivity().finish();
		}
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_add_post, container, false);

		profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
		initialView = (TextView) view.findViewById(R.id.tv_initial);
		nameView = (TextView) view.findViewById(R.id.tv_name);
		postText = (MelvovioEditText) view.findViewById(R.id.et_post_text);
		postImage = (ImageView) view.findViewById(R.id.iv_post_image);
		suggestionList = (RecyclerView) view.findViewById(R.id.rv_suggestion);
        locationView = (TextView) view.findViewById(R.id.tv_location);
        imageContainer = view.findViewById(R.id.rl_post_image);

		// The explicit text colours below are set after the theme pass, so they are what the name,
		// initial and post text end up with.
		ViewStyler.applyTheme((ViewGroup) view);
        textColor = ThemeColors.getColor("textcolor");
		initialView.setTextColor(textColor);
		nameView.setTextColor(textColor);
		postText.setTextColor(textColor);

		return view;
	}

	@Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only post mode shows the picture/location bar and sets up the share toggle and mention
		// handling; the else branch only sets comment wording.
		if (2 == screenType) {
			view.findViewById(R.id.view_add_picture_location).setVisibility(View.VISIBLE);
            int navbarColor = ThemeColors.getColor("navbarColor");
            view.findViewById(R.id.view_add_picture_location).setBackgroundColor(navbarColor);
			view.findViewById(R.id.iv_picture).setOnClickListener(this);
			view.findViewById(R.id.iv_location).setOnClickListener(this);

            ((ImageView) view.findViewById(R.id.iv_picture))
                    .setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.ic_camera,
                            ThemeColors.getColor("navigationColor")));
            ((ImageView) view.findViewById(R.id.iv_location))
                    .setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.ic_location,
                            ThemeColors.getColor("navigationColor")));

			postText.setHint(Localization.getLocalizedValue(getActivity(), "activityfeed_label_on_your_mind"));
			getActivity().setTitle(Localization.getLocalizedValue(getActivity(), "activityfeed_action_post"));

            // Tinted once here with the navbar colour and reused every time the share toggle is
            // switched on.
            checkDrawable = ViewStyler.tintDrawable(getContext(), R.drawable.ic_check, navbarColor);

            if (shareEnabled) {
                view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.VISIBLE);
                TextView shareLabel = (TextView) view.findViewById(R.id.tv_share_post_on_social_media);
                shareLabel.setTextColor(textColor);
                shareLabel.setText(Localization.getLocalizedValue(getActivity(), "activityfeed_label_share_post_social_media"));
                shareToggle = (ImageView) view.findViewById(R.id.iv_share_post_on_social_media);
                // The selected state is the value submitPost reads to decide whether to open the
                // share screen after a successful post.
                shareToggle.setSelected(false);
                shareToggle.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(final View view) {
                        // Each tap flips the selected state and swaps the icon between the
                        // unchecked drawable and the tinted check.
                        if (view.isSelected()) {
                            view.setSelected(false);
                            shareToggle.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                                    R.drawable.ic_uncheck));
                        } else {
                            view.setSelected(true);
                            shareToggle.setImageDrawable(checkDrawable);
                        }
                    }
                });
            } else {
                view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.GONE);
            }

            // Only "@" starts an explicit query. With the threshold at Integer.MAX_VALUE a plain
            // word never gets long enough to count as an implicit query, so only @-words reach the
            // query receiver.
            com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig config =
                    new com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig.Builder()
                    .setExplicitChars("@")
                    .setThreshold(Integer.MAX_VALUE)
                    .build();
            postText.setTokenizer(new com.linkedin.android.spyglass.tokenization.impl.WordTokenizer(config));

            final com.linkedin.android.spyglass.mentions.MentionSpanConfig.Builder spanBuilder =
                    new com.linkedin.android.spyglass.mentions.MentionSpanConfig.Builder();
            // Inserted mentions are drawn in blue.
            spanBuilder.setMentionTextColor(Color.BLUE);
            postText.setMentionSpanConfig(spanBuilder.build());
            // Only full deletions change state. Because every mention built in addMention uses
            // FULL_DELETE, backspacing into one removes the whole span and lands in
            // onMentionDeleted.
            postText.addMentionWatcher(new MentionsEditText.MentionWatcher() {
                @Override public void onMentionAdded(final Mentionable mentionable, final String text,
                                                     final int start, final int end) {
                }

                @Override public void onMentionDeleted(final Mentionable mentionable, final String text,
                                                       final int start, final int end) {
                    // The name given here is the "@First_Last" string that addMention returns from
                    // getSuggestiblePrimaryText(). Dropping its id lets that registrant be suggested again
                    // and keeps them out of the tagged ids sent with the post.
                    removeMention(mentionable.getSuggestiblePrimaryText());
                }

                @Override public void onMentionPartiallyDeleted(final Mentionable mentionable, final String text,
                                                       final int start, final int end) {

                }
            });

            // Each query token triggers a registrant search whose results go to this fragment's
            // own RecyclerView rather than back through the library; the returned list only names
            // the bucket.
            postText.setQueryTokenReceiver(new com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver() {
                @Override public List<String> onQueryReceived(final com.linkedin.android.spyglass.tokenization.QueryToken queryToken) {
                    loadSuggestions(queryToken.getKeywords());
                    return Arrays.asList("Registrant");
                }
            });
		} else {
			postText.setHint(Localization.getLocalizedValue(getActivity(), "activityfeed_label_your_comment"));
			getActivity().setTitle(Localization.getLocalizedValue(getActivity(), "activityfeed_action_comment"));
		}
        postText.setTextColor(textColor);

		// With the instance retained, a rebuilt view would otherwise leave an earlier profile load
		// running next to the new one.
		if (null != loadTask) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new ProfileLoadTask(this);
		loadTask.execute();
	}

    /**
     * Looks up the id for a deleted token and drops it from mentionedIds. A blank name, a null map
     * or an unknown token leaves everything unchanged; no null check is needed on mentionedIds,
     * because mentionNames is only set after it exists.
     */
    private void removeMention(final String mentionName) {
        if (null != mentionNames && !TextHelper.isBlank(mentionName)) {
            String id = mentionNames.get(mentionName);
            if (!TextHelper.isBlank(id)) {
                mentionedIds.remove(id);
            }
        }
    }

    /**
     * A blank query hides and empties the list at once. Otherwise the search runs on a new thread
     * with the current mentionedIds, which may be null, and the result is posted to the main
     * looper so showSuggestions touches views on the UI thread.
     */
    private void loadSuggestions(final String text) {
        Log.i("TC : AF", "Getting suggestion for : " + text);
        if (TextHelper.isBlank(text)) {
            suggestionList.setVisibility(View.GONE);
            if (null != suggestionAdapter) {
                suggestionAdapter.clearItems();
                suggestionAdapter.notifyDataSetChanged();
            }
        } else {
            new Thread(new Runnable() {
                @Override public void run() {
                    final List<DataRow> suggestions = new ActivityFeedRepository()
                            .searchRegistrants(getContext().getApplicationContext(), text, mentionedIds);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            showSuggestions(suggestions);
                        }
                    });
                }
            }).start();
        }
    }

    private void showSuggestions(final List<DataRow> suggestions) {
        if (null == suggestionAdapter) {
            suggestionAdapter = new SuggestionAdapter(this, textColor);
            suggestionList.setLayoutManager(new LinearLayoutManager(getContext()));
            suggestionList.setAdapter(suggestionAdapter);
        }
        suggestionAdapter.clearItems();

        if (null == suggestions) {
            this.suggestions.clear();
        } else {
            // The repository's list is kept as is, while the adapter gets its own filtered copy of
            // the rows through addItems.
            this.suggestions = suggestions;
            suggestionAdapter.addItems(suggestions);
        }

        if (suggestionAdapter.getItemCount() > 0) {
            suggestionList.setVisibility(View.VISIBLE);
        } else {
            suggestionList.setVisibility(View.GONE);
        }
        if (null == postText.getQueryTokenIfValid()) {
            suggestionList.setVisibility(View.GONE);
        } else {
            String query = postText.getQueryTokenIfValid().getTokenString();
            if (TextHelper.isBlank(query) || "@".equalsIgnoreCase(query)) {
                suggestionList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the list first, so the choice closes it even when it fails. A row without an id shows
     * an error toast, and an id already tagged is ignored, so the same registrant is never
     * inserted twice.
     */
    private void addMention(final DataRow suggestion) {
        suggestionList.setVisibility(View.GONE);

        String id = suggestion.values.get("id");
        if (TextHelper.isBlank(id)) {
            Toast.makeText(getContext(),
                    Localization.getLocalizedValue(getContext(),
                    "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else {
            if (null == mentionedIds) {
                mentionedIds = new HashSet<>();
            }
            if (!mentionedIds.contains(id)) {
                mentionedIds.add(id);

                if (null == mentionNames) {
                    mentionNames = new HashMap<>();
                }

                // Joins firstname and name with one space, then swaps every space for an
                // underscore. Firstname "Ann" and name "Lee Ross" give "@Ann_Lee_Ross"; if both
                // are blank the token is just "@".
                StringBuilder builder = new StringBuilder();
                if (!TextHelper.isBlank(suggestion.values.get("firstname"))) {
                    builder.append(suggestion.values.get("firstname"));
                }
                if (!TextHelper.isBlank(suggestion.values.get("name"))) {
                    if (!TextHelper.isBlank(builder.toString())) {
                        builder.append(" ");
                    }
                    builder.append(suggestion.values.get("name"));
                }
                final String name = "@" + builder.toString().replaceAll(" ", "_");
                mentionNames.put(name, id);

                // Display text and suggestible text are the same token, which lets
                // onMentionDeleted look the id up in mentionNames by the text it gets back.
                Mentionable mentionSpan = new Mentionable() {
                    @Override public String getTextForDisplayMode(final Mentionable.MentionDisplayMode format) {
                        return name;
                    }

                    @Override public Mentionable.MentionDeleteStyle getDeleteStyle() {
                        return Mentionable.MentionDeleteStyle.FULL_DELETE;
                    }

                    @Override public String getSuggestiblePrimaryText() {
                        return name;
                    }

                    @Override public int describeContents() {
                        return 0;
                    }

                    @Override public void writeToParcel(final Parcel parcel, final int i) {

                    }
                };
                // The span replaces the query token being typed, and focus goes back to the editor
                // so typing can go on after the mention.
                postText.insertMention(mentionSpan);
                postText.requestFocus();
            }
        }
    }

	/**
	 * Adds one always-visible action with item id 0, the id onOptionsItemSelected routes to
	 * submit.
	 */
	@Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.add(0, 0, 0, Localization.getLocalizedValue(getActivity(), "activityfeed_action_post"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case 0:
				submit();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Order of checks: no connection gives a toast and nothing else; otherwise the keyboard is
	 * hidden, then at least text or a picture is needed. An image with empty text passes here but
	 * still fails in submitComment, which needs text. Type 1 sends a comment and any other type
	 * sends a post.
	 */
	private void submit() {
		if (!AppUtils.isOnline(getContext())) {
			Toast.makeText(getContext(),
					Localization.getLocalizedValue(getActivity(), "checkin_label_no_internet"),
					Toast.LENGTH_LONG).show();
		} else {
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);

			if (TextHelper.isBlank(postText.getText().toString()) && TextHelper.isBlank(imagePath)) {
				Toast.makeText(getContext(),
						Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"),
						Toast.LENGTH_SHORT).show();
			} else {
				if (1 == screenType) {
					submitComment();
				} else {
					submitPost();
				}
			}
		}
	}

	/**
	 * A comment needs both the target id in extraData and non-blank text; any attached picture is
	 * ignored on this path.
	 */
	private void submitComment() {
		if (TextHelper.isBlank(extraData) || TextHelper.isBlank(postText.getText().toString())) {
			Toast.makeText(getContext(),
					Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"),
					Toast.LENGTH_SHORT).show();
		} else {
			showProgress();

			sendComment(getContext().getApplicationContext(), postText.getText().toString(), extraData,
					new ActivityFeedRepository.Callback() {
						// Success means data is a non-blank String id. Anything else shows the
						// error toast and leaves the screen open. Exceptions here are swallowed,
						// so a detached fragment does not crash the callback.
						@Override public void onResult(final Object status, final Object data) {
							try {
								dismissProgress();

								String commentId = null;
								if (data instanceof String) {
									commentId = (String) data;
								}
								if (TextHelper.isBlank(commentId)) {
									Toast.makeText(getActivity(),
											Localization.getLocalizedValue(getActivity(),
													"general_alert_message_something_wrong"),
											Toast.LENGTH_SHORT).show();
								} else {
									// The caller gets the new comment id under KEY_EXTRA_DATA,
									// with type KEY_COMMENT_SUCCESS telling it what was added.
									if (null != getActivity()) {
										Intent result = new Intent();
										result.putExtra("type", "KEY_COMMENT_SUCCESS");
										result.putExtra("KEY_EXTRA_DATA", commentId);
										getActivity().setResult(Activity.RESULT_OK, result);
										getActivity().finish();
									}
								}
							} catch (Exception e) {
								// Ignore exception
							}
						}
					}
			);
		}
	}

	/**
	 * Runs the repository call on a new thread with the application context the caller passes; the
	 * result comes back only through the callback.
	 */
	private void sendComment(final Context context, final String text, final String postId,
	                         final ActivityFeedRepository.Callback callback) {
		new Thread(new Runnable() {
			@Override public void run() {
				new ActivityFeedRepository().addComment(context, text, postId, callback);
			}
		}).start();
	}

	/**
	 * The progress dialog goes up before the tagged ids are joined. Ids {"12","40"} become "12,40"
	 * in HashSet iteration order, and no tags give "".
	 */
	private void submitPost() {
		showProgress();

        StringBuilder mentions = new StringBuilder();
        if (null != mentionedIds && !mentionedIds.isEmpty()) {
            for (String id : mentionedIds) {
                if (mentions.toString().isEmpty()) {
                    mentions.append(id);
                } else {
                    mentions.append(",");
                    mentions.append(id);
                }
            }
        }

		// locationId may be null and imagePath may be blank; both are passed as they are for the
		// repository to handle.
		sendPost(getContext().getApplicationContext(), extraData, postText.getText().toString(), locationId,
                imagePath, mentions.toString(), new ActivityFeedRepository.Callback() {
			@Override public void onResult(final Object status, final Object data) {
				try {
					dismissProgress();

					String postId = null;
					if (data instanceof String) {
						postId = (String) data;
					}
					if (TextHelper.isBlank(postId)) {
						Toast.makeText(getActivity(),
								Localization.getLocalizedValue(getActivity(),
										"general_alert_message_something_wrong"),
								Toast.LENGTH_SHORT).show();
					} else {
						boolean skip = false;
						if (null != getActivity()) {
							// Reads the current event's activityfeedsettings row, where moderation
							// "1" means the post is not shown at once. In that case a dialog
							// explains this and both OK and cancel finish the activity without
							// setting a result.
							DataRow dr = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", CurrentEvent.getInstance().getEventId());
							skip = dr.getString("moderation", "0").equals("1");
							if (skip) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(Localization.getLocalizedValue(getContext(), "actvityfeed_alert_title_moderation"));
								builder.setMessage(Localization.getLocalizedValue(getContext(), "actvityfeed_alert_message_moderation"));
								builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (getActivity() != null) {
											getActivity().finish();
										}
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (getActivity() != null) {
											getActivity().finish();
										}
									}
								});
								builder.show();
							} else {
								// Without moderation the caller gets KEY_POST_SUCCESS and the post
								// id. finish() only schedules closing, so the share step below
								// still runs and opens its own screen.
								Toast.makeText(getActivity(),
										Localization.getLocalizedValue(getContext(), "activityfeed_label_post_success_msg_text"),
										Toast.LENGTH_SHORT).show();
								Intent result = new Intent();
								result.putExtra("type", "KEY_POST_SUCCESS");
								result.putExtra("KEY_EXTRA_DATA", postId);
								getActivity().setResult(Activity.RESULT_OK, result);
								getActivity().finish();

                                // The event filter is folded into the column argument so the
                                // lookup matches this event's row with the new post id. Its
                                // PostImage value, or "" if there is no row, is sent along with
                                // the text and local path.
                                if (shareToggle.isSelected()) {
                                    DataRow row = DatabaseHelper.queryFirst("ActivityFeed", "eventid == " +
                                            CurrentEvent.getInstance().getEventId() + " AND id",postId);
                                    String url = "";
                                    if (null != row) {
                                        url = row.getString("PostImage");
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("KEY_TEXT", postText.getText().toString());
                                    intent.putExtra("KEY_IMAGE_URL", url);
                                    intent.putExtra("KEY_IMAGE_PATH", imagePath);
                                    intent.putExtra("id", postId);
                                    FormNavigator.navigateWithMode(getActivity(), intent,
                                            FormNavigator.SHARE_FRAGMENT, Localization
                                                    .getLocalizedValue(getContext(),
                                                            "activityfeed_title_share_post"),
                                            FormNavigator.NavigationMode.Activity, true);
                                }
							}
                        }
					}
				} catch (Exception e) {
					// Ignore exception
				}
			}
		});
	}

	/**
	 * Reuses one dialog and returns early if it is already showing, so repeated submits do not
	 * stack dialogs. It cannot be cancelled, so the user waits for the callback to dismiss it.
	 */
	private void showProgress() {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(getActivity());
		} else if (progressDialog.isShowing()) {
			return;
		}

		progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "photosharer_alert_message_uploading"));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.iv_location:
				openLocationPicker();
				break;

			case R.id.iv_picture:
				showImageChooser();
				break;
		}
	}

	/**
	 * Opens a FormNavigator screen with an empty intent. A chosen value comes back through
	 * onActivityResult, which takes any OK result whose type extra is KEY_LOCATION_SUCCESS.
	 */
	private void openLocationPicker() {
		Intent intent = new Intent();
		FormNavigator.navigateWithMode(getActivity(), intent, FormNavigator.ATTENDEE_FRAGMENT,
				Localization.getLocalizedValue(getActivity(), "attendee_title_detail"),
                FormNavigator.NavigationMode.Activity, true);
	}

	/**
	 * Static and holding only a weak reference, so the adapter does not keep the fragment alive.
	 * Each method checks the reference and does nothing once the fragment is gone.
	 */
	private static class SuggestionAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private WeakReference<AddPostFragment> fragmentRef;
		private List<DataRow> items;
        private int textColor;

        public SuggestionAdapter(final AddPostFragment fragment, final int textColor) {
            this.textColor = textColor;
            fragmentRef = new WeakReference<AddPostFragment>(fragment);
            items = new ArrayList<>();
        }

        /**
         * Drops rows whose id is already tagged, on top of the repository's exclusion, then
         * refreshes once after the loop.
         */
        public void addItems(final List<DataRow> rows) {
            if (null != fragmentRef.get()) {
                for(DataRow row : rows) {
                    if (null == fragmentRef.get().mentionedIds ||
                            !fragmentRef.get().mentionedIds.contains(row.values.get("id"))) {
                        items.add(row);
                    }
                }
                notifyDataSetChanged();
            }
        }

		@Override public SuggestionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_suggestion_item, parent, false);
			SuggestionViewHolder holder = new SuggestionViewHolder(view, textColor);
			return holder;
		}

		/**
		 * Shows the picture when there is an image URL and initials otherwise, and builds the
		 * display name the same way addMention does but with a space instead of an underscore. The
		 * row is stored as the item view's tag so the one shared click listener knows which
		 * registrant was tapped.
		 */
		@Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (null != fragmentRef.get()) {
                SuggestionViewHolder suggestionHolder = (SuggestionViewHolder) holder;

                DataRow item = items.get(position);
                String firstName = item.values.get("firstname");
                String lastName = item.values.get("name");
                String url = item.values.get("imageurl");

                // Set initials
                if (TextHelper.isBlank(url)) {
                    suggestionHolder.pictureView.setVisibility(View.GONE);
                    suggestionHolder.initialView.setVisibility(View.VISIBLE);
                    suggestionHolder.initialView.setText(TextHelper.getInitials(new String[] { firstName, lastName }));
                } else {
                    suggestionHolder.pictureView.setVisibility(View.VISIBLE);
                    suggestionHolder.initialView.setVisibility(View.GONE);
                    ImageUtil.loadWithPlaceholder(fragmentRef.get().getContext(), suggestionHolder.pictureView, url, R.drawable.icon_exhibitors);
                }

                StringBuilder name = new StringBuilder();
                if (!TextHelper.isBlank(firstName)) {
                    name.append(firstName);
                }
                if (!TextHelper.isBlank(lastName)) {
                    if (!TextHelper.isBlank(name.toString())) {
                        name.append(" ");
                    }
                    name.append(lastName);
                }
                suggestionHolder.nameView.setText(name.toString());

                suggestionHolder.itemView.setTag(item);
                suggestionHolder.itemView.setOnClickListener(this);
            }
		}

		@Override public int getItemCount() {
			return items.size();
		}

		/**
		 * Reads the row tagged in onBindViewHolder and hands it to addMention.
		 */
		@Override public void onClick(final View view) {
            if (null != fragmentRef.get()) {
                DataRow row = (DataRow) view.getTag();
                fragmentRef.get().addMention(row);
            }
		}

		public void clearItems() {
			items.clear();
			notifyDataSetChanged();
		}
	}

	private static class SuggestionViewHolder extends RecyclerView.ViewHolder {
		private RoundedImageView pictureView;
		private TextView nameView, initialView;

		/**
		 * The theme text colour is applied once when the holder is made, not on every bind.
		 */
		public SuggestionViewHolder(final View itemView, final int textColor) {
			super(itemView);
			pictureView = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
			initialView = (TextView) itemView.findViewById(R.id.tv_initial);
			nameView = (TextView) itemView.findViewById(R.id.tv_name);
            nameView.setTextColor(textColor);
		}
	}

	/**
	 * Each option runs its permission check first, and the check then launches the gallery or the
	 * camera.
	 */
	private void showImageChooser() {
		new ChoiceDialog(getContext())
				.setCameraOption("activityfeed_action_open_gallery", new Runnable() {
					@Override public void run() {
						checkGalleryPermission();
					}
				})
				.setFirstOption("activityfeed_action_take_picture", new Runnable() {
					@Override public void run() {
						requestCameraPermission();
					}
				})
				.show();
	}

	/**
	 * From API 23 on, camera, read-storage and write-storage must all be granted before launching;
	 * otherwise they are requested with code 77, which onRequestPermissionsResult maps back to
	 * launchCamera. Below API 23 permissions are granted at install time, so the camera opens at
	 * once.
	 */
	private void requestCameraPermission() {
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) &&
					PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
					PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				launchCamera();
			} else {
				String[] permissions = new String[3];
				permissions[0] = Manifest.permission.CAMERA;
				permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
				permissions[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(getActivity(), permissions, 77);
			}
		} else {
			launchCamera();
		}
	}

	/**
	 * Uses createImagePath, which returns the existing imagePath if one is set, so a new capture
	 * overwrites the current picture. The file is deleted and recreated empty before the camera
	 * writes into it, and a failure to create it just logs and returns.
	 */
	private void launchCamera() {
		String imagePath = createImagePath();
		if (TextHelper.isBlank(imagePath)) {
			Log.i("TC : ActivityFeed", "Error while creating picture file");

			String text = Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong");
			Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
		} else {
			File pictureFile = new File(imagePath);
			try {
				if (pictureFile.exists()) {
					pictureFile.delete();
				}
				pictureFile.createNewFile();
			} catch (IOException e) {
				Log.e("TC : ActivityFeed", "Error while creating input picture file : " + e.getMessage());
				return;
			}

			Uri pictureUri;
			if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
				pictureUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", pictureFile);
			} else {
				pictureUri = Uri.fromFile(pictureFile);
			}
			PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
			// The grant flags let the camera app write to the FileProvider URI; the picture comes
			// back in that file, not in the result intent.
			cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			startActivityForResult(cameraIntent, 78);
		}
	}

	/**
	 * Only RESULT_OK is handled. Code 78 is the camera and 80 the gallery. The location check runs
	 * for any OK result whatever its request code, and locationView shows the returned value as it
	 * is.
	 */
	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				case 78:
					onCameraResult(data);
					break;

				case 80:
					onGalleryResult(data);
					break;
			}

            if (null != data && "KEY_LOCATION_SUCCESS".equals(data.getStringExtra("type"))) {
                String result = data.getStringExtra("KEY_EXTRA_DATA");
                if (!TextHelper.isBlank(result)) {
                    locationId = result;
                    locationView.setVisibility(View.VISIBLE);
                    locationView.setText(result);
                }
            }
		}
	}

	/**
	 * The result intent is not read, because the camera wrote straight to imagePath.
	 */
	private void onCameraResult(final Intent data) {
		showImagePreview();
	}

	/**
	 * Shows the preview only if the view exists and imagePath names an existing file. A picture
	 * that needs rotation is decoded scaled, rotated by its EXIF data and saved back as PNG over
	 * the same path, so the uploaded file is upright too.
	 */
	private void showImagePreview() {
		if (null != getView() && !TextHelper.isBlank(imagePath) && new File(imagePath).exists()) {
			File file = new File(imagePath);
			if (file.exists()) {
                if (ImageUtil.needsRotation(imagePath)) {
                    Bitmap image = ImageUtils.decodeScaledBitmap(getContext().getApplicationContext(), imagePath);
                    image = ImageUtils.rotateByExif(image, imagePath);
                    ImageUtils.saveAsPng(image, imagePath);
                }

                imageContainer.setVisibility(View.VISIBLE);
				// Removing deletes the file and blanks imagePath, so the next capture or gallery
				// pick makes a new timestamped path and submitPost sends no picture.
				getView().findViewById(R.id.iv_remove).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(final View view) {
						File file = new File(imagePath);
						if (file.exists()) {
							file.delete();
						}
						imagePath = "";
						imageContainer.setVisibility(View.GONE);
					}
				});

				postImage.setVisibility(View.VISIBLE);
				ImageUtil.loadFileCropped(getContext(), postImage, imagePath, 1000, 1000);
			}
		}
	}

	/**
	 * Code 77 continues to the camera and 79 to the gallery. Only the first result, CAMERA, is
	 * checked before going on; a denial just leaves the screen as it was.
	 */
	@Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 77:
				if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					launchCamera();
				}
				break;

			case 79:
				if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					startGalleryPick();
				}
				break;
		}
	}

	/**
	 * Makes a path only when imagePath is blank and also stores it in the field, for example
	 * "<external storage>/images/activity_feed_<millis>.png". It returns "" if the images
	 * directory cannot be created, and callers treat blank as failure.
	 */
	private String createImagePath() {
		if (TextHelper.isBlank(imagePath)) {
			File directory = new File(Environment.getExternalStorageDirectory() + "/images");
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					return "";
				}
			}
			imagePath = Environment.getExternalStorageDirectory() + "/images/activity_feed_" + System.currentTimeMillis() + ".png";
		}

		return imagePath;
	}

	/**
	 * Same three-permission check as the camera path, but requested with code 79 so the grant
	 * continues to startGalleryPick.
	 */
	private void checkGalleryPermission() {
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) &&
					PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
					PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				startGalleryPick();
			} else {
				String[] permissions = new String[3];
				permissions[0] = Manifest.permission.CAMERA;
				permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
				permissions[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(getActivity(), permissions, 79);
			}
		} else {
			startGalleryPick();
		}
	}

	/**
	 * Picks from external MediaStore images, and the result comes back with code 80.
	 */
	private void startGalleryPick() {
		PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 80);
	}

	/**
	 * Makes sure imagePath exists first as the copy target. The picked image's file path comes
	 * from the MediaStore DATA column; if that is blank, the image is re-inserted through
	 * resolveMediaUri and the new entry is queried. With no path either way, the user sees an
	 * error toast.
	 */
	private void onGalleryResult(final Intent data) {
		String createPath = createImagePath();
		if (TextHelper.isBlank(createPath)) {
			String text = Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong");
			Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
		} else {
			Uri selectedImage = data.getData();
			String filePath = getPathFromUri(selectedImage);
			if (TextHelper.isBlank(filePath)) {
				Uri uri = resolveMediaUri(getContext().getApplicationContext(), selectedImage);
				filePath = getPathFromUri(uri);
				if (TextHelper.isBlank(filePath)) {
					Toast.makeText(getActivity(),
							Localization.getLocalizedValue(getActivity(),
									"general_alert_message_something_wrong"),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// Copy file data to a local file
			InputStream inputStream = null;
			OutputStream outputStream = null;
			// Copies the picked file into imagePath in 1024-byte chunks, overwriting any earlier
			// picture there. On any failure the partial copy is deleted, imagePath is blanked and
			// the preview hidden, so a half-written file is never posted.
			try {
				File inputFile = new File(filePath);
				inputStream = new FileInputStream(inputFile);
				File outputFile = new File(imagePath);
				outputStream = new FileOutputStream(outputFile);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
				inputStream.close();
				outputStream.close();
			} catch (Exception e) {
				Log.e("TC: AF", "Error while processing gallery image selection : " + e.getMessage());
				closeQuietly(outputStream);
				new File(imagePath).delete();
				imagePath = "";
				imageContainer.setVisibility(View.GONE);
				Toast.makeText(getActivity(),
						Localization.getLocalizedValue(getActivity(),
								"general_alert_message_something_wrong"),
						Toast.LENGTH_SHORT).show();
				return;
			} finally {
				closeQuietly(inputStream);
				closeQuietly(outputStream);
			}
			showImagePreview();
		}
	}

	/**
	 * Accepts null and logs, rather than throws, a failure to close.
	 */
	private static void closeQuietly(final Closeable closeable) {
		if (null != closeable) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.e("TC: AF", "Error while closing stream : " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the first row's DATA value, or "" when the URI is null, the query gives no cursor or
	 * the cursor is empty; the cursor is always closed once opened.
	 */
	private String getPathFromUri(final Uri selectedImage) {
		String filePath = "";
		if (null != selectedImage) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				}
				cursor.close();
			}
		}
		return filePath;
	}

	/**
	 * Only URIs with an authority are handled. The image is decoded into a full bitmap and written
	 * into MediaStore as a new entry whose URI is returned. Any other case, or a missing source,
	 * gives null.
	 */
	public static Uri resolveMediaUri(final Context context, final Uri uri) {
		if (null != uri.getAuthority()) {
			InputStream stream = null;
			try {
				stream = context.getContentResolver().openInputStream(uri);
				Bitmap bmp = BitmapFactory.decodeStream(stream);
				return bitmapToUri(context, bmp);
			} catch (final FileNotFoundException e) {
				Log.e("TC: AF", "Error while getting image URI : " + e.getMessage());
			} finally {
				try {
					if (null != stream) {
						stream.close();
					}
				} catch (final IOException e) {
					Log.e("TC: AF", "Error while getting image URI : " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * MediaStore.Images.Media.insertImage returns the new entry's content URI as a string, which
	 * is parsed into the returned Uri.
	 */
	public static Uri bitmapToUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/**
	 * Runs the upload on a new thread; entityId is extraData and taggedIds is the comma-joined id
	 * list.
	 */
	private void sendPost(final Context context, final String entityId, final String text,
	                      final String locationId, final String path, final String taggedIds,
	                      final ActivityFeedRepository.Callback callback) {
		new Thread(new Runnable() {
			@Override public void run() {
				new ActivityFeedRepository().addPost(context, entityId, text, locationId, path, taggedIds, callback);
			}
		}).start();
	}

	/**
	 * The local picture is deleted whether or not it was posted. With a retained instance this
	 * runs only when the fragment is really destroyed, not on a configuration change. Cancelling
	 * the load task keeps a late result from reaching the fragment.
	 */
	@Override public void onDestroy() {
		super.onDestroy();

		if (!TextHelper.isBlank(imagePath)) {
			try {
				new File(imagePath).delete();
			} catch (Exception e) {
				Log.i("TC : ActivityFeed", "Error while deleting file : " + e.getMessage());
			}
		}

		if (null != loadTask) {
			loadTask.cancel(true);
			loadTask = null;
		}

		dismissProgress();
	}

	/**
	 * Clears the field after dismissing, so the next showProgress builds a new dialog.
	 */
	private void dismissProgress() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Loads the signed-in registrant off the UI thread for the header. It holds the fragment only
	 * weakly and checks for a context before querying, so a fragment that has gone gets nothing.
	 * After cancel, AsyncTask does not call onPostExecute.
	 */
	private class ProfileLoadTask extends AsyncTask<Void, Void, DataRow> {
		private WeakReference<AddPostFragment> fragmentRef;

		public ProfileLoadTask(final AddPostFragment fragment) {
			fragmentRef = new WeakReference<AddPostFragment>(fragment);
		}

		@Override protected DataRow doInBackground(final Void... params) {
			DataRow registrant = null;
			if (null != fragmentRef.get() && null != fragmentRef.get().getContext()) {
				registrant = new ActivityFeedRepository().getCurrentUser(fragmentRef.get().getContext().getApplicationContext());
			}
			return registrant;
		}

		@Override protected void onPostExecute(final DataRow row) {
			onRegistrantLoaded(row);
		}

		protected void onRegistrantLoaded(final DataRow row) {
			super.onPostExecute(row);

			if (null != fragmentRef.get()) {
				fragmentRef.get().showRegistrant(row);
			}
		}
	}

	/**
	 * A null row is only logged and the header stays empty. The name adds a space after the first
	 * name whenever there is one, so "Ann" and "Lee" give "Ann Lee" and a first name alone gives
	 * "Ann ".
	 */
	private void showRegistrant(final DataRow row) {
		if (null == row) {
			AppConfig.Logger.logTagged("ActivityFeedFragment", "Add Post : Registrant details not found");
		} else {
			String firstName = row.getString("firstname");
			String lastName = row.getString("name");
			String imageUrl = row.getString("imageurl", "");

			// Set profile picture or initials
			if (TextHelper.isBlank(imageUrl)) {
				profileImage.setVisibility(View.GONE);
				initialView.setVisibility(View.VISIBLE);
				initialView.setText(TextHelper.getInitials(new String[] { firstName, lastName }));
			} else {
				profileImage.setVisibility(View.VISIBLE);
				initialView.setVisibility(View.GONE);
				ImageUtil.loadWithPlaceholder(getContext(), profileImage, imageUrl, R.drawable.icon_exhibitors);
			}

			// Set profile name
			StringBuilder builder = new StringBuilder();
			if (!TextHelper.isBlank(firstName)) {
				builder.append(firstName);
				builder.append(" ");
			}
			if (!TextHelper.isBlank(lastName)) {
				builder.append(lastName);
			}
			nameView.setText(builder);
		}
	}
}
