/*
 * Lists the logged-in user's travel entries as stacked cells built from the local traveldetails
 * table, with separate layouts for hotels, flights and free-text information. When the view is
 * created it first draws whatever rows are already stored. It then starts a background request
 * that downloads the entries for the user and current event, writes them into that table and
 * redraws the list on the main thread. buildTravelDetails clears the container before filling it,
 * so it can safely run several times.
 */
package com.melvovio.app.modules.traveldetails;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TravelDetailsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //check if rootview is attached
        if (AppUtils.isNotInViewGroup(rootView)) {

            // A fresh layout is inflated only when the helper reports that the previous root is
            // not in a view group; otherwise the old root is kept.
            rootView = inflater.inflate(R.layout.fragment_travel_details, container, false);

        } else {

            // A view that still has a parent cannot be added to another one, so the retained root
            // is detached before it is returned again.
            viewRecreated = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);

        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //start the async task to fetch the data from the server
        FetchTravelDetailsTask fetchTask = new FetchTravelDetailsTask();
        // The fetch runs in the background while the stored rows are drawn right away; when the
        // fetch completes it triggers a second build with the refreshed data.
        fetchTask.execute();

        //generate the view
        buildTravelDetails();

    }

    //query the db for the details, and attach them to the view
    private void buildTravelDetails() {
        Context context = getContext();
        View container = rootView.findViewById(android.support.design.R.id.container);
        // Without a context or a LinearLayout container there is nowhere to add cells, so the
        // build is skipped. Removing all views first keeps repeated builds from duplicating cells.
        if (context == null || container == null || !(container instanceof LinearLayout)) return;
        ((LinearLayout) container).removeAllViews();
        // fetch all the details from the database
        //order them by sortorder (highest first), then by name
        List<DataRow> travelDetailsList = DatabaseHelper.queryAllOrdered("traveldetails", "isdeleted = '0' AND registrantid", LoginChecker.getLoggedInUser(context).getString("id"), "sortorder +0 DESC, name ASC");
        int amountOfCells = travelDetailsList.size();
        // An empty result, which can happen on the first build before any download, swaps the list
        // for the no-content message, and the loop below then adds nothing.
        if (amountOfCells == 0) {
            rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view).setVisibility(View.GONE);
            Localization.applyTextById(rootView, R.id.no_items, "traveldetails_label_no_traveldetails");

        } else {
            rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
            rootView.findViewById(R.id.view).setVisibility(View.VISIBLE);
        }

        //iterate over the details, and attatch them to the view
        for (int i = 0; i < travelDetailsList.size(); i++) {
            DataRow currentRow = travelDetailsList.get(i);
            // Only the first cell gets a top padding of 40, and every cell gets 40 at the bottom.
            // With three cells the tops are 40, 0 and 0, so each gap between cells is 40.
            int padding = 0;
            if (i == 0) padding = 40;
            // traveltype selects the layout: hotel, flight, or an information cell for any other
            // value.
            if (currentRow.getString("traveltype").equals("hotel")) {
                //generate the hotel cell
                View cell = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_hotel, null);
                ImageView cellIcon = (ImageView) cell.findViewById(R.id.hotel_icon);
                // Icons are tinted with the theme's buttonBackgroundColor.
                cellIcon.setImageDrawable(ViewStyler.tintedDrawable(context, R.drawable.icon_travel_hotel, ThemeColors.getColor("buttonBackgroundColor")));
                // A missing name falls back to "-" through the default argument.
                ViewStyler.setTextById(android.support.v4.R.id.title, currentRow.getString("name", "-"), cell);
                ViewStyler.setTextById(R.id.cell_1_title, Localization.getLocalizedValue(context, "traveldetails_label_checkindate"), cell);
                ViewStyler.setTextById(R.id.cell_2_title, Localization.getLocalizedValue(context, "traveldetails_label_checkoutdate"), cell);
                ViewStyler.setTextById(R.id.cell_1_text, TimeFormatter.formatDateTime(context, currentRow.getString("checkinfromdatetime")), cell);
                ViewStyler.setTextById(R.id.cell_2_text, TimeFormatter.formatDateTime(context, currentRow.getString("checkouttodatetime")), cell);
                //generate some padding to keep the cells apart
                cell.setPadding(0, padding, 0, 40);
                //attatch to the view
                ((LinearLayout) container).addView(cell);


            } else if (currentRow.getString("traveltype").equals("flight")) {
                // generate the plane-cell
                View cell = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_plane, null);
                //change icon, depending on the flighttype
                if (currentRow.getString("flighttype").equals("inbound")) {
                    ((ImageView) cell.findViewById(R.id.flight_icon)).setImageDrawable(ViewStyler.tintedDrawable(context, R.drawable.icon_travel_arrive, ThemeColors.getColor("buttonBackgroundColor")));
                } else {
                    ((ImageView) cell.findViewById(R.id.flight_icon)).setImageDrawable(ViewStyler.tintedDrawable(context, R.drawable.icon_travel_leave, ThemeColors.getColor("buttonBackgroundColor")));
                }
                //attatch all the values to the cell
                ViewStyler.setTextById(android.support.v4.R.id.title, currentRow.getString("flightorigin", "-") + " " + Localization.getLocalizedValue(context, "traveldetails_label_to") + " " + currentRow.getString("flightdestination", "-"), cell);
                // Inbound flights show the arrival time; any other flight type shows the departure
                // time. This matches the arrive or leave icon chosen above.
                if (currentRow.getString("flighttype").equals("inbound")) {
                    ViewStyler.setTextById(R.id.subtitle, TimeFormatter.formatDateTime(context, currentRow.getString("arrivaldatetime")), cell);
                } else {
                    ViewStyler.setTextById(R.id.subtitle, TimeFormatter.formatDateTime(context, currentRow.getString("departuredatetime")), cell);
                }
                ViewStyler.setTextById(R.id.cell_1_title, Localization.getLocalizedValue(context, "traveldetails_label_time"), cell);
                ViewStyler.setTextById(R.id.cell_2_title, Localization.getLocalizedValue(context, "traveldetails_label_airline"), cell);
                ViewStyler.setTextById(R.id.cell_3_title, Localization.getLocalizedValue(context, "traveldetails_label_flightnumber"), cell);
                //divide depending on flight type
                String timeString;

                if (currentRow.getString("flighttype").equals("inbound")) {
                    // The OrEmpty formatter is used here so that a missing time can be replaced
                    // with "-" just below. For example, an inbound flight without an
                    // arrivaldatetime shows "-" in the time cell.
                    timeString = TimeFormatter.formatDateTimeOrEmpty(context, currentRow.getString("arrivaldatetime"));
                } else {
                    timeString = TimeFormatter.formatDateTimeOrEmpty(context, currentRow.getString("departuredatetime"));
                }
                //if the time is empty, set the value to '-'
                if (timeString.equals("")) timeString = "-";
                ViewStyler.setTextById(R.id.cell_1_text, timeString, cell);
                // Airline and flight number fall back to "-" when they are absent.
                ViewStyler.setTextById(R.id.cell_2_text, currentRow.getString("airline", "-"), cell);
                ViewStyler.setTextById(R.id.cell_3_text, currentRow.getString("flightnumber", "-"), cell);

                //generate some padding to keep the cells apart
                cell.setPadding(0, padding, 0, 40);
                ((LinearLayout) container).addView(cell);


            } else {

                //generate normal cell
                View cell = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_information, null);
                // Rows of any other traveltype show only their description.
                ViewStyler.setTextById(R.id.information_text, currentRow.getString("description"), cell);
                ((ImageView) cell.findViewById(R.id.information_icon)).setImageDrawable(ViewStyler.tintedDrawable(context, R.drawable.icon_travel_info, ThemeColors.getColor("buttonBackgroundColor")));
                //generate some padding to keep the cells apart
                cell.setPadding(0, padding, 0, 40);
                ((LinearLayout) container).addView(cell);
            }

        }

    }


    //asynchronous task responsible for fetching the data from the server
    private class FetchTravelDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread and returns an error message. It returns null on success,
            // or when the fragment has no context.
            return fetchTravelDetails(voids);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, where the view hierarchy may be changed.
            onTaskResult(s);
        }


        protected String fetchTravelDetails(Void... voids) {
            String error = null;
            Context context = getContext();
            // A detached fragment has no context; returning null skips the request without
            // reporting an error.
            if (context == null) return error;
            DataRow loggedInUser = LoginChecker.getLoggedInUser(context);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("registrantid", loggedInUser.getString("id")));
            params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
            String result = ApiClient.request("traveldetail/get", params, context);
            try {
                JSONObject json = new JSONObject(result);
                // The status is compared as a string, so only "200" counts as success. Its data
                // array is written into the same table that buildTravelDetails reads.
                if (json.getString("status").equals("200")) {
                    JSONArray array = json.getJSONArray("data");
                    JsonSyncHelper.insertAll("traveldetails", array);

                } else {
                    // A response with any other status supplies its own message under the error
                    // key.
                    error = json.getString("error");
                }
            } catch (Exception e) {

                e.printStackTrace();
                // Any failure in this block, such as an unparsable response or a missing status,
                // data or error key, becomes a generic message.
                error = "Something went wrong";
            }

            return error;
        }

        /**
         * Redraws from the table after the request finishes, whether or not it succeeded, so a
         * failed download leaves the previously stored rows on screen.
         */
        protected void onTaskResult(String s) {
            super.onPostExecute(s);
            //after the task has completed, generate the view again
            buildTravelDetails();
        }
    }
}
