package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * Lets the user change either the password or the security answer; the button tapped decides which
 * group of fields skips validation.
 */
public final class AccountSecurityEditViewController extends BaseViewController {

    public static final String  NAME = "AccountSecurityEditViewController";

    private FormTextFieldContainer oldPasswordField;
    private FormTextFieldContainer passwordField;
    private FormTextFieldContainer confirmPasswordField;
    private FormTextFieldContainer securityAnswerField;


    @Override
    public void setupScreenWithData(Screen screen) {

        // Top padding is added only to a first field with no padding yet, so repeated setup does
        // not stack it.
        if (screen.fields != null && !screen.fields.isEmpty() && // there are fields
                (screen.fields.get(0).padding == null || screen.fields.get(0).padding.top == 0)) { // and not already set

            // A null padding also passes the check above, so this line needs a non-null padding
            // object.
            screen.fields.get(0).padding.top += DEFAULT_TOP_PADDING;
        }

        // The field lookups below depend on the views that the parent's setup creates.
        super.setupScreenWithData(screen);

        oldPasswordField = (FormTextFieldContainer)fields.get("old_password");
        passwordField = (FormTextFieldContainer)fields.get("password");
        confirmPasswordField = (FormTextFieldContainer)fields.get("password_confirmation");
        securityAnswerField = (FormTextFieldContainer)fields.get("verification_response");
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);
        mainAct.navigationController.popScreen(true, false, null);
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        super.actionFailureCompletion(error);

        // A failed request clears every bypass, so the next attempt validates all fields until a
        // button sets bypasses again.
        oldPasswordField.setBypassIsValid(false);
        passwordField.setBypassIsValid(false);
        confirmPasswordField.setBypassIsValid(false);
        securityAnswerField.setBypassIsValid(false);
    }

    @Override
    public URLRequest buildURLRequest() {
        final URLRequest request = super.buildURLRequest();

        // A password bypass means the security question path was chosen, so the password params
        // are removed and the user name is sent instead.
        if (passwordField.getBypassIsValid()) { // bypassing password validation
            // add user_nm param
            final User currentUser = ApiInstance.currentUser;
            if (currentUser != null) {
                request.params.put("user_nm", currentUser.getUsername());
            }

            // remove all password params
            request.params.remove("old_password");
            request.params.remove("password");
            request.params.remove("password_confirmation");
        }

        return request;
    }

    @Override
    public boolean validateFieldCompletion(Field field) {
        if (field != null && field.name != null) {
            // The password button skips the security answer; the question button skips all three
            // password fields.
            if (field.name.equals("passwordButton")) {
                securityAnswerField.setBypassIsValid(true);
            }
            else if (field.name.equals("questionButton")) {
                oldPasswordField.setBypassIsValid(true);
                passwordField.setBypassIsValid(true);
                confirmPasswordField.setBypassIsValid(true);
            }
        }

        return super.validateFieldCompletion(field);
    }

}
