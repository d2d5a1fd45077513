/*
 * Shows a static leaderboard info screen: the layout is inflated, then the points label and the
 * explanatory text are filled with localized strings looked up by key.
 */
package com.melvovio.app.modules.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.locale.Localization;

/**
 * Leader board info fragment
 */

public class LeaderboardInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves the view unattached, because the fragment manager adds it to the
        // container itself.
        return inflater.inflate(R.layout.layout_leader_board_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvPoints = (TextView) view.findViewById(R.id.tv_points);
        tvPoints.setText(Localization.getLocalizedValue(getContext(),"leaderboard_label_points"));

        TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);
        tvDesc.setText(Localization.getLocalizedValue(getContext(),"leaderboard_label_info_text"));

    }
}
