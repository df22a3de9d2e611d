/*
 * Builds the settings landing screen from server-defined fields, adds a few controls of its own
 * and handles their dialogs. In non-production builds where the Misc brand check returns false and
 * no such field exists yet, a demo-mode button field is appended to the screen's field list before
 * base setup. Its view is then picked up and labelled ON or OFF. That button opens a dialog that
 * either flips the persisted demo flag or shares the server and username as text. Setup also fills
 * the version label, adding the build code and server URL in non-production, non-SDK builds, and
 * wires the rate button to a three-choice dialog that dispatches actions. Each resume calls update
 * with the current screen data.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.GardafenSdkPreferences;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.SettingsButton;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

public final class SettingsLandingViewController extends BaseViewController {
    public static final String NAME = "SettingsLandingViewController";
    /**
     * Bound only after base setup, and only when the "demoModeButton" view is a SettingsButton.
     * When it is null, updateDemoButton does nothing.
     */
    private SettingsButton demoModeButton;
    /**
     * Loaded from preferences only when the button is injected. Toggling changes it together with
     * the stored preference, so the two stay in step.
     */
    private boolean isDemoMode;


    @Override
    public void setupScreenWithData(Screen newScreenData) {
        //
        // Inject the demo mode button and toggle if the current domain is not production
        //
        if (!mainAct.getResources().getBoolean(R.bool.isProduction) && !Misc.isBestDoctors(mainAct) && (Field.getFieldByName(newScreenData.fields, "demoModeButton") == null)) {
            isDemoMode = GardafenSdkPreferences.Companion.getInstance().isDemoModeEnabled();
            addDemoModeButton();
        }

        // The injected field is already in the list here, so after base setup the fields map can
        // be searched for its view.
        super.setupScreenWithData(newScreenData);


        if (fields.containsKey("demoModeButton") && fields.get("demoModeButton") instanceof SettingsButton) {
            demoModeButton = (SettingsButton) fields.get("demoModeButton");
        }
        // Safe to call without a bound button because it returns early.
        updateDemoButton();

        //
        // Show the app version number and TAS environment
        //
        View versionLabel = fields.get("versionLabel");
        if (versionLabel != null && versionLabel instanceof FormTextLabelTextView) {
            String versionToDisplay = "";

            boolean isProduction = mainAct.getResources().getBoolean(R.bool.isProduction);
            // The suffix is appended to the version name before formatting. If the format is
            // "Version %s", a name of "3.1" and code 42 give "Version 3.1 (42) - " followed by the
            // server URL.
            if (!isProduction && !Misc.isSdk()) {
                //Enables debug and non production envs to show the server url
                versionToDisplay = " (" + activity.getBuildVersionCode() + ") - " + GardafenAPI.tasBaseUrl;
            }

            String buildVersion = ApiInstance.activityHelper.getLocalizedString("Version %s", activity.getBuildVersionName(mainAct) + versionToDisplay);
            ((FormTextLabelTextView) versionLabel).setText(buildVersion);
        }

        Field rateButtonField = Field.getFieldByName(newScreenData.fields, "rateButton");
        if (rateButtonField != null) {
            View fieldView = rateButtonField.view;
            // The rate dialog is attached only when the field has been rendered as a
            // SettingsButton.
            if (fieldView != null && fieldView instanceof SettingsButton) {
                rateButtonField.setOnActionListener(new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        rateGardafenButtonPressed();
                    }
                });
            }
        }
    }


    private void updateDemoButton() {
        if (demoModeButton == null) {
            return;
        }

        // The listener is assigned, not added, so calling this after every toggle replaces the
        // handler instead of stacking them.
        demoModeButton.getField().clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                demoModeButtonPressed();
            }
        };

        // Both states use the same colour; only the "ON" or "OFF" text tells them apart.
        int lightGrayBorderColor = ColorUtils.colorForColorString(mainAct, "lightGray");

        if (isDemoMode) {
            demoModeButton.updateRightLabel("ON", lightGrayBorderColor, true);
        } else {
            demoModeButton.updateRightLabel("OFF", lightGrayBorderColor, true);
        }
    }

    private void addDemoModeButton() {

        // The "TDFieldOptionIsLast" marker is removed from the current last field, so that only
        // the appended button carries it.
        if (screenData.fields.size() > 0) {
            Field lastField = screenData.fields.get(screenData.fields.size() - 1);
            if (lastField != null && lastField.params.contains("TDFieldOptionIsLast")) {
                lastField.params.remove("TDFieldOptionIsLast");
            }
        }

        Field demoModeButton = new Field();
        demoModeButton.params.add("TDFieldOptionIsLast");
        demoModeButton.name = "demoModeButton";
        demoModeButton.title = ApiInstance.activityHelper.getLocalizedString("Demo Mode");
        demoModeButton.type = "settingsButton";
        // The new field points back to this screen, just as the fields loaded for it do.
        demoModeButton.screen = screenData;
        screenData.fields.add(demoModeButton);
    }

    private void demoModeButtonPressed() {
        Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        String dialogText = ApiInstance.activityHelper.getLocalizedString("Share the below params with someone using the Video Demo App.");
        String serverHost = ApiInstance.activityHelper.getLocalizedString("Server: %s", GardafenAPI.tasBaseUrl);
        String username = "";

        // The username is empty when no user is signed in, and the dialog and shared link still
        // show that empty value.
        if (ApiInstance.data.currentUser() != null) {
            username = ApiInstance.data.currentUser().getUsername();
        }

        String userName = ApiInstance.activityHelper.getLocalizedString("Username: %s", username);
        dialogTitle.setText(dialogText + "\n\n" + serverHost + "\n" + userName);
        dialogTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        String toggleDemoModeString = "Turn ON";
        // The option names the opposite of the current state, e.g. "Turn OFF" while demo mode is
        // on.
        if (isDemoMode)
            toggleDemoModeString = "Turn OFF";

        toggleDemoModeString = ApiInstance.activityHelper.getLocalizedString(toggleDemoModeString);

        TextView buttonCancel = dialog.findViewById(R.id.dialog_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = dialog.findViewById(R.id.dialog_radio_group);
        RadioButton loveOption = Misc.createRadioButton(mainAct);
        loveOption.setText(toggleDemoModeString);
        loveOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
                // The flag is flipped, then saved, and then the label is refreshed so the button
                // matches the stored setting.
                isDemoMode = !isDemoMode;
                GardafenSdkPreferences.Companion.getInstance().setDemoModeEnabled(isDemoMode);
                updateDemoButton();
            }
        });

        radioGroup.addView(loveOption);

        // A final copy is needed because username is reassigned above, so the anonymous listener
        // cannot capture it directly.
        final String fUserName = username;

        RadioButton radioButton2 = Misc.createRadioButton(mainAct);
        radioButton2.setText(ApiInstance.activityHelper.getLocalizedString("Send Demo Credentials"));
        radioButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();

                // A link holding the server URL and username is shared as plain text through the
                // system chooser.
                String emailLink = "medappdemo://demo/?server=" + GardafenAPI.tasBaseUrl + "&username=" + fUserName;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailLink);
                mainAct.startActivity(Intent.createChooser(sendIntent, "Send Demo Credentials"));
            }
        });

        radioGroup.addView(radioButton2);
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // The screen is refreshed each time the activity comes back to the foreground.
        update(screenData);
    }

    private void rateGardafenButtonPressed() {
        Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        // The display brand is put into the localized question.
        String localizedString = ApiInstance.activityHelper.getLocalizedString("Are you loving %s", ApiInstance.activityHelper.getDisplayBrand());
        dialogTitle.setText(localizedString);
        TDFont.setFont(dialogTitle, TDFonts.mediumFont().withMediumBodySize(mainAct));

        TextView buttonCancel = dialog.findViewById(R.id.dialog_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = dialog.findViewById(R.id.dialog_radio_group);
        RadioButton loveOption = Misc.createRadioButton(mainAct);
        loveOption.setText(ApiInstance.activityHelper.getLocalizedString("Love it!"));
        loveOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();

                // This choice dispatches a "gardafenAppStore" action with an empty value through
                // handleAction; the other two choices open named screens.
                Action action = new Action();
                action.type = "gardafenAppStore";
                action.value = "";
                handleAction(action, null);
            }
        });

        radioGroup.addView(loveOption);

        RadioButton radioButton2 = Misc.createRadioButton(mainAct);
        radioButton2.setText(ApiInstance.activityHelper.getLocalizedString("I have questions"));
        radioButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();

                Action action = new Action();
                action.type = "screen";
                action.value = "SettingsRateQuestions";
                handleAction(action, null);
            }
        });

        radioGroup.addView(radioButton2);

        RadioButton radioButton3 = Misc.createRadioButton(mainAct);
        radioButton3.setText(ApiInstance.activityHelper.getLocalizedString("Not really"));
        radioButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();

                Action action = new Action();
                action.type = "screen";
                action.value = "SettingsRateNotReally";
                handleAction(action, null);
            }
        });

        radioGroup.addView(radioButton3);
    }
}
