/*
 * Shows a preview of a post's text and image and sends the post through a share task. onCreate
 * reads the text, local image path, image URL and post id from the arguments, and finishes the
 * activity when the arguments are missing or all three content values are blank. onViewCreated
 * fills the preview, shrinking a local image once and writing the smaller copy back over its file.
 * The menu action and the on-screen button both call share(), which builds a DataRow and an
 * event/post URL and starts a ShareUtils.ShareImageTask. The instance is retained, so these
 * fields, including the reduced flag, survive view recreation.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

import java.io.FileOutputStream;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    private String text;
    private String imagePath;
    private String imageUrl;
    /**
     * share() cancels and drops any earlier task before creating a new one.
     */
    private ShareUtils.ShareImageTask shareTask;
    private String postId;
    /**
     * True once the file at imagePath has been overwritten with the shrunk copy; retaining the
     * instance keeps it across view recreation.
     */
    private boolean imageReduced;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() == null) {
            Log.i("TC : Share UI", "Data not set");
            getActivity().finish();
        } else {
            // Each read defaults to "" so the blank checks and the later uses never see null.
            text = getArguments().getString("KEY_TEXT", "");
            imagePath = getArguments().getString("KEY_IMAGE_PATH", "");
            imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
            postId = getArguments().getString("id", "");
            // The post id is not checked here, so a request that has only an id and no content is
            // rejected.
            if (TextHelper.isBlank(text) && TextHelper.isBlank(imagePath) && TextHelper.isBlank(imageUrl)) {
                Log.i("TC : Share UI", "Data not found");
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_share, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 77 matches the case in onOptionsItemSelected.
        MenuItem shareMenuItem = menu.add(Menu.NONE, 77, 0, Localization
                .getLocalizedValue(getActivity(), "session_action_filter"));
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable drawable = ViewStyler.tintIcon(getActivity(), R.drawable.ic_holo_share, ThemeColors.getColor("navigationColor"));
        shareMenuItem.setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 77 :
                share();
                break;
        }
        // After share() runs, the base class still handles the item and decides the return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        view.findViewById(R.id.view_share_on_facebook).setOnClickListener(this);
        int textColor = ThemeColors.getColor("textcolor");
        if (!TextHelper.isBlank(text)) {
            TextView mTextView = (TextView)view.findViewById(R.id.tv_text);
            mTextView.setText(text);
            mTextView.setTextColor(textColor);
        }

        if (!TextHelper.isBlank(imagePath)) {
            ImageView mImageView = (ImageView)view.findViewById(R.id.iv_picture);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes at a quarter of each dimension, so a 4000x3000 file becomes
            // about 1000x750; later passes read the already-reduced file at full size, so it is
            // not shrunk again.
            options.inSampleSize = imageReduced ? 1 : 4;
            Bitmap reduced = BitmapFactory.decodeFile(imagePath, options);
            // The PNG at quality 100 replaces the original file. The flag is set only after the
            // write succeeds, so after a failure the next view creation shrinks the image again.
            if (!imageReduced) try {
                FileOutputStream ostream = new FileOutputStream(imagePath);
                reduced.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.close();
                imageReduced = true;
            } catch (Exception e) {
                Log.i("TC : ActivityFeed", "Error while processing captured image data : " + e.getMessage());
            }
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(reduced);
        }

        // When both a path and a URL are set, this load starts after the local bitmap was placed
        // in the same ImageView.
        if (!TextHelper.isBlank(imageUrl)) {
            ImageView mImageView = (ImageView)view.findViewById(R.id.iv_picture);
            mImageView.setVisibility(View.VISIBLE);
            ImageUtil.load(getContext(), mImageView, imageUrl);
        }
        ViewStyler.applyStyle((ViewGroup)view);
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.view_share_on_facebook:
                share();
                break;
        }
    }

    private void share() {
        // Without a view there is no share view to pass to the task, so calls made before the view
        // exists or after it is destroyed do nothing.
        if(getView() == null) return;
        View shareView = getView().findViewById(R.id.view_post_share);
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        DataRow row = new DataRow();
        row.values.put("PostText", text);
        // A local image without a remote URL is flagged with a marker value
        String postImage = imageUrl;
        if(!TextHelper.isBlank(imagePath) && TextHelper.isBlank(imageUrl))
            postImage = "Image exist";
        row.values.put("PostImage", postImage);

        // The template takes the event id as its first argument and the post id as its second.
        String postUrl = ApiUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        String url = String.format(postUrl, CurrentEvent.getInstance().getEventId(), postId, "");

        shareTask = new ShareUtils.ShareImageTask(this, url, shareView, row);
        // The task's parameter is postImage, so for a local-only image it receives the marker
        // value, not the file path.
        shareTask.execute(postImage);
    }
}
