package com.melvovio.app.modules.eventtimeline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.eowepiervqwerty.MeetingApi;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncOperationLoader;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.InfoDialog;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    DataRow session;
    /**
     * Read inside the meeting callback when the stored status is updated.
     */
    private volatile String sessionId;
    private ImageView starIcon;
    private boolean agendaMode;
    private boolean fifthTrackVisible;
    private LinearLayout contentLayout;
    private TextView headerView, subtitleView;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    View rootView;

    /**
     * Asks before adding or removing each of the given sessions, passing session as the root of
     * every request, so the server call carries its id as the search query. The dialog cannot be
     * cancelled, so only yes or no closes it.
     */
    private void showAgendaConfirmDialog(final List<DataRow> sessions, final boolean remove, final String message, final DataRow session) {
        final InfoDialog dialog = new InfoDialog(getActivity(), false);
        dialog.setCancelable(false);
        dialog.setDialogBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
        dialog.setTitleText(message);
        dialog.setPositiveText(Localization.getLocalizedValue(getActivity(), "general_alert_button_yes"));
        int positiveBackground = ThemeColors.getColor("buttonBackgroundColor");
        int positiveTextcolor = ThemeColors.getColor("textcolorButtons");
        dialog.setPositiveBackgroundColor(positiveBackground);
        dialog.setPositiveTextColor(positiveTextcolor);
        dialog.setNegativeText(Localization.getLocalizedValue(getActivity(), "general_alert_button_no"));
        dialog.setNegativeBackgroundColor(positiveBackground);
        dialog.setNegativeTextColor(positiveTextcolor);
        dialog.setPositiveListener(new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view) {
                int color2 = Color.parseColor("#d1d1d1");
                Drawable emptyStar = ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, color2);
                starIcon.setImageDrawable(emptyStar);
                for (DataRow sessionRemove : sessions) {
                    // The local row is marked as not in the agenda for both remove and add, before
                    // either path runs.
                    sessionRemove.values.put("ismyagenda", "0");
                    if (remove) {
                        removeAgendaLocally(sessionRemove, session);
                    } else {
                        loadAgendaForSessions(sessionRemove, session);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setNegativeListener(new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View view) {
                // Saying no sends no request, so the progress bar is hidden here as well.
                if (dialog != null) {
                    dialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Same confirmation as above, but for sub-sessions with no root session, so no search query is
     * sent.
     */
    private void showAgendaConfirmList(final List<DataRow> subSessions, final boolean remove, final String message) {
        final InfoDialog dialog = new InfoDialog(getActivity(), false);
        dialog.setCancelable(false);
        dialog.setDialogBackgroundColor(ThemeColors.getColor("launcherBackgroundColor"));
        dialog.setTitleText(message);
        dialog.setPositiveText(Localization.getLocalizedValue(getActivity(), "general_alert_button_yes"));
        int positiveBackground = ThemeColors.getColor("buttonBackgroundColor");
        int positiveTextcolor = ThemeColors.getColor("textcolorButtons");
        dialog.setPositiveBackgroundColor(positiveBackground);
        dialog.setPositiveTextColor(positiveTextcolor);
        dialog.setNegativeText(Localization.getLocalizedValue(getActivity(), "general_alert_button_no"));
        dialog.setNegativeBackgroundColor(positiveBackground);
        dialog.setNegativeTextColor(positiveTextcolor);
        dialog.setPositiveListener(new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view) {
                // The registration-required state is shown only when both agenda mode and the
                // fifth track are on.
                if (agendaMode && fifthTrackVisible) {
                    setRegistrationRequired(headerView, subtitleView, contentLayout);
                }
                int color2 = Color.parseColor("#d1d1d1");
                Drawable emptyStar = ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, color2);
                starIcon.setImageDrawable(emptyStar);
                for (DataRow session : subSessions) {
                    if (remove) {
                        removeAgendaLocally(session, null);
                    } else {
                        loadAgendaForSessions(session, null);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeListener(new InfoDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Both arguments must be DataRow or null, or the casts throw. Session must not be null. The
     * event id comes from this fragment's own session, not from the argument.
     */
    public void loadAgendaForSessions(Object session, Object rootSession) {
        DataRow dataRow = (DataRow) session;
        DataRow rootSessionRow = (DataRow) rootSession;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new ParcelableNameValuePair("eventid", this.session.getValue("eventid")));
        nameValuePairs.add(new ParcelableNameValuePair("sessionid", dataRow.getValue("id")));

        AgendaRequestObject agendas = new AgendaRequestObject(nameValuePairs, false);
        // With no root session, no search query is set.
        if (rootSessionRow != null) {
            agendas.setSearchQuery(rootSessionRow.getValue("id"));
        }
        // This path uses loader id 100021 and the single-session path uses 100020, so the two
        // kinds of request do not replace each other.
        AsyncInputOperations input = new AsyncInputOperations(100021, agendas);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", input);

        // An existing loader is restarted so the new bundle is used. initLoader would reuse the
        // old loader and ignore the new arguments. forceLoad runs on both paths so a fresh request
        // goes out even when a result is already held.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(100021);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100021, bundle, this).forceLoad();

        } else {
            Loader newLoader = getActivity().getSupportLoaderManager().initLoader(100021, bundle, this);
            newLoader.forceLoad();
        }
    }

    /**
     * Single-session form of the request above, with no search query.
     */
    public void loadAgendaForSession(Object session) {
        DataRow dataRow = (DataRow) session;
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new ParcelableNameValuePair("eventid", this.session.getValue("eventid")));
        nameValuePairs.add(new ParcelableNameValuePair("sessionid", dataRow.getValue("id")));
        AgendaRequestObject agendas = new AgendaRequestObject(nameValuePairs, false);
        AsyncInputOperations input = new AsyncInputOperations(100020, agendas);
        Bundle bundle = new Bundle();
        bundle.putParcelable("agendaRequestObject", input);
        Loader loader = getActivity().getSupportLoaderManager().getLoader(100020);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(100020, bundle, this).forceLoad();
        } else {
            Loader newLoader = getActivity().getSupportLoaderManager().initLoader(100020, bundle, this);
            newLoader.forceLoad();
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // A null bundle gives a loader with null input.
        AsyncInputOperations input = null;
        if (args != null) {
            input = args.getParcelable("agendaRequestObject");
        }
        return new AsyncOperationLoader<>(getActivity(), new AgendaRequestHandler(getActivity()), input);
    }

    /**
     * actionId decides the reply. Only R.id.accept counts as accepting, and any other id is sent
     * and stored as declined.
     */
    private void updateMeetingStatus(final int actionId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
        // The loading dialog cannot be dismissed by the user. Both callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        MeetingApi.MeetingRequests.respondToMeeting(getActivity(), new MeetingApi.MeetingRequests.MeetingCallback() {
            @Override
            public void onSuccess() {
                String status = actionId == R.id.accept ? "confirmed" : "declined";
                ContentValues updateValues = new ContentValues();
                updateValues.put("meetingstatus", status);
                // Both values are SQL-escaped. A null sessionId becomes the text "null" through
                // String.valueOf, so it matches no real row.
                DatabaseHelper.updateRow("persprog",
                        updateValues, "sessionid = " + DatabaseUtils.sqlEscapeString(String.valueOf(sessionId))
                                + " AND attendeeid = "
                                + DatabaseUtils.sqlEscapeString(String.valueOf(LoginChecker.getAttendeeId(getContext()))));
                showAttendees();
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The accept and decline buttons are hidden only after success, so after an error
                // they stay and the reply can be sent again.
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                new AlertDialog.Builder(getActivity())
                        .setMessage(error)
                        .setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null)
                        .show();

            }
        }, sessionId, actionId == R.id.accept);
    }
}
