/*
 * Loads one registrant's details off the main thread and shows them on a profile screen. onCreate
 * reads the "id" argument. If the id is blank it closes the activity; otherwise it starts
 * LoadRegistrantTask, which calls LeaderboardRepository.fetchRegistrant to get a row from the
 * network or, failing that, from the local cache. The task returns the row through a weak
 * reference, and on normal completion also stores it in loadedRow so onViewCreated can redraw it
 * after the view is recreated. showRegistrant either fills in name, role, picture or initials, and
 * flag, or, when there is no row, leaves the screen.
 */
package com.melvovio.app.modules.leaderboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;

public class UserDetailFragment extends BaseFragment {

    /**
     * Background load started in onCreate; any earlier task is cancelled before it is replaced.
     */
    private LoadRegistrantTask loadTask;

    /**
     * Row from the last completed load. It is null until onPostExecute runs, and a cancelled load
     * never sets it.
     */
    private DataRow loadedRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps loadTask and loadedRow across configuration changes, so
        // onCreate, and with it the load, runs once per fragment.
        setRetainInstance(true);

        Bundle arg = getArguments();
        // The arguments bundle must be set, and its "id" selects which registrant to load.
        String registrantId = arg.getString("id");
        if (TextHelper.isBlank(registrantId)) {
            getActivity().finish();
        } else {
            if (loadTask != null) {
                // cancel(true) may interrupt the earlier background work, and that task's
                // onCancelled still passes its row to showRegistrant.
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new LoadRegistrantTask(this);
            loadTask.execute(registrantId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_user_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is recreated, the retained row is drawn at once. On the first view it is
        // still null, and onPostExecute draws it later.
        if (loadedRow != null) {
            showRegistrant(loadedRow);
        }
    }

    private void showRegistrant(DataRow dataRow) {

        // The task can finish before the view exists or after it is gone. Nothing is drawn then,
        // and onViewCreated redraws from loadedRow if that was set.
        if (getView() != null) {
            // A null row, or one without an id, means fetchRegistrant found nothing from the
            // server or the cache.
            if (dataRow == null || !dataRow.hasValue("id")) {
                Log.i("TC: Leaderboard", "No data found");
                // Go back if online, otherwise show the connection error
                if (AppUtils.isOnline(getContext())) {
                    goBack();
                } else {
                    showConnectionError();
                }
            } else {

                int textColor = ThemeColors.getColor("textcolor");

                // The progress indicator gives way to the details container only once a row with
                // an id is present.
                getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.view_details).setVisibility(View.VISIBLE);

                String firstName = dataRow.getString("firstname");
                String name = dataRow.getString("name");

                // If image is available show image
                if (dataRow.hasValue("imageurl")) {
                    RoundedImageView imageView = (RoundedImageView) getView().findViewById(R.id.iv_profile_picture);
                    ImageLoader imageLoader = new ImageLoader(getActivity());
                    imageLoader.displayImage(dataRow.values.get("imageurl"), imageView);
                } else {
                    getView().findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                    TextView textView = (TextView) getView().findViewById(R.id.tv_initial);
                    textView.setVisibility(View.VISIBLE);
                    textView.setTextColor(textColor);
                    textView.setText(TextHelper.getInitials(new String[]{firstName, name}));
                }

                TextView tvName = (TextView) getView().findViewById(R.id.tv_name);
                tvName.setTextColor(textColor);

                // Only non-blank parts are joined, e.g. firstname "A" with a blank name gives "A "
                // with a trailing space.
                StringBuilder nameBuilder = new StringBuilder();
                if (!TextHelper.isBlank(firstName)) {
                    nameBuilder.append(firstName).append(" ");
                }
                if (!TextHelper.isBlank(name)) {
                    nameBuilder.append(name);
                }


                tvName.setText(nameBuilder);

                TextView tvDetail = (TextView) getView().findViewById(R.id.tv_detail);
                tvDetail.setTextColor(textColor);
                // Gives "function, company". A blank company leaves "function, " and a blank
                // function gives just the company.
                StringBuilder textBuilder = new StringBuilder();
                if (!TextHelper.isBlank(dataRow.getString("function"))) {
                    textBuilder.append(dataRow.getString("function")).append(", ");
                }
                if (!TextHelper.isBlank(dataRow.getString("company"))) {
                    textBuilder.append(dataRow.getString("company"));
                }

                tvDetail.setText(textBuilder.toString());

                // The flag icon is tinted with the theme's action overlay color and applied only
                // when a country is stored.
                if (dataRow.hasValue("country")) {

                    ViewStyler.applyFlag(getView(), dataRow.getString("country"), null,
                            ViewStyler.tintedDrawable(getActivity(),
                                    R.drawable.icon_flag,
                                    ThemeColors.getColor("actionImageOverlayColor")));
                }

                // Styling is applied to the whole view tree after the content has been filled.
                ViewStyler.applyStyle((ViewGroup) getView());

            }

        }
    }

    /**
     * Method to go back to leaderBoard fragment
     */
    private void goBack() {
        // getActivity() is null once the fragment is detached, so no back navigation happens then.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Show connection error dialog
     */
    private void showConnectionError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_please_check_your_connection"));
        // OK and cancel both call goBack, so closing the dialog in any way leaves the screen.
        alertDialog.setPositiveButton(Localization.getLocalizedValue(getActivity(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                goBack();
            }
        });

        alertDialog.show();
    }

    /**
     * Being a static class, the task holds the fragment only weakly, so a running load does not
     * keep a destroyed fragment alive.
     */
    private static class LoadRegistrantTask extends AsyncTask<String, Void, DataRow> {

        private WeakReference<UserDetailFragment> fragmentRef;

        private final Context appContext;


        private LoadRegistrantTask(UserDetailFragment target) {
            fragmentRef = new WeakReference<>(target);
            // The application context outlives the fragment and is used for the network and
            // database work. The task must be created while the fragment is attached, because
            // getContext() is read here.
            appContext = target.getContext().getApplicationContext();
        }


        @Override
        protected DataRow doInBackground(String... params) {
            return loadRegistrant(params);
        }

        protected DataRow loadRegistrant(String[] params) {

            // If the fragment is already gone, no request is made and null is returned.
            if (fragmentRef.get() == null) {
                return null;
            }

            LeaderboardRepository repository = new LeaderboardRepository();
            return repository.fetchRegistrant(appContext, params[0]);
        }

        @Override
        protected void onCancelled(DataRow row) {
            deliverCancelled(row);
        }

        protected void deliverCancelled(DataRow row) {
            super.onCancelled(row);
            if (fragmentRef.get() != null) {
                fragmentRef.get().showRegistrant(row);
            }

        }

        @Override
        protected void onPostExecute(DataRow row) {
            deliverResult(row);
        }

        protected void deliverResult(DataRow row) {
            super.onPostExecute(row);
            if (fragmentRef.get() != null) {
                // The row is stored before drawing so that a later view recreation can redraw it.
                fragmentRef.get().loadedRow = row;
                fragmentRef.get().showRegistrant(row);
            }
        }
    }
}
