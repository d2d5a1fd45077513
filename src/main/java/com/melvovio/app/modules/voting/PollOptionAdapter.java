/*
 * Shows poll options as a list of tappable rows and lets the user pick at most one of them. Each
 * bound row stores its option as the row's tag, and the row's click handler reads it back to flip
 * the option's selected flag, clear the previously picked option, and report the chosen id to the
 * callback, or null when the choice is undone. A full redraw after every tap lets the binding step
 * repaint each checkbox from the options' flags.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;

import java.util.ArrayList;
import java.util.List;

public class PollOptionAdapter extends RecyclerView.Adapter<PollOptionAdapter.OptionViewHolder> {
    private Context context;
    private ResultCallback listener;
    private List<Option> options = new ArrayList<>();
    /**
     * Last option picked by a tap, used to clear that option's flag when a different row is
     * tapped; it stays set after that option is unchecked again.
     */
    private Option selectedOption;

    public PollOptionAdapter(List<Option> options, Context context, FragmentActivity fragmentActivity, ResultCallback listener) {
        this.options = options;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_question_item, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        Option option = options.get(position);
        // The tag ties the recycled row to the option it now shows, so the click handler reads the
        // option from here rather than from an adapter position.
        holder.rootView.setTag(option);
        if (option.isSelected()) {
            holder.checkBox.setImageDrawable(ViewStyler.getTintedDrawable(context, R.drawable.voting_option_check, ThemeColors.getColor("navbarColor")));
        } else {
            holder.checkBox.setImageDrawable(ViewStyler.getTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.dark_grey)));
        }
        // Only a type of "text", in any letter case, shows the name; every other type hides the
        // text and shows the image view instead.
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
        holder.checkBox.setTag(option);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkBox;
        private View rootView;
        private TextView optionText;
        private ImageView optionImage;

        public OptionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            checkBox = (ImageView) itemView.findViewById(R.id.image_view_checkbox);
            optionText = (TextView) itemView.findViewById(R.id.text_view_option);
            optionImage = (ImageView) itemView.findViewById(R.id.image_view_option);

            // Starts each new row unchecked in grey; binding then replaces this with the option's
            // own state, drawing unchecked rows in dark grey.
            checkBox.setImageDrawable(ViewStyler.getTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Option option = (Option) v.getTag();

                    // Tapping a different option first clears the earlier pick's flag; tapping the
                    // same option leaves it for the toggle below to uncheck.
                    if (selectedOption != null && selectedOption != option) {
                        selectedOption.setSelected(false);
                    }

                    ImageView checkBox = (ImageView) v.findViewById(R.id.image_view_checkbox);
                    if (!option.isSelected()) {
                        checkBox.setImageDrawable(ViewStyler.getTintedDrawable(context, R.drawable.voting_option_check, ThemeColors.getColor("navbarColor")));
                        // The callback receives the id before the option's flag is set to
                        // selected; undoing a pick reports null instead.
                        listener.onResult(option.getId());
                        option.setSelected(true);
                        selectedOption = option;
                    } else {
                        checkBox.setImageDrawable(ViewStyler.getTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));
                        option.setSelected(false);
                        listener.onResult(null);
                    }
                    // Rebinds every row so the row of the cleared earlier pick redraws unchecked,
                    // since only the tapped row's checkbox was repainted directly above.
                    PollOptionAdapter.this.notifyDataSetChanged();
                }
            });
        }

    }


}
