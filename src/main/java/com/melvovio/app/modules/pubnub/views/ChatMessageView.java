/*
 * Fills the child views of a chat message row: message text with links, a formatted timestamp, the
 * sender name, an image with rounded corners, or a card for shared content. The setters look up
 * their child by id, and most skip a missing child and hide one whose value is empty, so one class
 * serves layouts that lack some children. bind builds a SharePayload from the module type and raw
 * path, fills title, subtitle, image or initials and a tinted icon, and makes a click on the row
 * resolve the path as a deep link and navigate to it.
 */
package com.melvovio.app.modules.pubnub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.R;
import android.support.v4.app.FragmentActivity;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Transformation;
import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;

public class ChatMessageView extends RelativeLayout {

    public ChatMessageView(Context context) {
        super(context);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        // Null or empty text hides the text view instead of showing a blank line.
        if (text != null && !text.equals("")) {
            findViewById(R.id.text).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.text)).setText(text);

            // Linkify
            TextView message = (TextView) findViewById(R.id.text);
            // The auto-link mask covers web and email links; addLinks also marks phone numbers in
            // the text already set.
            message.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        } else {
            findViewById(R.id.text).setVisibility(GONE);
        }
    }

    public void setTime(String timestampString) {
        if (timestampString == null) {
            timestampString = "";
        }

        try {
            // The timestamp is taken as seconds, possibly fractional: "1.5" becomes 1500 ms.
            double millis = Double.valueOf(timestampString) * 1000;
            // longValue drops any fraction of a millisecond.
            long mls = new Double(millis).longValue();

            timestampString = TimeFormatter.format(mls, getContext());
        } catch (Exception e) {
            // On a parse failure the raw string is shown as is; a null timestamp became "" above,
            // fails to parse and shows empty text.
            e.printStackTrace();
        }

        TextView timestamp = (TextView) findViewById(com.melvovio.advanceautoparts300001064.R.id.timestamp);
        if (timestamp != null) {
            timestamp.setText(timestampString);
        }
    }

    public void loadImage(String url, boolean wrapScreen) {
        ImageView image = (ImageView) findViewById(com.facebook.stetho.R.id.image);
        if (image != null) {
            if (url != null && !url.equals("")) {
                // The target width is 600 px unless wrapScreen is set, in which case it is the
                // display width in pixels; the height passed is 600 in both cases.
                int size = 600;

                if (wrapScreen) {
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();

                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);

                    size = outMetrics.widthPixels;
                }

                int borderMargin = 0;
                // An 8 px corner radius with no inset from the bitmap edges.
                int radius = 8;
                ImageUtil.loadWithTransform(getContext().getApplicationContext(), image, url, size, 600, new RoundedCornerTransform(radius, borderMargin));
            } else {
                image.setVisibility(GONE);
            }
        }
    }

    /**
     * A Picasso Transformation that returns a copy of the loaded bitmap with rounded corners.
     */
    private class RoundedCornerTransform implements Transformation {

        private final int margin;
        private final int radius;

        public RoundedCornerTransform(int radius, int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        // Transform method
        @Override
        public Bitmap transform(Bitmap source) {
            // Defining paints
            Paint rectPaint = new Paint();
            rectPaint.setAntiAlias(true);
            // Defining bitmapshader
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            rectPaint.setShader(shader);

            // Creating bitmap with rounded corners
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas contentCanvas = new Canvas(bitmap);
            // The new ARGB_8888 bitmap starts transparent, so only the rounded rectangle, inset by
            // margin on every side, is painted from the clamped source and the corners stay
            // transparent.
            contentCanvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, rectPaint);

            // Recycle the source before the rounded copy is returned
            if (source != bitmap) {
                source.recycle();
            }

            return bitmap;
        }

        // Key method
        @Override
        public String key() {
            // The key is the same for every instance; radius and margin do not enter it.
            return "Rounded";
        }

    }

    public void setSender(String sender) {
        // A null or empty sender leaves the sender view as it was.
        if (sender != null && !sender.equals("")) {
            TextView senderView = (TextView) findViewById(com.melvovio.advanceautoparts300001064.R.id.sender);
            if (senderView != null) {
                senderView.setText(sender);
                senderView.setTextColor(ThemeColors.getColor("navbarColor"));
            }
        }
    }

    public void bind(final FragmentActivity activity,
                     String moduleTypeId,
                     String rawPath,
                     boolean isSender) {

        if (rawPath != null) {
            // The click handler uses the path without the "path:" prefix ("path:x" becomes "x"),
            // while SharePayload gets the raw path.
            final String path = rawPath.replace("path:", "");
            if (activity != null) {
                // Get content
                final PubNubChannels.SharePayload content = new PubNubChannels.SharePayload(activity, moduleTypeId, rawPath);

                // Title
                TextView boldText = (TextView) findViewById(com.melvovio.advanceautoparts300001064.R.id.text_bold);
                if (boldText != null) {
                    if (TextHelper.isBlank(content.title)) {
                        boldText.setVisibility(GONE);
                    } else {
                        boldText.setText(content.title);
                        // Only the sender's own messages recolor the title; other rows keep the
                        // layout's color.
                        if (isSender) {
                            boldText.setTextColor(ThemeColors.getColor("navigationColor"));
                        }
                    }
                }

                // Subtitle
                TextView subtitleView = (TextView) findViewById(R.id.text);
                if (subtitleView != null) {
                    if (TextHelper.isBlank(content.subtitle)) {
                        subtitleView.setVisibility(GONE);
                    } else {
                        subtitleView.setText(content.subtitle);
                        if (isSender) {
                            subtitleView.setTextColor(ThemeColors.getColor("navigationColor"));
                        }
                    }
                }

                // Image
                ImageView imageView = (ImageView) findViewById(com.facebook.stetho.R.id.image);
                if (imageView != null) {
                    if (content.imageUrl != null && !content.imageUrl.equals("")) {
                        // Shared-content images are cropped to 100 by 100.
                        ImageUtil.loadCropped(activity.getApplicationContext(), imageView, content.imageUrl, 100, 100);
                    } else {
                        imageView.setVisibility(GONE);

                        // Initial
                        if (!content.moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.sessions)) && !content.moduleTypeId.equals("102")) {
                            TextHelper.setInitialsText(ChatMessageView.this, com.melvovio.advanceautoparts300001064.R.id.initial, content.title);
                        }
                    }
                }

                // Icon
                ImageView icon = (ImageView) findViewById(R.id.icon);
                if (icon != null) {
                    // Sender rows tint the icon with navigationColor and other rows with
                    // navbarColor.
                    if (isSender) {
                        icon.setBackgroundDrawable(ViewStyler.styleIcon(activity, content.iconResId, ThemeColors.getColor("navigationColor")));
                    } else {
                        icon.setBackgroundDrawable(ViewStyler.styleIcon(activity, content.iconResId, ThemeColors.getColor("navbarColor")));
                    }
                }

                // Forward icon
                if (content.moduleTypeId.equals("102")) {
                    ImageView iconForward = (ImageView) findViewById(com.melvovio.advanceautoparts300001064.R.id.icon_forward);
                    if (iconForward != null) {
                        iconForward.setVisibility(VISIBLE);
                        iconForward.setImageDrawable(ViewStyler.styleIcon(activity, com.melvovio.advanceautoparts300001064.R.drawable.icon_menu_forward, Color.BLACK));
                    }
                }

                // OnClick
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null) {
                            FormNavigator.NavigationTarget target = DeepLinkRouter.resolveDeepLink(activity, path);
                            if (target != null) {
                                FormNavigator.navigateToClassName(activity, target.intent, target.clazz, target.title);
                            }
                        }
                    }
                });
            }
        }
    }
}
