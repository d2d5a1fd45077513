/*
 * Builds a share chooser whose base target is an email intent, plus one explicit intent for each
 * app that accepts plain-text sends. Each intent is tailored by package name, with text, subject
 * and an optional image copied to public storage. ShareImageTask feeds it: it renders a view to a
 * JPEG on a background thread, then decodes the post text and calls shareText with the saved path.
 * A failed copy or an unresolvable image intent aborts the whole share with a toast.
 */
package com.melvovio.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.locale.Localization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils
{
	public static void init()
	{
		TCApplication.clearSignatures();
	}

	public static void shareText(Context c, String string, String subject, String title)
	{
		shareText(c, string, subject, title, null);
	}

	public static void shareText(Context c, String string, String subject, String title, String filepath)
	{
		shareText(c, string, subject, title, null, filepath);
	}

	public static void shareText(Context c, String string, String subject, String title, String filepath, String facebookText)
	{
		shareText(c, string, subject, title, filepath, facebookText, false);
	}

	public static void shareText(Context c, String string, String subject, String title, String filepath, String facebookText, boolean shouldIgnoreIfTypeSet)
	{
		final Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The subject is the current event name, not the subject argument; subject only steers
		// image attachment below.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(c));
		emailIntent.putExtra(Intent.EXTRA_TEXT, string);
		emailIntent.setType("message/rfc822");

		PackageManager pm = c.getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		Intent openInChooser = Intent.createChooser(emailIntent, title);

		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++)
		{
			// Extract the label and repackage it in a LabeledIntent
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;

			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");

			// decide per target whether the image is attached and whether only text is shared
			boolean attachImage = false;
			boolean textOnly = false;
			// Example: when text and subject are both set, the image is attached. Text alone marks
			// the share as textOnly, and subject alone attaches the image. Both blank attach
			// nothing, except for Facebook below.
			if (!TextHelper.isBlank(string) && !TextHelper.isBlank(subject))
			{
				attachImage = true;
			}
			else if (!TextHelper.isBlank(string) && TextHelper.isBlank(subject))
			{
				attachImage = false;
				textOnly = true;
			}
			else if (TextHelper.isBlank(string) && !TextHelper.isBlank(subject))
			{
				attachImage = true;
			}

			// Facebook attaches the image unless the share is textOnly, so with both string and
			// subject blank it still attaches.
			if (packageName.contains("facebook"))
			{
				if(!textOnly)
				{
					attachImage = true;
				}
			}
			if(packageName.contains("facebook") && shouldIgnoreIfTypeSet)
			{
				if(!TextHelper.isBlank(string))
				{
					boolean hasLink = string.contains("http");
					attachImage = !hasLink;
				}
			}

			if(TextHelper.isBlank(filepath) == false)
			{
				boolean fileExists = (new File(filepath)).exists();
				if(fileExists && attachImage)
				{
					intent.setType("image/*");

					File file = new File(filepath);
					File externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					// Every target writes the same TCShare.jpeg in the public Pictures directory.
					// The copy is repeated for each matching app, and each copy overwrites the
					// last.
					String destfile = externalStorage + "/TCShare.jpeg";

					File destImage = new File(destfile);
					boolean success = false;

					// attempt to copy the filepath of original image to our new location on sd card.
					// if it fails then the catch will handle it
					try
					{
						success = FileUtils.copyFile(file, destImage);
					}
					catch (IOException e)
					{
						Log.e("TC : Share", "Error while copying file : " + e.getMessage());
					}

					// Returning here skips startActivity, so one failed copy cancels the share for
					// all apps.
					if (!success)
					{
						Toast.makeText(c, Localization.getLocalizedValue(c, "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
						return;
					}

					Uri fileUri = null;
					if(Build.VERSION.SDK_INT >= 24) {
						fileUri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", destImage);
					}else{
						fileUri = Uri.fromFile(destImage);
					}
					intent.putExtra(Intent.EXTRA_STREAM, fileUri);

					PackageManager packageManager = c.getPackageManager();
					// Checks that the explicit image intent still resolves; if it does not, the
					// whole share stops with a toast.
					if(packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null){
						Toast.makeText(c, Localization.getLocalizedValue(c, "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			if (packageName.contains("twitter"))
			{
				intent.putExtra(Intent.EXTRA_TEXT, string);
			}
			else if (packageName.contains("facebook"))
			{
				// With no Facebook text and a text-only share, the cookie-domain URL from ApiUrls
				// is sent instead.
				if(TextHelper.isBlank(facebookText) && textOnly)
				{
					intent.putExtra(Intent.EXTRA_TEXT, ApiUrls.getCookieDomainUrl(c));
				}
				else
				{
					intent.putExtra(Intent.EXTRA_TEXT, facebookText);
				}
			}
			else if (packageName.contains("android.gm"))
			{
				// Gmail gets the string rendered from HTML, the event name as subject and the
				// message/rfc822 type, which replaces any image type set above.
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(string));
				intent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(c));
				intent.setType("message/rfc822");
			}
			else if (packageName.contains("linkedin"))
			{
				intent.putExtra(Intent.EXTRA_TEXT, string);
			}
			else
			{
				intent.putExtra(Intent.EXTRA_TEXT, string);
				intent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(c));
			}

			// The package name is given as the LabeledIntent source package, so the chooser loads
			// the icon resource id from that app.
			intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
		}

		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
		// NEW_TASK is required to start an activity from a non-activity context, such as the
		// application context ShareImageTask passes.
		openInChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		c.startActivity(openInChooser);
	}

	public static class ShareImageTask extends AsyncTask
	{
		private View view;
		/**
		 * Held weakly so the running task does not keep a closed fragment alive; each use re-reads
		 * it and stops when it is gone.
		 */
		private WeakReference<Fragment> fragment;
		private String chooserTitle;
		/**
		 * Row whose PostText and PostImage values become the shared text and the subject that
		 * triggers image attachment.
		 */
		private DataRow params;

		@Override
		protected Object doInBackground(Object[] params)
		{
			return saveImage(java.util.Arrays.asList(params).toArray(new String[0]));
		}

		@Override
		protected void onPostExecute(Object o)
		{
			shareSavedImage((String)o);
		}

		public ShareImageTask(Fragment f, String chooserTitle, View backgroundView, DataRow plural)
		{
			fragment = new WeakReference<Fragment>(f);
			this.chooserTitle = chooserTitle;
			this.view = backgroundView;
			this.params = plural;
		}

		/**
		 * Returns the JPEG path, or an empty string when the fragment or view is gone, capture
		 * yields no bitmap, the directory cannot be created or writing fails. ShareImage.jpeg is
		 * overwritten on each run at quality 100.
		 */
		protected String saveImage(String... param)
		{
			if(fragment.get() == null)
				return "";
			if(view == null)
				return "";

			String imagePath = "";
			try
			{
				Bitmap finalBitmap = ImageUtil.captureView(view);

				if(finalBitmap == null)
					return "";

				String root = fragment.get().getContext().getFilesDir() + "/images";
				File fileLocation = new File(root);
				fileLocation.mkdirs();

				if(fileLocation.exists() == false)
					return "";

				File file = new File(fileLocation, "ShareImage.jpeg");
				FileOutputStream out = null;

				try
				{
					out = new FileOutputStream(file);
					finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					imagePath = file.getAbsolutePath();
				}
				catch (IOException e)
				{
				}
				finally
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			catch(Exception e){}


			return imagePath;
		}

		protected void shareSavedImage(String imagePath)
		{
			super.onPostExecute(imagePath);
			if(fragment.get() == null || fragment.get().getContext() == null)
				return;

			if(TextHelper.isBlank(imagePath) || ((new File(imagePath)).exists() == false))
			{
				Toast.makeText(fragment.get().getContext(), Localization.getLocalizedValue(fragment.get().getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
				return;
			}

			String postText = params.values.get("PostText");
			if(TextHelper.isBlank(postText) == false)
			{
				try
				{
					// URL-decoded as UTF-8, so Hello%20world+again becomes Hello world again; a
					// decode error leaves the encoded text.
					postText = URLDecoder.decode(postText, "UTF-8");
				}
				catch(Exception e){}
			}

			// Passes chooserTitle into the Facebook-text slot and "Share" as the chooser title.
			// The six-argument overload leaves shouldIgnoreIfTypeSet false.
			ShareUtils.shareText(fragment.get().getContext().getApplicationContext(), postText, params.values.get("PostImage"), "Share", imagePath, chooserTitle);
		}
	};
}
