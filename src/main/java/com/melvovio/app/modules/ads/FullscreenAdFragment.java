/*
 * Shows a full-screen ad read from the local ad table, counts its display time down on a progress
 * bar and closes the host activity when the countdown ends. The close button cancels the countdown
 * and the image, when the ad has a website, opens it. The animator's listener is the exit path for
 * both the timer and the close button, so either way the activity is finished.
 */
package com.melvovio.app.modules.ads;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;

public class FullscreenAdFragment extends BaseFragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The ad id must be passed in the arguments under adid, and the first matching row drives
		// every later view.
		final DataRow adRow = DatabaseHelper.queryFirst("ad", "id",
				getArguments().getString("adid"));

		AnalyticsTracker.instance.trackAction("adview", "ad", adRow.getString("id"));


		final Activity context = getActivity();

		((TCActivity) context).getSupportActionBar().hide();
		context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		rootView = inflater.inflate(R.layout.fullscreen_ad, null, false);

		// time holds the display duration in seconds; for example "5" gives a 5000 ms countdown in
		// which the bar drops 100 of its 500 steps each second.
		int time = Integer.parseInt(adRow.getString("time"));

		final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressBar);

		progress.setMax(500);
		progress.setProgress(500);

		// The bar runs from full to empty at a constant rate, so its fill shows the share of
		// display time that remains.
		ObjectAnimator anim = ObjectAnimator.ofInt(progress, "progress", 500, 0);
		anim.setDuration(time * 1000);
		anim.setInterpolator(new LinearInterpolator());
		anim.start();
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (context != null)
					context.finish();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				getActivity().finish();
			}
		});

		rootView.findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling the animator triggers onAnimationCancel, which finishes the activity,
				// so the button needs no finish call of its own.
				anim.cancel();
			}
		});


		// The ipad image is used only when slide-in is enabled and the row has that key; otherwise
		// the standard image is shown.
		String image = AppConfig.slideInEnabled && adRow.hasKey("image_ipad") ? adRow.getString("image_ipad") : adRow.getString("image");

		ImageView con = (ImageView) rootView.findViewById(R.id.imageView);

		new ImageLoader(getActivity()).displayImage(image, con);

		// Only ads with a website are clickable, and a click is tracked before the URL opens and
		// the ad closes.
		if (adRow.hasKey("website")) {
			con.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity context = getActivity();
					if (context != null) {
						AnalyticsTracker.instance.trackAction("adclick", "ad", adRow.getString("id"));
						IntentUtils.openUrl(context, adRow.getString("website"));
						context.finish();
					}
				}
			});
		}

		return rootView;
	}

}
