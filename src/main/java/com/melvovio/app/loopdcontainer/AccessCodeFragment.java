/*
 * Scans a code and returns it to the activity that hosts this fragment, then closes that activity.
 * Both scan callbacks, for a plain string and for a ZXing Result, lead into finishWithAccessCode.
 * That method puts the text under accessCodeExtraKey and sets resultCode as the result.
 */
package com.melvovio.app.loopdcontainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.R;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.melvovio.app.utils.BaseScanFragment;

public class AccessCodeFragment extends BaseScanFragment {

    /**
     * Callers must compare the returned result code with this value (752), not with
     * Activity.RESULT_OK.
     */
    public static int resultCode = 752;
    public static int scanRequestCode = 451;
    public static String accessCodeExtraKey = "accesscode";

    private ViewGroup container;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        container = (ViewGroup) getView().findViewById(R.id.container);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hiding the manual-input control means a code can only come from a scan.
        view.findViewById(com.melvovio.advanceautoparts300001064.R.id.scan_manual_input).setVisibility(View.GONE);
    }

    @Override public void onScanResult(String result) {
        finishWithAccessCode(result);
    }

    @Override public void onScanResult(Result result) {
        // getText returns the decoded content of the scanned code.
        finishWithAccessCode(result.getText());
    }

    private void finishWithAccessCode(String accessCode) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(accessCodeExtraKey, accessCode);

        Activity activity = getActivity();
        // When the fragment is detached, getActivity returns null and the scanned code is dropped
        // without a result.
        if(activity != null) {
            activity.setResult(resultCode, resultIntent);
            activity.finish();
        }
    }
}
