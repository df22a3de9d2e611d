/*
 * Login screen controller. Before the base class builds views, it edits the field definitions,
 * pre-filling a remembered username in masked form and showing or hiding the biometric button;
 * afterwards it captures the built views it needs by field name. A remembered username lives in
 * the screen's data map under a fixed key. It is persisted when login succeeds with the remember
 * box checked and removed when the box is unchecked. It also adds a stored two-factor token to the
 * login request, sizes controls to a fixed width on the default screen, and lets non-production
 * builds open a server switcher from the logo.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.AutoTestUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.SettingsButton;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.HashMap;
import java.util.List;

public final class LoginViewController extends HaveCodeViewController {

    public static final String NAME = "LoginViewController";
    /**
     * Key in screenData.data holding the remembered username; its presence drives the prefill, the
     * masking and the checkbox state.
     */
    private final String LOGIN_USERNAME = "login_username";
    private FormTextFieldContainer usernameField;
    private FormTextFieldContainer passwordField;
    private CallToActionButton loginButton;
    private CallToActionButton loginWithLivongoButton;
    private FormTextLabelTextView livongoLegalMessageTextLabel;
    private SettingsButton setupAccountButton;
    private ImageView logoFieldImageView;
    private FormCheckboxContainer rememberUserIDCheckBox;
    private LoginViewController loginViewController;
    private View biometricsButton;
    /**
     * Name of the field whose action is showBiometricPrompt, recorded only when the button should
     * be shown; otherwise it stays null.
     */
    private String biometricsFieldName;
    private TDTextView envInfoTextView;

    @Override
    public void setupScreenWithData(Screen data) {
        // screenData is assigned before super runs because the field edits below must be in place
        // when the base class creates views from them.
        screenData = data;
        loginViewController = this;
        if (screenData.data.containsKey(LOGIN_USERNAME)) {
            for (Field field: screenData.fields) {
                if (field.name.equals("username") || field.name.equals("email")) {
                    field.text = (String) screenData.data.get(LOGIN_USERNAME);
                    // Adds the password option so the remembered username shows masked; the text
                    // watcher installed later undoes this on the first edit.
                    field.params.add("TDFieldOptionPassword");
                }
            }
        }

        // loop through the fields to find the "showBiometricPrompt" action
        for (Field field : screenData.fields) {
            Action action = field.action;
            if (action != null && action.type.equals("showBiometricPrompt")) {
                // Toggling TDFieldOptionIgnore on the field definition decides whether the base
                // setup builds the button at all.
                if (shouldShowBiometricsButton()) {
                    biometricsFieldName = field.name;

                    // remove TDFieldOptionIgnore if we should show the button
                    field.params.remove("TDFieldOptionIgnore");
                } else {
                    // add TDFieldOptionIgnore to hide the button, if we shouldn't show it
                    field.params.add("TDFieldOptionIgnore");
                }
            }
        }

        super.setupScreenWithData(data);
        biometricsButton = fields.get(biometricsFieldName);
        View usernameFieldView = fields.get("username");
        View emailFieldView = fields.get("email");
        // A username field takes precedence over an email field when both exist.
        if (usernameFieldView instanceof FormTextFieldContainer) {
            usernameField = (FormTextFieldContainer) usernameFieldView;
        } else if (emailFieldView instanceof FormTextFieldContainer) {
            usernameField = (FormTextFieldContainer) emailFieldView;
        }
        View passwordFieldView = fields.get("password");
        if (passwordFieldView != null && passwordFieldView instanceof FormTextFieldContainer) {
            passwordField = (FormTextFieldContainer) passwordFieldView;
        }
        View nextButtonFieldView = fields.get("nextButton");
        if (nextButtonFieldView instanceof CallToActionButton) {
            loginButton = (CallToActionButton) nextButtonFieldView;
            setRippleButtonWorkaround();
        }

        View loginWithLivongoButtonView = fields.get("loginWithLivongo");
        if (loginWithLivongoButtonView instanceof CallToActionButton) {
            loginWithLivongoButton = (CallToActionButton) loginWithLivongoButtonView;
            setRippleButtonWorkaround();
        }

        View livongoLegalMessageView = fields.get("livongoLegalMessage");
        if (livongoLegalMessageView instanceof FormTextLabelTextView) {
            livongoLegalMessageTextLabel = (FormTextLabelTextView) livongoLegalMessageView;
        }

        if (ApiInstance.useDesignPulseRev1()) {
            View signupAccountView = fields.get("signUpButton");
            if (signupAccountView instanceof SettingsButton) {
                setupAccountButton = (SettingsButton) signupAccountView;
            }
        }

        View logoFieldView = fields.get("gardafenLogo");
        if (logoFieldView != null && logoFieldView instanceof ImageView) {
            logoFieldImageView = (ImageView) logoFieldView;
            // The server switcher on the logo is wired only for non-production builds whose
            // package name does not end in .inhouse.wcag. The listener returns true, consuming
            // every touch on the logo.
            boolean hasWCAGText = activity.getPackageName().endsWith(".inhouse.wcag");
            if (!activity.getResources().getBoolean(R.bool.isProduction) && ! (hasWCAGText)) {
                logoFieldImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        serverSwitcherControlTouchEvent(event);
                        return true;
                    }
                });
            }
        }

        View rememberUserIdFieldView = fields.get("remember_user");
        if (rememberUserIdFieldView != null && rememberUserIdFieldView instanceof FormCheckboxContainer) {
            rememberUserIDCheckBox = (FormCheckboxContainer) rememberUserIdFieldView;
            // Only unchecking matters: it deletes the remembered username from the data map, sets
            // dbData to null and saves, so the next load shows an empty login.
            rememberUserIDCheckBox.getCheckbox().addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // user was previously logged in and remember login checkbox is now unchecked, remove user from data table, and clear local screen data
                    if (!b && screenData.data.containsKey(LOGIN_USERNAME)) {
                        screenData.data.remove(LOGIN_USERNAME);
                        screenData.dbData = null;
                        ApiInstance.data.saveScreen(screenData);
                    }
                }
            });
        }

        updateUsernameTextWatcher();
        // Checking the box here reaches the listener above with true, which does nothing, so the
        // remembered value is kept.
        if (screenData.data.containsKey(LOGIN_USERNAME)) {
            rememberUserIDCheckBox.getCheckbox().setChecked(true);
        }

        configureForAutoTesting();
    }

    private void configureForAutoTesting() {
        if (ApiInstance.isAutomatedTesting) {
            // Views are inserted at indices 0, 1 and 2, so child 0 afterwards is the environment
            // info view; it is cast to TDTextView and updated with the base URL in onStart.
            AutoTestUtils.addEnvironmentInfoView(this, 0);
            AutoTestUtils.addSwitchServerButton(this, 1);
            AutoTestUtils.addAppVersionView(this, 2);
            envInfoTextView = (TDTextView) screenItemsContainer.getChildAt(0);
        }
    }

    private boolean shouldShowBiometricsButton()  {
        // True only when the screen is shown as the auth overlay and the biometrics helper reports
        // everything ready.
        return isAuthOverlay() && mainAct.biometrics.isEverythingReady();
    }

    /**
     * Puts both login buttons on a software layer. It is called from setup after each button is
     * found, and again in onStart and onActivityResumed.
     */
    private void setRippleButtonWorkaround() {
        if (loginButton != null) {
            loginButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (loginWithLivongoButton != null) {
            loginWithLivongoButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onStart(@NonNull ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
        setRippleButtonWorkaround();
        showFAB();
        setEnvironmentInfoForAutoTesting();
    }

    private void setEnvironmentInfoForAutoTesting() {
        if (ApiInstance.isAutomatedTesting) {
            if (envInfoTextView != null) {
                envInfoTextView.setText(GardafenAPI.tasBaseUrl);
            }
        }
    }


    @Override
    public void onActivityResumed() {
        setRippleButtonWorkaround();
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error inError) {
        super.actionFailureCompletion(inError);
        // Every login failure is also reported through logException with the error's text, after
        // the base handling.
        ApiInstance.activityHelper.logException(new Exception("Login Error: " + inError.toString()));
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);
        User user = ApiInstance.data.currentUser();
        // Runs only if the base success handling left a current user. The username is written into
        // both the data map and its serialized dbData before saving, the reverse of the clearing
        // done by the checkbox listener.
        if (user != null) {
            if (MainActivity.mainActivity.getResources().getBoolean(R.bool.enablePushNotifications)) {
                ApiInstance.activityHelper.registerDeviceInfoForPush();
            }
            // Clears the static kinsaData held by KinsaViewController on each successful login.
            KinsaViewController.kinsaData = null;
            boolean rememberLogin = rememberUserIDCheckBox != null && rememberUserIDCheckBox.getCheckbox().isChecked();
            if (rememberLogin) {
                screenData.data.put(LOGIN_USERNAME, user.getUsername());
                screenData.dbData = ApiInstance.data.serializeData(screenData.data);
                ApiInstance.data.saveScreen(screenData);
            }
        }
    }

    /**
     * Installs a one-shot watcher only when the field is pre-filled with a non-empty value, such
     * as the remembered username set up in setupScreenWithData.
     */
    private void updateUsernameTextWatcher() {
        if (usernameField != null) {
            String usernameFieldFieldValue = usernameField.getFieldValue();
            if (usernameFieldFieldValue.isEmpty()) {
                return;
            }
            EditText editTextView = usernameField.getEditText();
            if (editTextView == null) {
                return;
            }
            int textLength = editTextView.getText().length();
            if (textLength <= 0) {
                return;
            }

            // on the first edit of a prefilled username, drop the masked text and restore the normal input type
            editTextView.addTextChangedListener(new TextWatcher() {
                // Snapshot of the text before each change, compared against the new length to tell
                // typing from deleting.
                String oldText = "";
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    oldText = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // For example, with "jdoe" prefilled, typing x at the end gives "jdoex",
                    // longer than the old 4 characters, so only the final character "x" is kept.
                    // Deleting one character gives "jdo" and the field is cleared, while an
                    // equal-length replacement keeps the text.
                    if (s.length() > 1) {
                        // The watcher removes itself before setText so the programmatic change
                        // does not re-enter it, which also makes it fire only once.
                        editTextView.removeTextChangedListener(this);
                        if (s.length() > oldText.length()) {
                            editTextView.setText(s.toString().substring(s.length()-1));
                        } else if (s.length() != oldText.length()) {
                            editTextView.setText("");
                        }
                        // Replacing the input type drops the password masking; the option check
                        // below decides whether suggestions are suppressed and overrides this
                        // first call.
                        editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                        if (usernameField.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                            editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        } else {
                            editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        try {
                            // set selection for the new text, otherwise it'll always be index 0
                            Selection.setSelection(editTextView.getText(), editTextView.length());
                        } catch (IndexOutOfBoundsException ignore) {}
                    } else {
                        // A change that leaves at most one character keeps the text and only
                        // restores the plain input type.
                        editTextView.removeTextChangedListener(this);
                        if (usernameField.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                            editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        } else {
                            editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Resizing applies only when this screen is the app's default screen.
        if (!screenData.name.equals(mainAct.getDefaultScreenName())) {
            return;
        }
        // Converts 300 density-independent pixels to pixels, e.g. 600 px at density 2.0, and every
        // control below shares that width.
        int viewWidth = Math.round(300 * ApiInstance.density);
        applyForceSizeParams(usernameField, viewWidth);

        applyForceSizeParams(passwordField, viewWidth);
        applyForceSizeParams(rememberUserIDCheckBox, viewWidth);
        applyForceSizeParams(loginButton, viewWidth);
        applyForceSizeParams(loginWithLivongoButton, viewWidth);
        applyForceSizeParams(biometricsButton, viewWidth);
        applyForceSizeParams(livongoLegalMessageTextLabel, viewWidth);
        if (ApiInstance.useDesignPulseRev1()) {
            applyForceSizeParams(setupAccountButton, viewWidth);
        }
        centerContentVertically();
    }

    /**
     * Sets the same visibility on every direct child of screenItemsContainer.
     */
    private void setAllFieldsVisibility(int visibility) {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View cur = screenItemsContainer.getChildAt(i);
            cur.setVisibility(visibility);
        }
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View cur = screenItemsContainer.getChildAt(i);
            cur.setVisibility(visibility);
        }
    }

    /**
     * Null views are skipped. A non-null view must have LinearLayout layout params, since they are
     * cast directly, and it is centered horizontally at the given pixel width.
     */
    private void applyForceSizeParams(View in_view, int in_device_width) {
        if (in_view == null) {
            return;
        }
        LinearLayout.LayoutParams params = null;
        params = (LinearLayout.LayoutParams) in_view.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.width = in_device_width;
        in_view.setLayoutParams(params);
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest request = super.buildURLRequest();
        //Add the 2-factor token to the request
        if (!Misc.isSdk()) {
            // Skipped in SDK mode; otherwise reads every stored HTTPCredential row and uses the
            // last one returned, adding its token only when it is non-empty.
            List<HTTPCredential> credentialList = new Select().from(HTTPCredential.class).execute();
            if (credentialList != null && credentialList.size() > 0 && credentialList.get(credentialList.size() - 1) != null) {
                HTTPCredential cred = credentialList.get(credentialList.size() - 1);
                if (cred != null) {
                    if (cred.twoFactorToken != null && !cred.twoFactorToken.isEmpty()) {
                        request.params.put("two_factor_token", cred.twoFactorToken);
                    }
                }
            }
        }
        return request;
    }

    @Override
    public void onBiometricResult(boolean result, Integer errorMessageStringID) {
        // A successful biometric check on the auth overlay just hides the overlay; failures, and
        // any result outside the overlay, go to the base handling.
        if (result && isAuthOverlay()) {
            mainAct.authOverlay.hide();
        } else {
            super.onBiometricResult(result, errorMessageStringID);
        }
    }
}
