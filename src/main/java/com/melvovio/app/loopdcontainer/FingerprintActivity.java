/*
 * Shows a one-page branded wizard offering to turn on fingerprint login. onCreate records that the
 * prompt was shown, then applyTheme colours the wrapper and setupPager attaches a
 * WizardPagerAdapter that inflates the single screen. Pressing its button stores fingerprint login
 * as enabled; both that and Back return TelratixLoginActivity.fingerprintResultCode with the
 * launching intent and finish.
 */
package com.melvovio.app.loopdcontainer;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;

public class FingerprintActivity extends TCActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_telratix_wizard_branded);

        super.onCreate(savedInstanceState);

        // Marked as shown on every creation, whether or not the user accepts, so the preference
        // records the prompt even when it is dismissed.
        PrefsHelper.FingerprintPrefs.setFingerprintPromptShown(this, true);

        applyTheme();
    }


    public void applyTheme() {
        findViewById(R.id.wrapper).setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));

        setupPager();
    }

    private int startPage = 1;

    public void setupPager() {
        viewPager = (ViewPager) findViewById(R.id.viewerpager);

        adapter = new WizardPagerAdapter();
        viewPager.setAdapter(adapter);
    }

    private WizardPagerAdapter adapter;
    /**
     * Pager holding exactly one page: getCount is fixed at 1 and saveState returns null, so no
     * pager state is kept.
     */
    public class WizardPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            // The two colours are swapped for the button: its text uses the background colour and
            // its fill uses the text colour, so it is filled in the label colour on the
            // buttonBackgroundColor wrapper.
            int fgColor = ThemeColors.getColor("textcolorButtons");
            int bgColor = ThemeColors.getColor("buttonBackgroundColor");

            ViewPager vp = (ViewPager) pager;

            View v = View.inflate(getApplicationContext(), R.layout.telratix_container_wizard_screen, null);

            TextView text = (TextView) v.findViewById(R.id.label);
            Localization.applyTextById(v, R.id.label, "login_label_enable_touchid");
            text.setTextColor(fgColor);

            ImageView image = (ImageView) v.findViewById(com.facebook.stetho.R.id.image);
            image.setImageResource(R.drawable.touch_id);

            ViewStyler.tintDrawable(FingerprintActivity.this, R.drawable.touch_id, fgColor);

            TelratixContainerButton button = (TelratixContainerButton) v.findViewById(R.id.button);
            Localization.applyButtonText(button, "login_action_enable_touchid");
            button.setButtonTextColor(bgColor);
            button.setButtonBackgroundColor(fgColor);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefsHelper.FingerprintPrefs.setFingerprintEnabled(FingerprintActivity.this, true);

                    setResult(TelratixLoginActivity.fingerprintResultCode, getIntent());
                    finish();
                }
            });

            // The page has to be added to the pager here; the same view is returned, and
            // isViewFromObject matches it by identity.
            vp.addView(v);

            return v;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    @Override
    public void onBackPressed() {
        // Back gives the same result code as the enable button but leaves the fingerprint-enabled
        // preference unchanged.
        setResult(TelratixLoginActivity.fingerprintResultCode, getIntent());
        finish();
        super.onBackPressed();
    }
}
