package com.melvovio.app.modules.eventtimeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.Cell;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    private Cell cell;

    private ImageView starIcon;
    DataRow session;
    private LinearLayout contentLayout;
    private TextView subtitleView;
    private LinearLayout addToAgendaContainer;

    private volatile String sessionId;
    private String agendaId;
    private boolean isMyAgenda;

    private ConfbagToggle agendaAdapter;

    private RecyclerView recyclerView;


    private boolean agendaMode;
    private String allowSessionReviews = "";

    private ProgressDialog progressDialog;

    private volatile String confbagKey;
    /**
     * Kept different from requestCode so the two results can be told apart.
     */
    private final int registrationRequestCode = 5344;
    private PollsAdapter pollAdapter;
    private boolean fromAgendaMeeting;
    private boolean childAgenda;

    private String defaultValue = StringKeys.AskQuestionStrings.attendeeRole;
    private String countryField = "";

    private int pageNumber;
    private int currentPage;
    private boolean hasLauncher;
    private boolean displayQuestions;

    private List<PollObject> polls = new ArrayList<>();

    ActivityFeedView activityFeedView;


    private int redColor = Color.rgb(231, 76, 60);
    private int orangeColor = Color.rgb(243, 156, 18);
    private int greenColor = Color.rgb(46, 204, 113);
    View rootView;
    private final int requestCode = 498;

    private boolean isMeeting;
    private String meetingStatus;
    LinearLayout container;
    // Dismisses the loading dialog and restarts the hosting activity
    private Handler restartHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The dialog may never have been shown or may already be gone, so it is checked before
            // dismissing.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Activity activity = getActivity();
            // The fragment may already be detached when the message arrives. In that case nothing
            // is restarted.
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    // Reopening with the same intent keeps its extras, so the restarted screen
                    // gets the same arguments it had before.
                    activity.finish();
                    startActivity(intent);
                }
            }
            return true;
        }
    });
    // Shows a registration error and restarts the activity once confirmed
    private Handler errorHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The dialog cannot be cancelled, so pressing OK is the only way out, and it always
            // leads to the restart.
            builder.setCancelable(false);
            // The sender must put the text under "registrationErrorMessage". If that key is
            // absent, getString returns null and the dialog shows only the OK button.
            builder.setMessage(msg.getData().getString("registrationErrorMessage"));
            builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartHandler.sendEmptyMessage(0);

                }
            });
            builder.show();
            return false;
        }
    });
    private ProgressBar progressBar;
    private RatingLoadTask loadTask;
    private TextView titleView;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under "id". Any restore code must read the same key.
        bundle.putString("id", sessionId);
    }

}
