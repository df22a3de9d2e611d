/*
 * Embeds a web page whose address is the field's text and turns messages from that page into
 * controller actions. The constructor turns on JavaScript, multiple windows and DOM storage,
 * installs a chrome client for full-screen video and pop-up filtering, and registers the bridge as
 * "Android" before loading the page. After each page finishes loading, injected scripts forward
 * window message events to receiveMessage and report the content height to resize. Message actions
 * are matched against the field's "message_catch" data, which is read once when the bridge is
 * built. The field holds no value, so the FieldValueHandler methods do nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.ui.WindowUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewField extends WebView implements FieldValueHandler {

    public static String TYPE = "webViewField";
    private WindowUtils windowUtils;
    private Field field;
    private JSONArray storedActionsArray = new JSONArray();
    BaseViewController vc;


    /**
     * Adds the view at the given index in the root and applies the field's layout params; the
     * result is always true.
     */
    public static boolean create(Activity ctx, ViewGroup rootView, Field f, int index, BaseViewController activity) {

        WebViewField view = new WebViewField(ctx, activity, f);
        UIFactory.Helpers.addToRootView(view, rootView, index);
        UIFactory.Helpers.applyFieldLayoutParams(ctx, f);
        return true;

    }

    public WebViewField(Activity ctx, BaseViewController vc, Field f) {

        super(ctx);

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.field = f;
        // resize later replaces the layout params through this back-reference.
        this.field.view = this;
        this.vc = vc;
        windowUtils = new WindowUtils(ctx);
        setWebViewClient();
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        this.setWebChromeClient(new ChromeClientFullScreen(ctx));
        // The bridge must be built after field is assigned, because its constructor reads the
        // field's data.
        addJavascriptInterface(new WebBridgeInterface(this), "Android");
        loadWebUrl(this.field.text);

    }


    public void loadWebUrl(String url) {

        loadUrl(url);
    }


    public void setWebViewClient() {

        this.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // For a top-level page, window.parent is the window itself. Each posted message's
                // data is turned into a JSON string and passed to receiveMessage.
                view.loadUrl("javascript:(function() {window.parent.addEventListener ('message', function(event) { Android.receiveMessage(JSON.stringify(event.data));});})()");
                // scrollHeight is in CSS pixels; resize converts it to device pixels.
                view.loadUrl("javascript:Android.resize(document.documentElement.scrollHeight)");
                super.onPageFinished(view, url);

            }
        });

    }


    private class WebBridgeInterface {

        WebViewField webViewField;

        public WebBridgeInterface(WebViewField wv) {

            webViewField = wv;
            storeDataActions();
        }


        @JavascriptInterface
        public void receiveMessage(String message) {

            // Stringified message data can arrive quoted and escaped, so it is unwrapped before
            // parsing. Messages are ignored when no actions are configured, and malformed JSON or
            // a missing "action" key is silently dropped.
            String data = fixTextForJsonParsing(message);
            if (storedActionsArray.length() > 0 && !data.isEmpty()) {

                try {

                    JSONObject jsonObject = new JSONObject(data);
                    String dateMessage = jsonObject.getString("action");
                    handleActionIfPresent(dateMessage, jsonObject);

                } catch (JSONException ignored) {

                }
            }
        }

        @JavascriptInterface
        public void resize(final float height) {

            // Bridge methods are called off the UI thread, so the layout change is posted to it.
            // Example: 800 CSS px at density 2.75 becomes 2200 px, and the cast truncates any
            // fraction.
            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int webViewHeightInPixels = (int) (height * getResources().getDisplayMetrics().density);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webViewHeightInPixels);
                    params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                    field.view.setLayoutParams(params);

                }
            });
        }
    }

    public class ChromeClientFullScreen extends WebChromeClient {

        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private ViewGroup viewGroup;

        ChromeClientFullScreen(Activity ctx) {
            viewGroup = (ViewGroup) ctx.getWindow().getDecorView();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            try {

                // The target address is the hit-test extra, the link under the last touch. It is
                // allowed if it contains any configured entry as a substring. The first match
                // dispatches an "openUrl" action and returns false, so the WebView opens no window
                // of its own. Non-array config or no match falls through to true.
                Object obj = Misc.fieldDataObject(getField(), "allow_open_external_url");

                if (obj instanceof JSONArray) {

                    JSONArray allowedUrls = (JSONArray) obj;
                    String requestedUrl = view.getHitTestResult().getExtra();

                    for (int i = 0; i < allowedUrls.length(); i++) {
                        String url = allowedUrls.getString(i);

                        if (requestedUrl != null && requestedUrl.contains(url)) {
                            Action action = new Action();
                            action.type = "openUrl";
                            action.value = requestedUrl;
                            vc.handleAction(action, getField());
                            return false;
                        }
                    }


                }


            } catch (JSONException ignored) {
            }


            return true;
        }


        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {


            // A second show request while a custom view is visible hides the current one instead
            // of showing the new one.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }

            mCustomView = view;

            mCustomViewCallback = callback;
            if (viewGroup != null) {
                // Adding to the decor view puts the video above all of the activity's content.
                viewGroup.addView(mCustomView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            windowUtils.setFullScreen(true);


        }

        @Override
        public void onHideCustomView() {
            if (viewGroup != null) {
                viewGroup.removeView(mCustomView);
            }

            mCustomView = null;

            windowUtils.setFullScreen(false);

            // Tells the WebView the custom view is gone, so it can resume inline display.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;

        }

    }


    @Override
    public Field getField() {

        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Do nothing.

    }

    @Override
    public int getBottomMargin() {

        return 0;
    }


    /**
     * No value is collected from the page, and the other handler hooks are no-ops.
     */
    @Override
    public Object getFieldValue() {

        return null;
    }

    @Override
    public void setFieldValue(Object value) {
        // Do nothing.
    }

    @Override
    public void conditionalFieldAction() {
        // Do nothing.

    }

    /**
     * The surrounding quotes are stripped only when the text starts with one, and the last
     * character is then assumed to be the closing quote. Every backslash is removed, including any
     * inside values. Example: "{\"action\":\"x\"}" becomes {"action":"x"}.
     */
    private String fixTextForJsonParsing(String text) {

        if (text.startsWith("\"")) {
            text = text.substring(1);
            text = text.substring(0, text.length() - 1);
        }

        return text.replaceAll("\\\\", "");
    }

    /**
     * Every stored entry whose "value" equals the message's action runs all of its actions in
     * order. Each action receives {"data":{"action":type,"data":message data}}. A missing key
     * throws and stops the remaining actions.
     */
    private void handleActionIfPresent(String message, JSONObject jsonObject) throws JSONException {

        for (int i = 0; i < storedActionsArray.length(); i++) {

            JSONObject object = storedActionsArray.getJSONObject(i);

            if (object.getString("value").equals(message)) {

                JSONArray actionsArray = object.getJSONArray("actions");

                for (int j = 0; j < actionsArray.length(); j++) {
                    JSONObject actionObject = actionsArray.getJSONObject(j);
                    Action a = new Action();
                    a.type = actionObject.getString("type");
                    a.value = actionObject.getString("value");
                    JSONObject object1 = new JSONObject();
                    object1.put("action", a.type);

                    // getJSONObject throws when "data" is not an object, which aborts this
                    // message.
                    if (jsonObject.has("data")) {
                        JSONObject object2 = jsonObject.getJSONObject("data");
                        object1.put("data", object2);
                    }

                    JSONObject next = new JSONObject().put("data", object1);

                    a.data = next;
                    vc.handleAction(a, getField());
                }

            }

        }

    }

    /**
     * The expected shape is {"action":[{"value":...,"actions":[{"type":...,"value":...}]}]}. If
     * "message_catch" is not an object, the array stays empty and receiveMessage ignores every
     * message.
     */
    private void storeDataActions(){

        Object obj = Misc.fieldDataObject(getField(), "message_catch");
        if (obj instanceof JSONObject) {
            JSONObject dataObject = (JSONObject)obj;
            storedActionsArray = dataObject.optJSONArray("action");
        }
    }

}
