/*
 * Shows one picture full screen on a black background, together with the owner's avatar or
 * initials, their name and a close button. onCreate reads the names and both URLs from the
 * arguments and finishes the activity when there is no picture URL; onViewCreated then hides the
 * action bar, fills the views and applies the shared style.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.RoundedImageView;

/**
 * A fragment to display the picture in full screen
 */
public class ProfileImageFragment extends BaseFragment {
    /**
     * imageUrl is the picture shown full screen; profileUrl is the small avatar, which may be
     * blank.
     */
    private String imageUrl, profileUrl;
    private String firstName, lastName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Resolve the arguments
        Bundle bundle = getArguments();
        if(bundle != null){
            firstName = bundle.getString("KEY_FIRST_NAME", "");
            lastName = bundle.getString("KEY_LAST_NAME", "");
            imageUrl = bundle.getString("KEY_IMAGE_URL", "");
            profileUrl = bundle.getString("KEY_PROFILE_URL", "");
        }
        // Without arguments imageUrl stays null and goes through the same check.
        if(TextHelper.isBlank(imageUrl)) getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_image, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Hide action bar to use full screen
        if(getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // Checked because the activity may have no action bar.
            if (baseActivity.getSupportActionBar() != null)
                baseActivity.getSupportActionBar().hide();
        }

        //Change the background color to black
        view.setBackgroundColor(Color.BLACK);

        //Initialize the UI
        RoundedImageView profileImage = (RoundedImageView)view.findViewById(R.id.iv_profile_picture);
        TextView initialsText = (TextView) view.findViewById(R.id.tv_initial);
        TextView nameText = (TextView) view.findViewById(R.id.tv_name);
        // White so the name stays readable on the black background.
        nameText.setTextColor(Color.WHITE);


        ImageView imageView = (ImageView)view.findViewById(R.id.iv_image);
        View closeView = view.findViewById(R.id.iv_close);
        //Set on click for close button
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check covers a click that arrives after the fragment has left its
                // activity.
                if(getActivity() != null) getActivity().finish();
            }
        });

        // A blank avatar URL shows initials built from the first and last name instead.
        if(TextHelper.isBlank(profileUrl)){
            profileImage.setVisibility(View.GONE);
            initialsText.setVisibility(View.VISIBLE);
            initialsText.setText(TextHelper.getInitials(firstName, lastName));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialsText.setVisibility(View.GONE);
            ImageUtil.loadWithPlaceholder(getContext(), profileImage, profileUrl, R.drawable.icon_exhibitors);
        }

        //Set the name if it's available
        StringBuilder builder = new StringBuilder();
        // "Ann" and "Lee" give "Ann Lee"; with no names the text stays empty.
        if(!TextHelper.isBlank(firstName)){
            builder.append(firstName);
            builder.append(" ");
        }
        if(!TextHelper.isBlank(lastName)) builder.append(lastName);
        nameText.setText(builder);

        //Load the image url with appropriate image
        ImageUtil.load(getContext(), imageView, imageUrl);

        //Lastly apply the style
        ViewStyler.applyStyle((ViewGroup) view);
        // Set after applyStyle, so this is the last colour this method gives the initials text.
        initialsText.setTextColor(ThemeColors.getColor("textcolor"));
    }
}
