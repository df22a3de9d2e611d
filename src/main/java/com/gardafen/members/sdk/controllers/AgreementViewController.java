/*
 * Controls an agreement shown in a modal web view and decides when its accept button may be used.
 * setAgreementData stores the agreement map and resets the loaded flag. setupScreenWithData finds
 * the buttons, web view and title in inflatedView and applies the data, and
 * setDidFinishLoading(true) applies it again once the page has loaded. For version-two agreements
 * the accept button is hidden. Read-required agreements enable it only when the content fits
 * without scrolling or the user scrolls to the bottom, and others enable it at once. onCancel runs
 * when the screen starts to pop.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.HashMap;

public final class AgreementViewController extends BaseViewController {

    TDTextView acceptButton;
    View cancelButton;
    private ObservableWebView webView;
    private TextView webViewTitle;
    private boolean webViewDidLoad;

    public BaseViewController presentingVC;
    public View inflatedView;

    public String agreementField;
    public HashMap                               agreementData;
    public String readRequiredHelpText;
    public boolean isAgreementV2;

    /**
     * Optional hook, run from onStartPopTransition when set.
     */
    public Runnable onCancel = null;

    @Override
    public void onStartPopTransition() {
        super.onStartPopTransition();

        if (onCancel != null) {
            onCancel.run();
        }
    }

    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);

        if (inflatedView != null ) {
            cancelButton = inflatedView.findViewById(R.id.modal_webview_cancel_button);

            acceptButton = inflatedView.findViewById(R.id.modal_webview_done_button);
            // Starts disabled; enableAcceptButton is the only place that turns it on.
            acceptButton.setEnabled(false);

            webView = inflatedView.findViewById(R.id.modal_webview);
            webViewTitle = inflatedView.findViewById(R.id.modal_webview_title);
        }

        // Applying here covers data set before the views existed; setDidFinishLoading covers a
        // page that finishes loading later.
        useAgreementData(); // applies the current agreement data
    }

    public String readRequiredHelpText() {
        // Custom text wins when it is non-empty; otherwise a localized default is used.
        if (this.readRequiredHelpText != null && !this.readRequiredHelpText.isEmpty()) return (this.readRequiredHelpText);

        return (ApiInstance.activityHelper.getLocalizedString("Please review the agreement completely before accepting"));
    }

    public void setAgreementData(HashMap agreementData, boolean isAgreementV2) {
        // Clears the loaded flag first, so a read-required agreement waits for its new page before
        // the button can be enabled.
        setDidFinishLoading(false);

        this.agreementData = agreementData;
        this.isAgreementV2 = isAgreementV2;
    }

    public void useAgreementData() {
        // Returns early when no agreement has been set.
        if (agreementData == null) return;

        // Button state is handled only once the views exist; the file and title checks below run
        // either way.
        if (inflatedView != null && webView != null) {
            if (this.isAgreementV2) {
                this.hideAcceptButton();
            } else {
                // Greys the button first; the branches below may then switch it to the enabled
                // color.
                acceptButton.setTextColor(mainAct.getResources().getColor(R.color.gray_80p));
                if (isReadRequired()) {
                    // Before the page loads nothing is enabled here; the later
                    // setDidFinishLoading(true) call re-enters this method.
                    if (isWebViewDidLoad()) {
                        mainAct.hideError();

                        // check for short content
                        if (((View) webView.getParent()).getHeight() > webView.getHeight()) {
                            enableAcceptButton();
                        } else {

                            webView.setScrollCallback(new ObservableWebView.ScrollCallback() {
                                @Override
                                public void onBottomReached() {
                                    enableAcceptButton();
                                }
                            });
                        }

                        // The help text is shown in both branches, even right after the button was
                        // enabled.
                        mainAct.showError(readRequiredHelpText());
                    }
                } else {
                    enableAcceptButton();
                }
            }
        }

        String file_url = null;
        if (agreementData.containsKey("file_url")) file_url = (String)agreementData.get("file_url");
        // A missing or empty file_url shows an error and enables the button anyway, so acceptance
        // is not blocked by a page that cannot load.
        if (file_url == null || file_url.isEmpty()) {
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("File not found"));
            enableAcceptButton();
        }

        if (agreementData.containsKey("agreement_name")) {
            String agreementName = (String)agreementData.get("agreement_name");

            if (agreementName != null && !agreementName.isEmpty()) {
                if (webViewTitle != null) {
                    webViewTitle.setText(agreementName);
                }
            }
        }
    }

    public boolean isReadRequired() {
        if (agreementData != null && agreementData.containsKey("action_code")) {
            String actionCode = (String)agreementData.get("action_code");  // Read Required -> scroll webview
            // Matches any action code that contains both words, case-sensitively, for example
            // "Read Required" or "ReadRequired".
            if (actionCode.contains("Read") && actionCode.contains("Required")) return true;
        }
        return false;
    }

    public void setDidFinishLoading(boolean didFinishLoading) {
        webViewDidLoad = didFinishLoading;
        // Only true reapplies the data; false just resets the flag.
        if (didFinishLoading) {
            useAgreementData();
        }
    }

    public boolean isWebViewDidLoad() {
        return webViewDidLoad;
    }

    public void hideAcceptButton() { acceptButton.setVisibility(View.GONE); }

    private void enableAcceptButton() {
        // Returns without effect when setup has not found the button.
        if (acceptButton == null) return;
        acceptButton.setTextColor(mainAct.getResources().getColor(R.color.webview_button_color));
        acceptButton.setEnabled(true);
    }
}
