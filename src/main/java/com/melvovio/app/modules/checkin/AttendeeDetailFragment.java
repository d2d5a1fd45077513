/*
 * Shows one attendee's header and a swipeable list of that attendee's check-in and check-out
 * records, all read from the local database. The header shows either the attendee's image or their
 * initials, then their name and a line built from function and company. The list holds records
 * that are not marked deleted, newest first. Each row is titled with the name from the row it
 * points to, looked up by parenttype and parentid. onActivityCreated reads the attendeeid argument
 * and builds checkinAdapter; onDismiss later removes rows from that adapter, so it depends on
 * onActivityCreated having run first.
 */
package com.melvovio.app.modules.checkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ListItem.ListItemAdapter;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.SwipeDismissListener;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttendeeDetailFragment extends BaseListFragment implements SwipeDismissListener.SwipeDismissCallbacks {

    private String attendeeId;
    private ListItemAdapter checkinAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept; on reuse it is detached from its old parent first, if it still has one,
        // because Android throws if a view that already has a parent is added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_checkin_attendee_detail, container, false);
        } else {
            viewRecreated = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment needs an "attendeeid" argument; every lookup below is keyed on it.
        attendeeId = getArguments().getString("attendeeid");
        DataRow attendee = DatabaseHelper.queryFirst("attendees", "id", attendeeId);

        RoundedImageView imageView = (RoundedImageView) rootView.findViewById(R.id.image);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        TextView sub = (TextView) rootView.findViewById(R.id.sub);

        // Without an imageurl, the image view is hidden and the initials view is shown in its
        // place.
        if (attendee.has("imageurl")) {
            ImageLoader il = new ImageLoader(getActivity());
            il.displayImage(attendee.getString("imageurl"), imageView);
        } else {
            imageView.setVisibility(android.view.View.GONE);

            TextView initials = (TextView) rootView.findViewById(R.id.initial);
            initials.setVisibility(android.view.View.VISIBLE);


            initials.setText(HtmlText.getInitials(attendee.getString("firstname") + " " + attendee.getString("name")));
        }

        name.setText(attendee.getString("firstname") + " " + attendee.getString("name"));

        // Function and company are joined with ", " when a function exists. For example, "Manager"
        // and "Co" give "Manager, Co", while an empty function and "Co" give " Co".
        String function = attendee.getString("function", "");
        if (attendee.has("company")) {
            function += (function.length() > 0 ? ", " : " ") + attendee.getString("company");
        }
        sub.setText(function);


        // Rows whose deleted flag is '1' are left out, and sorting by time descending puts the
        // newest record at the top.
        List<DataRow> checkins = DatabaseHelper.queryRaw(String.format("SELECT * FROM checkins WHERE attendeeid == '%1$s' AND deleted != '1' ORDER BY time DESC", attendeeId));
        List<ListItem> checkinList = new ArrayList<ListItem>();

        for (DataRow checkin : checkins) {
            // The parent table name is the parenttype with "s" appended, so parenttype "session"
            // reads table "sessions".
            DataRow row = DatabaseHelper.queryFirst(checkin.getString("parenttype") + "s", "id", checkin.getString("parentid"));

            // The stored time is a numeric string, parsed to a long and used as epoch milliseconds
            // for Date. A value that is not a number throws NumberFormatException.
            long time = Long.valueOf(checkin.getString("time"));
            // Only an action equal to "checkin" picks the checked-in label; any other action, or
            // none, picks the checked-out label. The localized label is the format pattern, and
            // the formatted time is its single argument.
            String sub2 = String.format(checkin.getString("action", "").equals("checkin")
                    ? Localization.getLocalizedValue(getActivity(), "checkin_label_checked_in_at_android")
                    : Localization.getLocalizedValue(getActivity(), "checkin_label_checked_out_at_android")
                    , TimeFormatter.format(getActivity(), new Date(time)));

            // The row key is the checkin id, which onDismiss passes to
            // CheckinManager.deleteCheckin.
            ListItem listItem =
                    new ListItem(checkin.getString("id"),
                            row.getString("name"),
                            sub2,
                            null,
                            null);
            checkinList.add(listItem);
        }

        checkinAdapter = new ListItemAdapter(getActivity(), checkinList);
        setListAdapter(checkinAdapter);

        // One SwipeDismissListener serves as both touch and scroll listener, and this fragment
        // supplies its canDismiss and onDismiss callbacks.
        SwipeDismissListener touchListener =
                new SwipeDismissListener(
                        getListView(),
                        this);
        getListView().setOnTouchListener(touchListener);
        getListView().setOnScrollListener(touchListener.getScrollListener());

    }

    @Override
    public boolean canDismiss(int position) {
        // Every row can be swiped away.
        return true;
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        // Positions arrive in descending order, so removing a later row first leaves the positions
        // of the earlier rows unchanged.
        for (int position : reverseSortedPositions) {
            ListItem listitem = (ListItem) listView.getItemAtPosition(position);
            CheckinManager.deleteCheckin(getActivity(), listitem.getKey());
            checkinAdapter.remove(listitem);
        }
    }
}
