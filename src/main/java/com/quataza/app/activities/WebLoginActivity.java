/*
 * Runs web sign-up and login in a WebView and turns the result into a logged-in session. onCreate
 * reads the stored user type and loads the login page with it. When a signup or login page
 * finishes, QuatazaWebViewClient parses account JSON from the cookie, and updateLoggedInPerson
 * stores the auth token, fetches the person, saves the login and onboarding type, logs analytics,
 * opens the main screen and starts the video and athlete syncs. cookieData is shared between the
 * page callback and the onboarding helpers, which also use it to decide which sign-in method the
 * analytics report.
 */
package com.quataza.app.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quataza.app.analytics.Analytics;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.models.Person;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.PersonSync;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.utils.AssetsPropertyReader;
import com.quataza.app.utils.DialogHelper;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays the web login page, using which the user can create
 * an account or log into any existing account.
 * Also handles post login updates to prep the database for subsequent usage.
 */
public class WebLoginActivity extends QuatazaActivity {

    protected static final String TAG = WebLoginActivity.class.getSimpleName();

    private WebView mWebView;
    private ProgressDialog mProgressDialog;
    /**
     * The parsed accountData JSON from the last signup or login page. It is null until a page
     * supplies it and is set back to null after a successful login; saveOnboardingPref and
     * logOnboardingEvent read it.
     */
    private JSONObject cookieData;

    /**
     * Sent as the user_type query parameter. When no type is stored, the login page is never
     * loaded.
     */
    private String mUserType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_login);

        SharedPreferences preferences = getSharedPreferences(
                "QuatazaPreferences", MODE_PRIVATE);
        mUserType = preferences.getString("UserType", null);

        mWebView = (WebView) findViewById(R.id.webView1);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Clearing all cookies up front means any accountData cookie read later comes from this
        // session.
        cookieManager.removeAllCookie();

        // When offline, the page load waits for OK on the alert, which loads it without checking
        // the connection again.
        if (NetworkUtils.isOnline()) {
            if (mUserType != null) {
                loadWebView();
            }
        } else {
            showAlertDialog("No Internet Connection",
                    "You don't have internet connection.Retry?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            if (mUserType != null) {
                                Log.i("login url", "https://app-host.example/login?user_type=" + mUserType);
                                loadWebView();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Map<String, String> params = new HashMap<>();
        // Logged on every start, including returns, with the connectivity seen at that moment.
        params.put("Connected", NetworkUtils.isOnline() ? "YES" : "NO");
        params.put("State", "InitialSignUp");
        Analytics.logEvent("SignUpLogInGate", params);
    }

    private class QuatazaWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            // Shows the spinner only while no dialog has been created yet; onPageFinished hides
            // it.
            if (mProgressDialog == null) {
                showInProgressDialog("Loading view please wait...");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load, the injected script rewrites every link whose href is
            // callback:GPlusLogin so that clicking it calls gPlusSignIn on the bridge object
            // registered in loadWebView.
            hideInProgressDialog();
            //Overrides Google+ Login call back to invoke GPlusLoginInterface
            view.loadUrl("javascript:(function() {" +
                    "var jLinks = document.getElementsByTagName('a');" +
                    "for (var i = 0; i < jLinks.length; i++) {" +
                    "if(jLinks[i].href=='callback:GPlusLogin'){" +
                    "jLinks[i].href='#';" +
                    "jLinks[i].setAttribute('onclick','GPlusLoginInterface.gPlusSignIn();');" +
                    "}" +
                    "}" +
                    "})()");

            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            // Only signup and login result pages are parsed. The cookie string is URL-decoded and
            // split on accountData=, so for "a=1; accountData={...}" the second part holds the
            // JSON.
            if (cookie != null && (url.contains("app_signup") || url.contains("app_login"))) {
                try {
                    cookie = URLDecoder.decode(cookie, "UTF-8");
                    String[] cookieParts = cookie.split("accountData=");

                    // There is no accountData cookie, so nothing is parsed and no login is
                    // attempted.
                    if (cookieParts.length < 2) {
                        return;
                    }

                    cookieData = new JSONObject(cookieParts[1]);

                    Log.d("Result via toString", "Following is the JSON Object : <br />"+
                            "Account Type = "+cookieData.optString("accountType")+
                            ", <br />Account Login Type = "+cookieData.optString("accountLoginType")+
                            ", <br />Account Id = "+cookieData.getString("accountId"));

                    // getString throws JSONException when accountId or auth_token is missing; the
                    // catch below then skips the login entirely.
                    updateLoggedInPerson(cookieData.getString("accountId"),
                            cookieData.getString("auth_token"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void loadWebView() {
        final String url = new AssetsPropertyReader(this).getPropertiesForFile("server.properties")
                .getProperty("login_url") + "?user_type=" + mUserType;

        mWebView.getSettings().setUserAgentString("QuataZaAndroid");
        // JavaScript is needed for the injected link rewrite and for calls into the bridge object.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Registered under the exact name that the injected script calls.
        mWebView.addJavascriptInterface(new GPlusLoginInterface(), "GPlusLoginInterface");
        mWebView.setWebViewClient(new QuatazaWebViewClient());

        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history before it leaves the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class GPlusLoginInterface {

        @JavascriptInterface
        public void gPlusSignIn() {
        }
    }

    /**
     * Ordinals are stored under UserTypeLogin, so the order of these constants must not change.
     */
    enum OnboardingType {
        ExistingLogin,
        NewLogin,
        GuestLogin
    }

    /**
     * The method is "Email" whenever cookie data is present and "G+" otherwise; guest sign-ups are
     * logged without parameters.
     */
    private void logOnboardingEvent(OnboardingType type) {
        Map<String, String> params = new HashMap<>();
        if (cookieData == null) params.put("method", "G+");
        else params.put("method", "Email");

        switch (type) {
            case GuestLogin:
                Analytics.logEvent("CohortGuestSignUp", null);
                break;
            case NewLogin:
                Analytics.logEvent("SignedUp", params);
                break;
            case ExistingLogin:
                Analytics.logEvent("LoggedIn", params);
                break;
        }
    }

    private OnboardingType saveOnboardingPref() {
        // Defaults to NewLogin. accountLoginType is matched case-insensitively against the enum
        // names, so "existinglogin" gives ExistingLogin. A missing field leaves status null, which
        // matches nothing and keeps NewLogin.
        OnboardingType type = OnboardingType.NewLogin;
        if (cookieData != null) {
            String status = null;
            try {
                status = cookieData.getString("accountLoginType");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (OnboardingType.ExistingLogin.name().equalsIgnoreCase(status)) {
                type = OnboardingType.ExistingLogin;
            } else if (OnboardingType.GuestLogin.name().equalsIgnoreCase(status)) {
                type = OnboardingType.GuestLogin;
            }
        }

        SharedPreferences.Editor preferences = getSharedPreferences(
                "QuatazaPreferences", MODE_PRIVATE).edit();
        preferences.putInt("UserTypeLogin", type.ordinal());
        preferences.apply();
        return type;
    }

    private void launchMainActivity() {
        Analytics.logEvent("OnboardComplete", null);
        CentralActivity activity = CentralActivity.getInstance();
        // A resumed CentralActivity is reused by switching it to the videos section, not started
        // again; either way this activity then finishes.
        if (activity != null &&
                activity.getActivityState() == QuatazaActivity.ActivityState.RESUMED) {

            activity.selectDrawerItem(CentralActivity.MenuOption.VIDEOS);

        } else {

            Intent intent = new Intent(this, CentralActivity.class);
            startActivity(intent);

        }

        finish();
    }

    public void showAlertDialog(String title, String message,
                                DialogInterface.OnClickListener listener) {
        DialogHelper.showDialog(this, title, message, "OK",
                listener, null, null);
    }

    private void showInProgressDialog(final String message) {
        // Hides first, then reuses one non-cancelable dialog, so repeated calls only change the
        // message.
        hideInProgressDialog();

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    private void showFailureDialog(final String title,
                                    final String message) {
        hideInProgressDialog();
        // No OK listener is given, so dismissing the dialog leaves the user on the login page.
        showAlertDialog(title, message, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here stops a shown dialog from outliving the visible activity.
        hideInProgressDialog();
    }

    private void hideInProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void updateLoggedInPerson(final String accountId, final String authToken) {
        // An empty id or the literal text "null" counts as a failed login. Failure dialogs go
        // through runOnUiThread so they work from whatever thread calls this or the callbacks.
        if (accountId == null || accountId.length() < 1 || accountId.equals("null")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailureDialog("Login Failed",
                            "Login with the current method failed. Try Again");
                }
            });
            return;
        }

        // The token is stored on the REST client before the person lookup starts.
        BaseRestClient.setAuthToken(authToken);
        PersonSync.getPersonForAccountId(accountId, true,
                new PersonSync.PersonResponseHandler() {
                    @Override
                    public void callEnded(boolean success, Person person) {

                        // Only a successful call that returns a person logs in; any other result
                        // takes the failure branch.
                        if (success && person != null) {
                            LoginUtils.saveAsCurrentlyLoggedIn(person, authToken);
                            OnboardingType type = saveOnboardingPref();
                            logOnboardingEvent(type);

                            hideInProgressDialog();

                            // Set the last tagged athlete to the logged in person
                            SharedPreferences sharedPreferences = getSharedPreferences(
                                    "QuatazaPreferences", MODE_PRIVATE);
                            sharedPreferences.edit().putLong(
                                    "last_tagged_athlete",
                                    LoginUtils.getLoggedInPersonDBId()).apply();

                            launchMainActivity();
                            // Cleared only after saveOnboardingPref and logOnboardingEvent have
                            // read cookieData above. Clearing it earlier would make the type fall
                            // back to NewLogin and the event report "G+".
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            cookieData = null;

                            VideosSyncManager.getSharedInstance().getVideos(
                                    QuatazaApplication.getLoggedInUserAccountId());
                            AthleteSyncManager.getSharedInstance().getAthletes();

                        } else {
                            // A failed or empty lookup clears any logged-in person before the
                            // error is shown.
                            LoginUtils.setLoggedInPerson(null);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFailureDialog("Loading Failed",
                                            "Loading account data failed. Try Again");
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, JSONObject response) {
                        // Unlike the failure branch of callEnded, this path shows the error
                        // without clearing the logged-in person.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFailureDialog("Loading Failed",
                                        "Loading account data failed. Try Again");
                            }
                        });
                    }
                });
    }
}
