/*
 * Shows one news, Facebook or Twitter item in a detail screen and lets the user open its source or
 * share it. onCreateView chooses the content type from the arguments, loads the item from the
 * "news" table or from a JSON feed object, and passes plain strings to bindItemViews, which fills
 * the layout and wires the action button. Sharing runs from the options menu, through a
 * storage-permission check, into shareWithImage. That method may first save the item image to a
 * file in a ShareImageTask before calling share. The imageLoading flag is shared between the
 * fragment and that task.
 */
package com.melvovio.app.modules.social;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends BaseFragment {

	public enum ContentType {
		NEWS, FACEBOOK, TWITTER;
	}

	/**
	 * Evaluates to 434; being a compile-time constant lets it serve as a case label in
	 * onOptionsItemSelected.
	 */
	private final int shareMenuId = 1024 - 590;
	private ContentType contentType;
	private DataRow newsRow;
	private NewsItem feedItem;
	/**
	 * Set when a ShareImageTask starts and cleared on each of its exit paths, so repeated share
	 * taps don't start a second task while one is running.
	 */
	public boolean imageLoading;

	/**
	 * Keeps only the item id, taking the database row's id over the feed item's, so onCreateView
	 * can query the row again after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (newsRow != null && newsRow.contains("id")) {
			outState.putString("id", newsRow.getString("id"));
		} else if(feedItem!= null){
			outState.putString("id", feedItem.id);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.instance.trackPage(getSourceName(), getItemId());
	}

	/**
	 * Maps the content type to the page name used in analytics calls; contentType is assigned in
	 * onCreateView, which runs before onResume and the click handlers that call this.
	 */
	private String getSourceName() {
		String sourceName = null;
		switch (contentType) {
		case NEWS:
			sourceName = "newsitem";
			break;
		case FACEBOOK:
			sourceName = "facebook";
			break;
		case TWITTER:
			sourceName = "twitter";
			break;
		}
		return sourceName;
	}

	/**
	 * Uses the same order as onSaveInstanceState: the database row id if present, else the feed
	 * item id, else null.
	 */
	private String getItemId() {
		String itemId = null;
		if (newsRow != null && newsRow.contains("id")) {
			itemId = newsRow.getString("id");
		} else if(feedItem!= null){
			itemId = feedItem.id;
		}
		return itemId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle b = getArguments();
		if(contentType == ContentType.NEWS) {
			newsRow = DatabaseHelper.queryFirst("news", "id", b.getString("id"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View pView = inflater.inflate(R.layout.bus_newsdetail, container, false);

		Bundle b = getArguments();
		
		if(b == null){
			contentType = ContentType.NEWS;			
		} else {
			// A missing or non-enum "newsType" argument falls back to NEWS below.
			contentType  = (ContentType) b.getSerializable("newsType");
		}
		
		if(contentType == null){
			contentType = ContentType.NEWS;
		}
		
		// A malformed "feedObject" string is only logged, leaving feedItem null.
		try {
			if (b != null) {
				String feedObject = b.getString("feedObject");
				if (feedObject != null) {
					JSONObject json = new JSONObject(feedObject);
					if (json != null) {
						feedItem = new NewsItem(json);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (contentType == ContentType.NEWS) {
			if (b != null) {
				newsRow = DatabaseHelper.queryFirst("news", "id", b.getString("id"));
			}

			// After recreation the arguments may not find the row, so the id saved in
			// onSaveInstanceState is tried next.
			if (savedInstanceState != null && newsRow == null) {
				newsRow = DatabaseHelper.queryFirst("news", "id",
				        savedInstanceState.getString("id"));
			}
			
			// The database row takes priority over the feed item; if neither exists the views are
			// left unbound.
			if (newsRow != null && newsRow.contains("id")) {
				ModuleLoader.bindScreen(this, ModuleLoader.buildScreenKey("1", "detail", newsRow.getString("id")));
				bindItemViews(pView, null, newsRow.getString("title", ""), newsRow.getString("datum"), newsRow.getString("txt", ""), newsRow.getString("image"), ContentType.NEWS, newsRow.getString("url"));
			} else if (feedItem != null) {
				ModuleLoader.bindScreen(this, ModuleLoader.buildScreenKey("1", "detail", feedItem.id));
				bindItemViews(pView, null, feedItem.title, feedItem.date, feedItem.content, feedItem.imageUrl, ContentType.NEWS, feedItem.url);
			}
		} else {
			// FACEBOOK and TWITTER items are always built from feedItem, so those types need a
			// "feedObject" argument that parses.
			bindFeedItem(pView, contentType, feedItem);
		}
		

		return pView;
	}

	/**
	 * Builds the external post link from the feed item before binding.
	 */
	private void bindFeedItem(View pView, ContentType contentType, NewsItem feedItem2) {
		if(contentType == ContentType.FACEBOOK) {
			String[] parts = feedItem2.id.split("_");
			String fbPostFormat = "https://www.facebook.com/%1$s/posts/%2$s";
			String formatted = fbPostFormat;
			if(parts.length > 1) {
				formatted = String.format(fbPostFormat, parts[0], parts[1]);
			}
			
			bindItemViews(pView, feedItem2.authorImage, feedItem2.authorName, feedItem2.date, feedItem2.content, feedItem2.imageUrl, ContentType.FACEBOOK, formatted);
		} else {
			String twitterPostFormat = "https://twitter.com/%1$s/status/%2$s";
			// The Twitter link uses the author name as the account segment and the item id as the
			// status number.
			String formatted = String.format(twitterPostFormat, feedItem2.authorName, feedItem2.id);
			bindItemViews(pView, feedItem2.authorImage, feedItem2.authorName, feedItem2.date, feedItem2.content, feedItem2.imageUrl, ContentType.TWITTER, formatted);
		}
	}

	/**
	 * Fills the name, text, time and image views and sets up the action button for the given type.
	 * A null authorImage or image hides that view, so news items never show an author image.
	 */
	private void bindItemViews(View pView, String authorImage, String title, String date, String content, String image, ContentType contentType, String url) {
		TextView name = (TextView) pView.findViewById(R.id.name);
		TextView text = (TextView) pView.findViewById(android.support.v4.R.id.text);
		TextView txttimeago = (TextView) pView.findViewById(R.id.timeago);

		name.setText(title);
		name.setTextColor(ThemeColors.getColor("textcolor"));

		text.setText(content);
		text.setTextColor(ThemeColors.getColor("textcolor"));
		
		if(authorImage != null) {
			new ImageLoader(getActivity()).displayImage(authorImage,
				(ImageView) pView.findViewById(R.id.authorImage));	
		} else {
			ViewStyler.hideView(R.id.authorImage, pView);
		}
		

		if (image != null) {
			new ImageLoader(getActivity()).displayImage(image,
				(ImageView) pView.findViewById(android.support.v4.R.id.icon));
		} else {
			ViewStyler.hideView(android.support.v4.R.id.icon, pView);	
		}
		
		// Dates are read as "yyyy-MM-dd HH:mm:ss" in the Europe/Brussels zone. If parsing fails,
		// parsedDate keeps the current time, so the label shows a time relative to now.
		SimpleDateFormat formatter = new SimpleDateFormat(
		        "yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
		Date parsedDate = new Date();

		try {
			parsedDate = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String datetime = DateUtils.getRelativeDateTimeString(getActivity(),
		        parsedDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
		        DateUtils.WEEK_IN_MILLIS, 0).toString();
		// getRelativeDateTimeString returns the relative part followed by a comma and a clock
		// time; only the text before the first comma is kept.
		datetime = datetime.split(",")[0];
		txttimeago.setText(datetime);
		txttimeago.setTextColor(ThemeColors.getColor("textcolor"));

		// Assigned in exactly one branch below, because it must be final to be captured by the
		// click listener.
		final String actionUrl;
		if (url == null) {
			pView.findViewById(R.id.action).setVisibility(View.GONE);
		} else {
			// A blank URL is turned into null so the branches below treat it as absent, leaving
			// the action button hidden.
			url = url.trim();
			if (url.equals("")) {
				pView.findViewById(R.id.action).setVisibility(View.GONE);
				url = null;
			}
		}
		
		if (contentType == ContentType.NEWS && url != null) {
			TextView actiontxt = (TextView) pView.findViewById(R.id.action);
			actiontxt.setVisibility(View.VISIBLE);
			Drawable icon = getResources().getDrawable(R.drawable.icon_activity_news);
			icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			actiontxt.setCompoundDrawables(null, null, icon, null);
			actiontxt.setTextColor(ThemeColors.getColor("separatorTextColor"));
			actiontxt.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
			actiontxt.setText(Localization.getLocalizedValue(getContext(), "news_action_read_more"));
			actionUrl = url;
			// Opens the link and then logs a "readmore" action with the source name, item id and
			// URL.
			actiontxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openUrl(NewsDetailFragment.this, actionUrl);
					AnalyticsTracker.instance.trackActionWithExtra("readmore",
					        getSourceName(), getItemId(), actionUrl);
				}
			});
		} else if (contentType == ContentType.FACEBOOK && url != null) {
			TextView actiontxt = (TextView) pView.findViewById(R.id.action);
			actiontxt.setVisibility(View.VISIBLE);
			Drawable drawable = getResources().getDrawable(R.drawable.icon_activity_facebook);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			actiontxt.setCompoundDrawables(null, null, drawable, null);
			actiontxt.setBackgroundColor(Color.parseColor("#3B5998"));
			actiontxt.setText(Localization.getLocalizedValue(getContext(), "news_action_open_facebook"));
			actionUrl = url;
			actiontxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.openUrl(NewsDetailFragment.this, actionUrl);
					
					AnalyticsTracker.instance.trackActionWithExtra(
					        "readmore", getSourceName(), getItemId(), actionUrl);
				}
			});
		} else if (contentType == ContentType.TWITTER && url != null) {
			TextView actiontxt = (TextView) pView.findViewById(R.id.action);
			actiontxt.setVisibility(View.VISIBLE);
			Drawable icon = getResources().getDrawable(R.drawable.icon_activity_twitter);
			icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			actiontxt.setCompoundDrawables(null, null, icon, null);
			actiontxt.setBackgroundColor(Color.parseColor("#4099FF"));
			actiontxt.setText(Localization.getLocalizedValue(getContext(), "news_action_open_twitter"));
			actionUrl = url;
			actiontxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Prefer the Twitter app when it is installed
					if(isAppInstalled("com.twitter.android", getActivity())) { 
						PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setPackage("com.twitter.android");
						i.setData(Uri.parse(actionUrl));
						getActivity().startActivity(i);
					} else {
						PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(actionUrl));
						getActivity().startActivity(i);
						IntentUtils.openUrl(NewsDetailFragment.this, actionUrl);
					}
					
					AnalyticsTracker.instance.trackActionWithExtra("readmore",
					        getSourceName(), getItemId(), actionUrl);
				}
			});
		}
	}

	/**
	 * The share item is added only when social sharing is enabled for module "1" in the current
	 * event. Its icon is tinted with the navigation colour.
	 */
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(LauncherHelper.isSocialShareEnabled("1", CurrentEvent.getInstance().getEventId())) {
			MenuItem shareMenu = menu.add(Menu.NONE, shareMenuId, 0, Localization.getLocalizedValue(getActivity(), "news_action_share"));
			shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			shareMenu.setIcon(ViewStyler.getTintedDrawable(getActivity(), R.drawable.icon_share, ThemeColors.getColor("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case shareMenuId:
			// From Android M onward, storage permissions are granted at run time. If either one is
			// missing, both are requested with code 717 and sharing continues in
			// onRequestPermissionsResult.
			if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			    if (ContextCompat.checkSelfPermission(getActivity(),
			            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
			            || ContextCompat.checkSelfPermission(getActivity(),
			                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			        ActivityCompat.requestPermissions(getActivity(), new String[] {
			                Manifest.permission.WRITE_EXTERNAL_STORAGE,
			                Manifest.permission.READ_EXTERNAL_STORAGE }, 717);
			    } else {
			        shareWithImage();
			    }
			} else {
				shareWithImage();
			}

            break;
		}
		// Selecting any item, share included, still reaches the base class handler.
		return super.onOptionsItemSelected(item);
	}

	@Override public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Only the first grant result is checked before sharing. If the permission is denied,
	    // nothing happens.
	    switch (requestCode) {
	    case 717:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            shareWithImage();
	        }
	        break;
	    }
	}

	/**
	 * Only database news rows with a non-blank image go through ShareImageTask. Everything else,
	 * feed items included, is shared as text at once by passing an empty file name.
	 */
	public void shareWithImage() {
	    if (newsRow != null && !TextHelper.isBlank(newsRow.getString("image"))) {
	        if (!imageLoading) {
	            new ShareImageTask(this)
	                    .execute(newsRow.getString("image"));
	            imageLoading = true;
	        }
	    } else {
	        share("");
	    }
	}

	// Saves the item image to internal storage so it can be attached when sharing.
	public class ShareImageTask extends AsyncTask<String, Void, String> {
	    private WeakReference<Fragment> fragmentRef;

	    public ShareImageTask(Fragment context) {
	        super();
	        this.fragmentRef = new WeakReference<>(context);
	    }

	    @Override
	    protected String doInBackground(String... params) {
	        return createShareImage(params);
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        onImageCreated(result);
	    };

	    /**
	     * Runs on the background thread and returns the saved file's absolute path. It returns an
	     * empty string when the fragment is gone, the URL is blank, the bitmap can't be loaded,
	     * the directory can't be created or writing fails.
	     */
	    protected String createShareImage(String... params) {

	        if (fragmentRef.get() == null) {
	            imageLoading = false;
	            return "";
	        }

	        String imageUrl = params[0];
	        if (TextHelper.isBlank(imageUrl)) {
	            imageLoading = false;
	            return "";
	        }

	        Bitmap bitmap = null;
	        try {

	            bitmap = ImageUtil.loadBitmap(fragmentRef.get().getContext(),
	                    imageUrl);
	            if (bitmap == null) {
	                imageLoading = false;
	                return "";
	            }

	            String dirName = fragmentRef.get().getContext().getFilesDir()
	                    + "/images";
	            File rootDirectory = new File(dirName);

	            // mkdirs returns false for a directory that already exists, so success is judged
	            // by exists() instead.
	            rootDirectory.mkdirs();
	            if (!rootDirectory.exists()) {
	                imageLoading = false;
	                return "";
	            }

	            // The same file name is reused each time, so each share overwrites the previous
	            // image.
	            File shareFile = new File(rootDirectory, "ShareImage.jpeg");
	            FileOutputStream fSh = null;
	            try {
	                fSh = new FileOutputStream(shareFile);

	                // Written as JPEG at the highest quality setting of 100.
	                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fSh);

	                return shareFile.getAbsolutePath();
	            } catch (IOException e) {
	                imageLoading = false;
	            } finally {
	                try {
	                    fSh.close();
	                } catch (IOException e) {
	                    imageLoading = false;
	                }
	            }

	        } catch (Exception e) {
	            imageLoading = false;
	        }

	        return "";

	    }

	    /**
	     * Runs on the main thread with the background result. It clears imageLoading on every
	     * path, shares only when the returned path names a file that exists, and otherwise shows a
	     * localized error toast.
	     */
	    protected void onImageCreated(String fileName) {
	        super.onPostExecute(fileName);
	        if (fragmentRef.get() == null) {
	            imageLoading = false;
	            return;
	        }

	        if (!TextHelper.isBlank(fileName) && new File(fileName).exists()) {
	            imageLoading = false;
	            share(fileName);
	        } else {
	            Toast.makeText(
	                    fragmentRef.get().getContext(),
	                    Localization.getLocalizedValue(fragmentRef
	                            .get().getContext(),
	                            "general_alert_message_something_wrong"),
	                    Toast.LENGTH_SHORT).show();
	            imageLoading = false;
	        }
	    }

	}

	/**
	 * Builds the text to share from the database row, then lets a feed item override it. For feed
	 * items the URL is used, or the title if the URL is blank. If both are blank, nothing is
	 * shared.
	 */
	public void share(String fileName) {
		String sharePath = "";
		String itemId = "";
		String text = "";
		if (newsRow != null && newsRow.contains("id")) {
			sharePath = newsRow.getString("title", "");
			itemId = newsRow.getString("id");
			text = newsRow.getString("txt");
		}

		if(feedItem != null) {
			sharePath = feedItem.url;
			if(TextHelper.isBlank(sharePath)) {
				if(TextHelper.isBlank(feedItem.title)) {
					return;
				}
				sharePath = feedItem.title;
			}
			itemId = feedItem.id;
			text = feedItem.content;
		}

		Intent messageIntent = new Intent(Intent.ACTION_SEND);
		messageIntent.setType("text/plain");

		messageIntent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(getContext()));
		messageIntent.putExtra(Intent.EXTRA_TEXT, sharePath);

		
		// Text that doesn't contain "http" is treated as a title. For example, a title "Opening"
		// becomes "Opening \n" followed by the body text, and the cookie domain URL is used as the
		// link.
		String imageUrl = sharePath;
		if(!TextHelper.isBlank(sharePath) && !sharePath.contains("http")){
			imageUrl = ApiUrls.getCookieDomainUrl(getActivity());
			sharePath += " \n" + text;
		}
		
		// An empty file name means no image file was created, so the call without an attachment is
		// used; otherwise the saved file is passed along.
		if(TextHelper.isBlank(fileName)){
			ShareUtils.shareText(getActivity(), sharePath, newsRow != null ? newsRow.getString("image") : null,Localization.getLocalizedValue(getActivity(), "session_action_share"), imageUrl);	
		} else {
			ShareUtils.shareText(getActivity(), sharePath, newsRow != null ? newsRow.getString("image") : null,Localization.getLocalizedValue(getActivity(), "session_action_share"), fileName, imageUrl, true);	
		}
		AnalyticsTracker.instance.trackAction("readmore", "news", itemId);
	}

	/**
	 * Decides by whether the package manager knows the given package name; a NameNotFoundException
	 * means it is not installed.
	 */
	private boolean isAppInstalled(String uri, Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		boolean installed = false;
		try {
		    pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		    installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		    installed = false;
		}
		return installed;
	}
}
