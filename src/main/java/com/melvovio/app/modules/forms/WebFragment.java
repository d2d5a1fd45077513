/*
 * Shows either a web page or an in-app screen for one launcher, chosen by the url in the fragment
 * arguments. Arguments supply url and launcherid, with saved state as the fallback. A "path:" url
 * is resolved by DeepLinkRouter and opened through FormNavigator, and no WebView is set up. Any
 * other url loads in a WebView with JavaScript, DOM storage, a "jsinterface" bridge offering a
 * native date picker, and a chrome client that drives the progress bar and shows page alerts. View
 * fields are nulled when the view is destroyed, so later callbacks must check them for null.
 */
package com.melvovio.app.modules.forms;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ModuleLoader;

import java.util.Calendar;

public class WebFragment extends BaseFragment {

    ProgressBar progressBar;
    WebView webView;
    String url, launcherId;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this fragment is tracked again; the launcher id
        // is null when the arguments lack it.
        AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated fragment whose arguments have no url restore the page it was showing.
        outState.putString("url", url);
        outState.putString("launcherid", launcherId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, runJavascript and onProgressChanged find null fields and do nothing, so late
        // page callbacks cannot touch a dead view.
        webView = null;
        progressBar = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        url = b.getString("url");
        launcherId = b.getString("launcherid");
        View v = inflater.inflate(R.layout.cordova, container, false);
        ModuleLoader.registerFragment(this,"/" + (launcherId == null ? "" : launcherId) );

        // Saved state is used only when the arguments gave no url, and then it replaces launcherId
        // too. The module registration above has already used the launcher id from the arguments.
        if (savedInstanceState != null && url == null) {
            url = savedInstanceState.getString("url");
            launcherId = savedInstanceState.getString("launcherid");
        }

        // "path:" urls point to an in-app screen instead of a web page
        if(url.startsWith("path:") || url.startsWith("http://path:")) {
            String in = url.replace("http://path:","").replace("path:","");
            FormNavigator.NavigationTarget t = DeepLinkRouter.resolveDeepLink(getActivity(),in);
            // If the link does not resolve, nothing is opened and the inflated layout is returned
            // unused.
            if(t != null) FormNavigator.navigateToClassName(getActivity(),t.intent,t.clazz,t.title);
        } else {

        ContentWebViewClient contentWebViewClient = new ContentWebViewClient(getActivity(), this,true);

        contentWebViewClient.setCookies(url);

            progressBar = (ProgressBar) v.findViewById(R.id.progress);

            webView = (WebView) v.findViewById(R.id.wv);
            // Remote WebView debugging is turned on only for debuggable builds on API 19 and
            // later.
            if (android.os.Build.VERSION.SDK_INT >= 19
                    && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setUseWideViewPort(false);

            ws.setDomStorageEnabled(true);
            ws.setDatabaseEnabled(true);

            webView.setWebViewClient(contentWebViewClient);

            webView.setWebChromeClient(new ProgressChromeClient(getActivity()));

            webView.addJavascriptInterface(new JsBridge(), "jsinterface");

            webView.loadUrl(url);
            // lets the loaded pages detect the native app
            ws = webView.getSettings();
            ws.setUserAgentString(ws.getUserAgentString() + " NativeAppAndroid");
        }
        return v;
    }

    private class JsBridge{
        /**
         * Called from page script on a WebView binder thread rather than the UI thread, which is
         * why the dialog and the result are both posted to the UI thread. The picker opens on
         * today's date.
         */
        @JavascriptInterface public void openDatePicker(final String fieldId){
            final Calendar c = Calendar.getInstance();

            final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
                    // The picker's month is zero-based, so it is shifted by one and padded. For
                    // monthOfYear 2 and dayOfMonth 5, the output ends in "-03-05".
                    final String output = year + "-" + ((monthOfYear+1 < 10) ? "0" + (monthOfYear+1) : ""+ (monthOfYear+1)) + "-" + ((dayOfMonth < 10) ? "0" + dayOfMonth : "" + dayOfMonth);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sets the value of the element whose id is fieldId through jQuery's
                            // $, so the page must provide jQuery.
                            runJavascript("$('#" + fieldId + "').val('" + output + "');");
                        }
                    });

                }
            };

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DatePickerDialog picker = new DatePickerDialog(getActivity(), listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    picker.show();
                }
            });
        }
    }

    public void runJavascript(String script){
        // Wraps the script in an immediately invoked function and runs it as a javascript: url in
        // the current page.
        if(webView != null) webView.loadUrl("javascript:(function() { " + script + "})()");
    }

    boolean firstLoad = true;

    public class ProgressChromeClient extends WebChromeClient {
        Context context;
        public ProgressChromeClient(Context context){
            this.context = context;
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url,String message, JsResult result) {
            // Shows the message in a native dialog and confirms the result at once, so page script
            // resumes without waiting for the dialog. Returning true tells the WebView that the
            // alert was handled.
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setMessage(message);
            builder.setTitle("Alert");
            builder.show();
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progressValue) {
            // The bar stays visible while loading and is hidden once progress reaches 100.
            if(progressBar != null) {
                progressBar.setProgress(progressValue);
                if (progressValue != 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (progressValue == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
