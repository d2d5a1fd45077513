package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.UpdateStateHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the launchers for the "type"/"typeid" pair from its arguments, with an app-update
 * banner above the list.
 */
public class LauncherListFragment extends BaseListFragment {

    private TextView updateTextView;
    private LinearLayout updateBox;
    private Button updateButton;

    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // A rootView that still has a parent is detached and reused, since a view can have only
        // one parent. viewRecreated then makes onActivityCreated skip the background and argument
        // setup.
        if (AppUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            viewRecreated = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        updateTextView = (TextView) rootView.findViewById(R.id.text_view_update_text);
        ViewStyler.style(updateTextView);
        updateTextView.setTextColor(ThemeColors.getColor("textcolor"));
        updateTextView.setText(Localization.getLocalizedValue(getActivity(), "update_app_label_update_available_android"));

        updateButton = (Button) rootView.findViewById(R.id.button_update_text);
        updateButton.setText(Localization.getLocalizedValue(getActivity(), "update_app_action_update"));
        updateButton.setTextColor(ThemeColors.getColor("textcolorButtons"));
        updateButton.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));


        updateBox = (LinearLayout) rootView.findViewById(R.id.linear_update_box);
        // The banner's visibility is decided again on every onCreateView, including for a reused
        // view.
        if (UpdateStateHelper.shouldShowUpdateDialog(getActivity())) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = view.getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return rootView;
    }

    private String listType;
    private String typeId;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only for a freshly inflated view. A reused view keeps its background, and
        // listType/typeId keep their earlier values.
        if (!viewRecreated) {
            if (ThemeColors.getBackgroundImage("iPhone5launcherBackground") == null)
                getView().setBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
            else {
                new ImageLoader(getActivity()).loadBitmapAsync(ThemeColors.getBackgroundImage("iPhone5launcherBackground"), new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The bitmap arrives asynchronously. By then the fragment's view may be
                        // destroyed, so getView() can return null.
                        View view = getView();
                        if (view != null) {
                            view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }

                    }
                }, getActivity());
            }

            listType = getArguments().getString("type");
            typeId = getArguments().getString("typeid");
        }
    }

    public void onStart() {
        super.onStart();
        // Reloaded on every start so database changes show when the screen returns.
        loadLaunchers();
    }

    //lijst opvullen
    public void loadLaunchers() {
        // "+0" makes SQLite compare order_value as a number, so "10" sorts above "9" in DESC
        // order. Ties fall back to ascending id.
        List<DataRow> dr = DatabaseHelper
                .queryAllOrdered("launchers", listType, typeId, "order_value +0 DESC, id");

        // Rows are collected first and removed afterwards, because removing from dr inside the
        // for-each would throw ConcurrentModificationException. Rows for which TitleUtils.isHidden
        // returns false are dropped.
        List<DataRow> toRemove = new ArrayList<>();

        for(DataRow dataRow : dr) {
            if(!TitleUtils.isHidden(dataRow)) {
                toRemove.add(dataRow);
            }
        }

        for(DataRow dataRow : toRemove) {
            dr.remove(dataRow);
        }

        LauncherAdapter ca = new LauncherAdapter(getActivity(), dr);


        setListAdapter(ca);
    }

    //Open launcher
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DataRow dr = (DataRow) l.getItemAtPosition(position);
        TitleUtils.openLauncher(getActivity(), dr.getValue("id"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 415 with no data is passed up to this activity's caller with eventid = typeId,
        // and this activity is closed.
        if (resultCode == 415 && data == null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("eventid", typeId);
            getActivity().setResult(415, returnIntent);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.instance.trackPage("event", CurrentEvent.getInstance()
                .getEventId());
        // Runs on every resume, so each return to the screen is tracked again.
        BaseLauncher.resume(getActivity());
    }

    //Adapter voor lijst van launchers
    private class LauncherAdapter extends ArrayAdapter<DataRow> {
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public LauncherAdapter(Context context, List<DataRow> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataRow dr = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_listlauncher, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
            TextView textView = (TextView) convertView.findViewById(android.support.v4.R.id.text);
            TextView badgeTextView = (TextView) convertView.findViewById(R.id.numberLT);

            String icon = dr.getValue("icon");
            // These sizes are 0 until the cell has been laid out; a recycled cell keeps its
            // previous size.
            int h = imageView.getHeight();
            int w = imageView.getWidth();
            imageLoader.displayImage(icon, imageView, h, w);

            textView.setText(dr.getValue("title"));

            // Reset on every bind, because a recycled cell may still show the badge of another
            // row.
            badgeTextView.setVisibility(View.GONE);

            // Type 65: unread pushes, plus the logged-in user's unread, undeleted messages. The
            // badge shows only when the total is above 0.
            if (dr.getValue("moduletypeid").equals("65")) {
                int count = DatabaseHelper.countRows("push", "read", "0");
                if (LoginChecker.getUserId(getContext()) != null) {
                    count += DatabaseHelper.countRows("messages", "deleted == '0' AND userid == '" + LoginChecker.getUserId(getContext()) + "' AND read", "0");
                }

                if (count > 0) {
                    badgeTextView.setVisibility(View.VISIBLE);
                    badgeTextView.setText(String.valueOf(count));
                }
            }

            // Type 91 shows a badge only when a user is logged in: unread pushes plus unsynced
            // leads.
            if (dr.getValue("moduletypeid").equals("91")) {
                int count = DatabaseHelper.countRows("push", "read", "0");
                if (LoginChecker.getUserId(getContext()) != null) {
                    count += DatabaseHelper.countRows("leads", "synced", "0");

                    if (count > 0) {
                        badgeTextView.setVisibility(View.VISIBLE);
                        badgeTextView.setText(String.valueOf(count));
                    }
                }
            } else if (dr.getValue("moduletypeid").equals("101")) {
                String badgeText = TitleUtils.getBadgeText(getContext(), dr.getValue("moduletypeid"));

                // A blank text from TitleUtils leaves the badge hidden.
                if (!TextHelper.isBlank(badgeText)) {
                    badgeTextView.setVisibility(View.VISIBLE);
                    badgeTextView.setText(badgeText);
                }
            }

            textView.setTextColor(ThemeColors.getColor("launcherTextColor"));
            ViewStyler.style(textView);

            return convertView;
        }
    }
}
