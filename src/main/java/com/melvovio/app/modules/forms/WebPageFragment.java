/*
 * Hosts a URL passed in its arguments behind a blank view. When the URL's path ends in .pdf, it
 * downloads the file through IntentUtils, asking first for storage write permission if needed. The
 * fragment backs out when the URL is blank, the permission is denied or the download fails.
 * Request code 80 links the permission request in onViewCreated to its handler in
 * onRequestPermissionsResult.
 */
package com.melvovio.app.modules.forms;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DownloadCallbacks;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.TextHelper;

import java.util.Iterator;

public class WebPageFragment extends BaseFragment implements DownloadCallbacks.DownloadListener {
    private String url;
    /**
     * Read in onCreateView, so it is set before onResume and decides whether the page view is
     * tracked.
     */
    private String launcherId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            url = b.getString("url");
        }
        // A missing or blank URL leaves nothing to show, so the fragment navigates back at once.
        if (TextHelper.isBlank(url)) {
            FormNavigator.goBack(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (launcherId != null)
            AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        launcherId = getArguments() != null ? getArguments().getString("launcherid") : null;
        // An empty view; only the PDF download has any visible effect.
        return new View(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (TextHelper.isBlank(url)) {
            return;
        }

        // Strip the query string before checking the file extension
        int j = url.indexOf("?");
        String tmp = url;
        if (-1 != j) {
            tmp = url.substring(0, j);
        }

        // Only an all-lowercase or all-uppercase extension matches, so ".Pdf" is not downloaded.
        if (!TextHelper.isBlank(tmp) && (tmp.endsWith(".pdf") || tmp.endsWith(".PDF"))) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                // Remembered so the matching entry can be removed when the permission result
                // arrives.
                pendingPermissions.add(new PendingPermission(80, url));
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 80);
            } else {
                IntentUtils.downloadPdf(getActivity(), url, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Drops every pending entry with this request code before acting on the result.
        for (Iterator<PendingPermission> it = pendingPermissions.iterator(); it.hasNext(); ) {
            if (it.next().getRequestCode() == requestCode) it.remove();
        }
        if (80 == requestCode) {
            // An empty result array counts as a denial and leads back.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                IntentUtils.downloadPdf(getActivity(), url, this);
            else
                FormNavigator.goBack(this);
        }
        // Called last so the base class sees the request after this fragment has handled it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDownloadFailed() {
        FormNavigator.goBack(this);
    }
}
