/*
 * Gates the sign-up button on the asynchronous check of the username field. Once the screen is
 * built, it looks up both views. When the username field has async validation, it disables the
 * button, and listener callbacks turn it back on only after a check finishes with no error
 * message. Errors from a check are shown through the main activity and cleared when the next check
 * starts.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AsyncValidationListener;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ActivationAccountViewController extends BaseViewController {

    public static final String NAME = "ActivationAccountViewController";

    private FormTextFieldContainer fieldUsername;
    private CallToActionButton buttonSignMeUp;

    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);

        // Both lookups check the view type, so a missing view or one of another kind under these
        // names leaves the member null, and the gating below is skipped.
        final View viewUsername = fields.get("username");
        if (viewUsername != null && viewUsername instanceof FormTextFieldContainer) {
            fieldUsername = (FormTextFieldContainer)viewUsername;
        }

        final View viewButton = fields.get("signUpButton");
        if (viewButton != null && viewButton instanceof CallToActionButton) {
            buttonSignMeUp = (CallToActionButton)viewButton;
        }

        if (fieldUsername != null) {
            if (FieldUtils.hasAsyncValidation(fieldUsername.getField())) {
                if (buttonSignMeUp != null) {
                    handleUsernameValidation();
                }
            }
        }
    }

    private void handleUsernameValidation() {
        // Starts disabled so the button cannot be used before the first check completes.
        buttonSignMeUp.setEnabled(false);

        fieldUsername.setOnAsyncValidationListener(new AsyncValidationListener() {
            @Override
            public void onInputChanged() {
                // Any edit makes the earlier result stale, so the button waits for a new check.
                buttonSignMeUp.setEnabled(false);
            }

            @Override
            public void onValidationStarted(long id, String text) {
                buttonSignMeUp.setEnabled(false);
                mainAct.hideError();
            }

            @Override
            public void onValidationCompleted(long id, String errorMessage) {
                // A null message means the check passed. On an error the button stays disabled,
                // because it was already turned off when the check started.
                if (errorMessage == null) {
                    buttonSignMeUp.setEnabled(true);
                }
                else {
                    mainAct.showError(errorMessage);
                }
            }
        });
    }
}
