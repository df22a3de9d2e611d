/*
 * Runs an OAuth login in a zero-size WebView added to a given parent, by driving the provider's
 * pages with injected JavaScript. After each page finishes loading, an error element, a redirect
 * limit, stop-condition substrings and a change-password URL match are checked in turn. The login
 * form is filled and submitted until the URL contains every condition substring. Tokens are then
 * read from the URL fragment and saved through the API. Failures remove the first OAuthWebView
 * child from the parent and report through OnOauthLogin whether to fall back to the legacy login.
 * A 20-second timer, restarted after each page load, fails the flow if loading stalls, and
 * changePassword continues a flow that stopped on a change-password page.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

// Custom webview to perform oauth authentication flow at login using credentials from the oauth params.
public final class OAuthWebView extends WebView {
    private ViewGroup rootView;
    /**
     * When false, failures and error texts are reported only through the completion callback, with
     * no error dialog.
     */
    private boolean showErrors = true;
    private OnOauthLogin completionFunc;
    private MainActivity mainAct;
    private Handler timeoutHandler;
    /**
     * -1 marks a missing max_redirects value, and the constructor rejects it.
     */
    private int maxRedirects = -1;
    /**
     * Incremented after each finished page and decremented once by changePassword. It is compared
     * against maxRedirects.
     */
    private int redirectsCount;
    /**
     * stopConditions fails the flow if any entry is a substring of the URL. conditions must all be
     * substrings of the URL before tokens are read.
     */
    private JSONArray stopConditions;
    private JSONArray conditions;
    private String formElementUsername = "";
    private String formElementPassword = "";
    private String formElementLoginButton = "";
    private String formElementError = "";
    /**
     * An empty value disables the change-password branch in onJSEvaluated.
     */
    private String formElementChangePasswordUrlMatch = "";
    private String formElementChangePassword = "";
    private String formElementChangePasswordConfirm = "";
    private String formElementChangePasswordSubmit = "";
    private String formElementChangePasswordErrorClass = "";
    private String username = "";
    private String password = "";
    /**
     * Becomes true once a page URL matches the change-password pattern. Nothing shown here clears
     * it again.
     */
    public boolean stateChangePassword;

    public OAuthWebView(Context context) {
        super(context);
    }

    /**
     * The parameters are validated first. If any required value is missing, onFailure runs before
     * any client is set, the view is attached or a page is loaded.
     */
    public OAuthWebView(MainActivity mainAct, String baseUrl, JSONObject oauthParams, ViewGroup view, boolean showErrors, OnOauthLogin completionFunc) {
        super(mainAct);

        this.rootView = view;
        this.completionFunc = completionFunc;
        this.mainAct = mainAct;

        this.showErrors = showErrors;

        timeoutHandler = new Handler();

        // A 0 by 0 size keeps the WebView invisible while it works in the background.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        // Get parameters from JSON
        username = oauthParams.optString("username");
        password = oauthParams.optString("password");
        formElementUsername = oauthParams.optString("form_element_username");
        formElementPassword = oauthParams.optString("form_element_password");
        formElementLoginButton = oauthParams.optString("form_element_login_button");
        formElementError = oauthParams.optString("form_element_error");
        formElementChangePasswordUrlMatch = oauthParams.optString("oauth_change_password_url_match");
        formElementChangePassword = oauthParams.optString("form_element_change_password");
        formElementChangePasswordConfirm = oauthParams.optString("form_element_change_password_confirm");
        formElementChangePasswordSubmit = oauthParams.optString("form_element_change_password_submit");
        formElementChangePasswordErrorClass = oauthParams.optString("form_element_change_password_error_class");
        // optString returns an empty string and optInt returns -1 for absent keys, and both cases
        // are caught by the check below.
        maxRedirects = oauthParams.optInt("max_redirects", -1);
        stopConditions = oauthParams.optJSONArray("stop_conditions");
        conditions = oauthParams.optJSONArray("conditions");

        // Check that all parameters have been correctly parsed
        if (username.isEmpty() ||
                password.isEmpty() ||
                formElementUsername.isEmpty() ||
                formElementPassword.isEmpty() ||
                formElementLoginButton.isEmpty() ||
                conditions == null || conditions.length() == 0 ||
                stopConditions == null ||
                maxRedirects == -1
        ) {
            onFailure("error processing oauth params", true);
            return;
        }

        setWebChromeClient(new WebChromeClient());

        // SSL choices, cache, form data and cookies are all cleared so the flow starts without
        // state from an earlier session.
        clearSslPreferences();
        clearCache(true);
        clearFormData();
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadsImagesAutomatically(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        clearCookies();
        setWebViewClient(
            new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (url == null) { return; }

                    // Restart the timeout on every finished page load
                    setTimeOutAction();

                    Logger.TDLogI(this, "oauth redirect, url: " + url);

                    // Get error in DOM element if it exists
                    String jsEvaluate = "document.getElementById('" + formElementError + "').textContent;";
                    evaluateJavascript(jsEvaluate, result -> onJSEvaluated(result, url));

                    // This runs before the asynchronous callback does, so onJSEvaluated already
                    // sees the count including this page.
                    redirectsCount++;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors from sub-resources such as scripts or images are ignored; only a
                    // main-frame failure aborts the flow.
                    if (request.isForMainFrame()) {
                        onFailure("web resource error", true);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    onFailure("ssl error", true);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false lets the WebView follow every redirect itself, so each
                    // redirect's URL reaches onPageFinished.
                    return false;
                }
            }
        );
        // The view is attached, the first page is loaded and the first timeout is armed.
        rootView.addView(this);
        loadUrl(baseUrl);
        setTimeOutAction();
    }

    /**
     * Drops any pending timeout before posting a new one, so only one timeout is ever pending.
     */
    private void setTimeOutAction() {
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(timeoutAction, 20000);
    }

    /**
     * Field initializers run before the constructor body, so this Runnable exists by the time
     * setTimeOutAction first posts it.
     */
    private Runnable timeoutAction = () -> {
        stopLoading();
        onFailure("webview loading timeout", true);
    };

    private void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The checks run in a fixed order, and the first one that matches decides the step: error
     * text, redirect limit, stop condition, change-password page, form still to submit, and
     * finally token extraction.
     */
    private void onJSEvaluated(String response, String url) {
        // A visible error text counts as bad credentials. The fallback is false here, so there is
        // no legacy retry, and onFailure calls completionFunc once.
        if (response != null && !response.equals("null")) {
            if (showErrors) {
                mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Incorrect Username or Password"));
            }
            onFailure(response, false);
            return;
        }

        // With maxRedirects set to 3, the third finished page gives a count of 3 and ends the flow
        // here.
        if (redirectsCount >= maxRedirects) {
            onFailure("oauth max redirects count reached", true);

        } else if (anyConditionMet(url, stopConditions)) {
            onFailure("oauth stop condition detected", true);

        } else if (!formElementChangePasswordUrlMatch.isEmpty() && url.contains(formElementChangePasswordUrlMatch)) {
            stateChangePassword = true;
            // The timeout is stopped because the flow now waits for changePassword, which may not
            // come within 20 seconds.
            timeoutHandler.removeCallbacksAndMessages(null);
            evaluateJavascript("document.getElementsByClassName('" + formElementChangePasswordErrorClass + "')[0].textContent;", changePasswordError -> {
                Logger.TDLogI(this, formElementChangePasswordErrorClass + " element value: " + changePasswordError);
                if (changePasswordError != null && !changePasswordError.isEmpty() && !changePasswordError.equals("null")) {
                    ApiInstance.activityHelper.logException(new Exception("OAuthFailed: " + changePasswordError));
                    if (showErrors) {
                        mainAct.showError(changePasswordError.replace("\"", ""));
                    }

                    if (completionFunc != null) {
                        completionFunc.onCompletion(false, false);
                    }
                } else {
                    // The second argument is true only here, when the change-password page showed
                    // no error text.
                    completionFunc.onCompletion(false, true);
                }
            });

        } else if (!allConditionsMet(url, conditions)) {
            // JSONObject.quote escapes the credentials into JavaScript string literals. The click
            // starts the next page load, which comes back through onPageFinished.
            String jsFill = "var eUsername = document.getElementById('" + formElementUsername + "').value=" + JSONObject.quote(username) + ";"
                    + " var ePassword = document.getElementById('" + formElementPassword + "').value=" + JSONObject.quote(password) + ";"
                    + " var eLoginButton = document.getElementById('" + formElementLoginButton + "').click();";
            loadUrl("javascript:" + jsFill);

        } else {
            // Cancel the timeout
            timeoutHandler.removeCallbacksAndMessages(null);
            try {
                // Retrieve refresh_token and access_token from oauth response
                URI uri = new URI(url);
                // The tokens are taken from the URL fragment, split on the & character. A URL
                // without a fragment throws here, and the catch reports it as a parse failure.
                String[] fragments = uri.getFragment().split("&");
                String refreshToken = "";
                String jwtToken = "";
                for (String frag : fragments) {
                    if (frag.startsWith("refresh_token=")) {
                        refreshToken = frag.replace("refresh_token=", "");
                    } else if (frag.startsWith("access_token=")) {
                        jwtToken = frag.replace("access_token=", "");
                    }
                }

                // Both tokens are required. If either is missing, the flow reports a failure with
                // legacy fallback.
                if (jwtToken.isEmpty() || refreshToken.isEmpty()) {
                    onFailure("error retrieving oauth tokens", true);
                    return;
                }

                Logger.TDLogI(this, "oauth login success");
                JSONObject tokenResponse = new JSONObject();
                tokenResponse.put("jwt_token", jwtToken);
                tokenResponse.put("refresh_token", refreshToken);
                ApiInstance.gardafenAPI.saveCredentialWithOauth(tokenResponse);
                completionFunc.onCompletion(true, false);

            } catch (Exception e) {
                onFailure("error parsing oauth response", true);
            }
        }
    }

    /**
     * Logs and tracks the reason, cancels the timeout and removes the first OAuthWebView child of
     * the parent. Then the callback gets the fallback flag, with false as the second argument.
     */
    private void onFailure(String reason, boolean fallbackToLegacy) {
        Logger.TDLogE(this, "oauthFallback, reason: " + reason);
        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackEvent("Oauth login fallback", reason, "");
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            if (child instanceof OAuthWebView) {
                rootView.removeViewAt(i);
                break;
            }
        }

        if (completionFunc != null) {
            completionFunc.onCompletion(fallbackToLegacy, false);
        }
    }

    /**
     * Returns true when every entry is a substring of the URL, which includes the case of an empty
     * array.
     */
    private boolean allConditionsMet(String url, JSONArray conditions) {
        for (int i = 0; i < conditions.length(); i++) {
            String condition = conditions.optString(i);
            if (!url.contains(condition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty array, so an empty stop_conditions list never stops the flow.
     */
    private boolean anyConditionMet(String url, JSONArray conditions) {
        for (int i = 0; i < conditions.length(); i++) {
            String condition = conditions.optString(i);
            if (url.contains(condition)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public void changePassword(String newPassword, OnOauthLogin completionFunc) {
        this.completionFunc = completionFunc;
        String js = "document.getElementById('" + formElementChangePassword + "').value=" + JSONObject.quote(newPassword) + ";"
                + "document.getElementById('" + formElementChangePasswordConfirm + "').value=" + JSONObject.quote(newPassword) + ";"
                + "document.getElementById('" + formElementChangePasswordConfirm + "').dispatchEvent(new KeyboardEvent('keyup',{'key':'Enter'}));";

        // The submit click is sent only after the field-filling script has finished evaluating.
        evaluateJavascript(js, jsChangePwResult -> loadUrl("javascript:" + "var Submit = document.getElementById('" + formElementChangePasswordSubmit + "').click();"));
        // Cancels out the increment from the page load that the submit triggers, so the
        // change-password step does not count toward maxRedirects.
        redirectsCount--;
    }
}
