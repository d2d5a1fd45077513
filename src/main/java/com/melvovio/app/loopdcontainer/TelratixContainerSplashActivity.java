/*
 * Shows a splash image chosen by device type and, on tablets, by orientation, and then finishes
 * itself right away at the end of onCreate.
 */
package com.melvovio.app.loopdcontainer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ViewStyler;

public class TelratixContainerSplashActivity extends TCActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The image is picked again on every configuration change, so rotating a tablet swaps the
		// portrait and landscape artwork.
		updateSplashImage();
		super.onConfigurationChanged(newConfig);
	}
	
	public void updateSplashImage() {
		ImageView splash = (ImageView) findViewById(R.id.splash);

		if (AppUtils.isTablet(getApplicationContext())) {
			int orientation = getResources().getConfiguration().orientation;
			if(orientation==Configuration.ORIENTATION_LANDSCAPE)
				splash.setImageResource(R.drawable.splash_tablet_landscape);
			else
				splash.setImageResource(R.drawable.splash_tablet_portrait);
		} else {
			splash.setImageResource(R.drawable.splash);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout has to be set before updateSplashImage, which looks up the splash view inside
		// it.
		setContentView(R.layout.splash);
		updateSplashImage();
		super.onCreate(savedInstanceState);
		ViewStyler.applyStyle(this);

        closeSplash();
	}

    public void closeSplash() {
        finish();
    }
	
}
