/*
 * Shows poll options and their results in a RecyclerView, one inflated row per option. Each row
 * shows the option's percentage string as text. When the percentage rounds above zero it also
 * drives a progress bar. Text options show their name; every other type shows an image. Percentage
 * views are tinted with the theme's button background colour once per row when the holder is
 * built.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;

import java.util.ArrayList;
import java.util.List;

public class PollResultAdapter extends RecyclerView.Adapter {

    private List<Option> options;
    private Context context;

    public PollResultAdapter(List<Option> options, Context context, FragmentActivity activity) {
        this.options = new ArrayList<>();
        this.options = options;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public PollResultViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_item, parent, false);
        return new PollResultViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PollResultViewHolder) holder, position);
    }

    public void bindHolder(PollResultViewHolder holder, int position) {
        Option option = options.get(position);
        holder.percentText.setText(option.getPercentage());
        // Strips the sign from a value such as "42.5%". With a dot the rest is parsed as a float,
        // otherwise as an int, and either parse throws NumberFormatException on other text.
        String optionPercentage = option.getPercentage().replace("%", "");
        Float percentageFloat = 0f;
        int percentageInt = 0;


        if (optionPercentage.contains(".")) {
            percentageFloat = Float.parseFloat(optionPercentage);
        } else {
            percentageInt = Integer.parseInt(optionPercentage);

        }

        // Rounds a float value to the bar's whole-number progress: 42.5 becomes 43, and 0.4
        // becomes 0, which hides the bar.
        if (percentageFloat > 0f) {
            percentageInt = Math.round(percentageFloat);
        }
        // A zero or negative value sets the bar to GONE, so the row collapses rather than showing
        // an empty track.
        if (percentageInt > 0) {
            holder.percentBar.setVisibility(View.VISIBLE);
            holder.percentBar.setProgress(percentageInt);
        } else {
            holder.percentBar.setVisibility(View.GONE);
        }

        // Any type other than "text", matched ignoring case, takes the image branch; a null type
        // throws.
        if (option.getOptionType().equalsIgnoreCase("text")) {
            holder.optionText.setVisibility(View.VISIBLE);
            holder.optionImage.setVisibility(View.GONE);
            holder.optionText.setText(option.getName());
        } else {
            holder.optionImage.setVisibility(View.VISIBLE);
            holder.optionText.setVisibility(View.GONE);
            if (!TextHelper.isBlank(option.getImageUrl())) {
                ImageUtil.loadSized(context, option.getImageUrl(), holder.optionImage);
            } else {
                // Loading no image clears the row and cancels a load still running for it.
                ImageUtil.load(context, holder.optionImage, null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Holds a row's four views, looked up once per inflated row so binding does not search the
     * view tree again.
     */
    public class PollResultViewHolder extends RecyclerView.ViewHolder {

        private TextView optionText;
        private ImageView optionImage;
        private TextView percentText;
        private ProgressBar percentBar;

        public PollResultViewHolder(View itemView) {
            super(itemView);
            optionText = (TextView) itemView.findViewById(R.id.text_view_option);
            optionImage = (ImageView) itemView.findViewById(R.id.image_view_option);
            percentText = (TextView) itemView.findViewById(R.id.text_view_percentage);
            percentBar = (ProgressBar) itemView.findViewById(R.id.ProgressBarPercentage);
            ViewStyler.styleText(percentText);
            ViewStyler.tintViewById(R.id.text_view_percentage, ThemeColors.getThemeColor("buttonBackgroundColor"), itemView);
            // SRC_IN keeps the progress drawable's shape and replaces its colour with the same
            // theme colour used for the percentage text.
            percentBar.getProgressDrawable().setColorFilter(ThemeColors.getThemeColor("buttonBackgroundColor"), PorterDuff.Mode.SRC_IN);
        }
    }
}
