/*
 * Routes link taps inside a form WebView: the tel:, mailto:, path: and tweet: schemes go to native
 * helpers, and any other URL is reloaded in the same WebView after login and device cookies are
 * set for the configured cookie domain. In app mode it also appends the logged-in user name to the
 * URL and reacts to a submission marker by confirming and popping the fragment. A deep link to an
 * attendee not yet stored locally is fetched on a worker thread. That thread then posts the target
 * to a Handler, which dismisses the fragment's loading dialog and navigates.
 */
package com.melvovio.app.modules.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentWebViewClient extends WebViewClient {

    FragmentActivity activity;
    BaseFragment fragment;

    /**
     * When true, shouldOverrideUrlLoading appends the user name and checks for the launcher and
     * submission markers. Only the three-argument constructor sets it; the two-argument
     * constructor leaves it false.
     */
    private boolean appMode;

    public ContentWebViewClient(FragmentActivity activity, BaseFragment fragment) {
        super();
        this.activity = activity;
        this.fragment = fragment;
    }

    public ContentWebViewClient(FragmentActivity activity, BaseFragment fragment, boolean firstPageNoHistory) {
        super();
        this.activity = activity;
        this.fragment = fragment;
        this.appMode = firstPageNoHistory;
    }

    /**
     * Any load error replaces the page with the bundled asset page, so the failing URL is not
     * retried automatically.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        view.loadUrl("file:///android_asset/errorpage.html");
    }

    /**
     * Cleared by the first app-mode link that is neither a launcher nor a submission URL.
     */
    private boolean firstLoad = true;
    /**
     * Deep-link target resolved from the latest path: URL; reset to null at the start of every
     * override call.
     */
    FormNavigator.NavigationTarget pendingLink;
    /**
     * Created without a Looper argument, so messages run on the thread that constructed this
     * client. The attendee fetch thread posts here so that dismissing the dialog and navigating
     * happen on that thread, not on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (fragment.loadingDialog != null && fragment.loadingDialog.isShowing())
                fragment.loadingDialog.dismiss();
            FormNavigator.NavigationTarget link = (FormNavigator.NavigationTarget) msg.obj;
            FormNavigator.navigateToClassName(activity, link.intent, link.clazz, link.title);
        }
    };

    /**
     * Returns true when the URL was handled here, either natively or by reloading it, and false
     * only for the two app-mode markers, which the WebView then loads itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean b = false;
        pendingLink = null;

        if (appMode) {
            if (LoginChecker.isLoggedIn(activity)) {
                String name = LoginChecker.getLoginUserName(activity);
                try {
                    // Encoding keeps names with spaces or ampersands from breaking the query; for
                    // example, "a b" becomes "a+b".
                    name = URLEncoder.encode(name, "UTF-8");
                    url += url.contains("?") ? "&" : "?";
                    url += "set_userloginname=" + name;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Returning false lets the WebView load the original URL, so the appended user name is
            // not sent in this case.
            if (url.contains("opennativelauncher")) {
                return b;
            } else if (url.contains("submitted=1")) {
                // Tapping Ok and cancelling both pop the fragment. Returning false still lets the
                // WebView load the URL underneath the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Your form has been submitted");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        fragment.getFragmentManager().popBackStack();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        fragment.getFragmentManager().popBackStack();
                    }
                });
                builder.show();
                return b;
            } else {
                if (firstLoad) {
                }
            }
            firstLoad = false;
        }

        // Matches "tel:" only as a prefix.
        if (url.startsWith("tel:")) {
            // Strips the first "tel:" only, so "tel:123" becomes "123".
            String number = url.replaceFirst("tel:", "");
            IntentUtils.callPhone(activity, number, fragment);
            b = true;
        } else if (url.startsWith("mailto:")) {
            String mail = url.replaceFirst("mailto:", "");
            IntentUtils.sendEmail(activity, mail);
            b = true;
        } else if (url.startsWith("path:") || url.startsWith("http://path:")) {
            String query = url.replace("http://path:", "").replace("path:", "");
            pendingLink = DeepLinkRouter.resolveDeepLink(activity, query);
            if (pendingLink == null) {
                // An unresolvable deep link is still reported as handled, so the WebView stays on
                // the current page.
                b = true;
            } else if (pendingLink.clazz.equals(FormNavigator.attendeesClass)
                    && DatabaseHelper.countRows("attendees", "id", pendingLink.intent.getStringExtra("id")) == 0
                    && LauncherHelper.isOfflineAttendeesEnabled(CurrentEvent.getInstance().getEventId())) {
                // The attendee is not stored locally yet: fetch it before navigating
                fragment.loadingDialog.show();
                // A final copy is captured because pendingLink is reset by the next override call,
                // possibly before the thread finishes.
                final FormNavigator.NavigationTarget link = pendingLink;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
                        params.add(new BasicNameValuePair("attendeeid", link.intent.getStringExtra("id")));
                        String response = ApiClient.request("attendees/get", params, activity);
                        try {
                            // An empty response skips saving, but navigation below still happens.
                            if (!response.isEmpty()) {
                                JSONArray array = new JSONObject(response).getJSONObject("data").getJSONArray("attendees");
                                for (int i = 0; i < array.length(); i++) {
                                    // Each attendee is saved in its own try, so one bad entry does
                                    // not stop the rest.
                                    try {
                                        JsonSyncHelper.saveAttendees(array.getJSONObject(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sent whether or not the fetch succeeded, so the dialog is always
                        // dismissed and the user still reaches the target.
                        handler.sendMessage(handler.obtainMessage(0, link));
                    }
                }).start();
                b = true;
            } else {
                // Navigation happens first. A launcher link the user may access then also opens
                // the protected launcher, and both branches report the URL as handled.
                FormNavigator.navigateToClassName(activity, pendingLink.intent, pendingLink.clazz, pendingLink.title);

                if (DeepLinkRouter.isLauncherLink(query)
                        && LoginChecker.hasAccess(activity, DeepLinkRouter.getLauncherId(query))) {
                    LoginChecker.openProtectedLink(activity, fragment, DeepLinkRouter.getLauncherId(query),
                            fragment.getLauncherKey());
                    b = true;
                } else
                    b = true;
            }
        } else if (url.startsWith("tweet:")) {
            // Everything after "tweet:" is passed on as the tweet content.
            IntentUtils.shareTweet(activity, url.replace("tweet:", ""));
            b = true;
        } else {
            // Cookies must be set before loading, or the first request goes out without them. The
            // URL loaded here includes any app-mode user name parameter.
            setCookies(url);
            view.loadUrl(url);
            b = true;
        }
        return b;
    }

    /**
     * Does nothing when there is no activity or when the URL's host is outside the configured
     * cookie domain. The login cookies are added only for a logged-in user; the device id cookie
     * is always set.
     */
    public void setCookies(String url) {
        if (null != activity) {
            DataRow config = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
            CookieSyncManager.createInstance(activity);
            CookieManager cookieManager = CookieManager.getInstance();

            String domain = config.get("cookiedomain");
            if (!isCookieDomainHost(url, domain)) {
                return;
            }
            // Every cookie carries path=/ and the configured domain, so it is sent for all pages
            // on that domain.
            String udidCookie = "udid=" + DeviceUtils.getDeviceId(activity) + "; path=/;" + " domain=" + domain;

            String loginUserIdCookie = "";
            String loginTimeCookie = "";
            String loginHashCookie = "";

            if (LoginChecker.isLoggedIn(activity)) {
                // Seconds since the epoch. The same value goes into tc_myuser_time and the hash
                // input, so the server can recompute the hash from the cookies.
                long time = System.currentTimeMillis() / 1000L;
                loginUserIdCookie = "tc_myuser_id=" + LoginChecker.getLoginUserId(activity) + "; path=/;"
                        + " domain=" + domain;
                loginTimeCookie = "tc_myuser_time=" + time + "; path=/;" + " domain=" + domain;
                // The hash covers the user id, a fixed string and the timestamp, so all three
                // login cookies must come from this one time value.
                String input = LoginChecker.getLoginUserId(activity) + "HASH_SALT_PLACEHOLDER" + time;
                input = HtmlText.hash(input);
                loginHashCookie = "tc_myuser_hash=" + input + "; path=/;" + " domain=" + domain;

                cookieManager.setCookie(url, loginUserIdCookie);
                cookieManager.setCookie(url, loginTimeCookie);
                cookieManager.setCookie(url, loginHashCookie);
            }

            String domainCookie = "path=/; domain=" + domain;

            cookieManager.setCookie(url, domainCookie);
            cookieManager.setCookie(url, udidCookie);

            // Flushes the cookies so that the load that follows can use them.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Normalises the domain by trimming, lowercasing and dropping leading dots, then accepts an
     * exact host or any subdomain. For ".Example.com", the hosts example.com and app.example.com
     * match, but badexample.com does not, because a dot must precede the domain.
     */
    private static boolean isCookieDomainHost(String url, String domain) {
        if (url == null || domain == null) return false;
        String d = domain.trim().toLowerCase(Locale.US);
        while (d.startsWith(".")) d = d.substring(1);
        if (d.isEmpty()) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals(d) || host.endsWith("." + d);
    }
}
