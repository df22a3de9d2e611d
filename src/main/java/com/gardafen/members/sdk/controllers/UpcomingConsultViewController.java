/*
 * Drives the screen for a scheduled video consult: after the base setup builds the views, it finds
 * the start button, disables it, and reads the consult id from the hidden fields, where -1 means
 * none was found. With an id, it parses the start time from the "when" field, or from the
 * "amos_date_time" hidden field plus the "timezone" field. It then enables or keeps the button
 * disabled depending on how many minutes remain, and rewrites the caption to match. It also pulls
 * the per-consult video auth details out of the screen's JSON data into a public field.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextLabelContainer;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONObject;

public class UpcomingConsultViewController extends BaseViewController {

    public static final String NAME = "UpcomingConsultViewController";
    private CallToActionButton startConsultButton;
    /**
     * Stays -1 when no consult_id hidden field is present, which skips both the time checks and
     * the auth lookup.
     */
    public long consultId;
    /**
     * Null unless the screen data carries a video_auth_details entry keyed by this consult id; set
     * by getVideoAuthDetails.
     */
    public JSONObject videoAuthDetails;

    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);
        View startCTA = fields.get("start_video");
        if (startCTA instanceof CallToActionButton) {
            this.startConsultButton = (CallToActionButton) startCTA;
        }
        // The button starts disabled on every setup, so it stays disabled if no consult id is
        // found or the start time fails to parse; setupUpcomingConsult may enable it afterwards.
        if (this.startConsultButton != null) {
            disableStartConsultButton();
        }
        this.consultId = getConsultIdFromHiddenFields();
        Logger.TDLogI(this, "consult_id: " + this.consultId);
        if (this.consultId != -1) {
            setupUpcomingConsult();
            this.videoAuthDetails = getVideoAuthDetails(this.consultId);
        }
    }

    /**
     * Walks screen_data, then video_auth_details, then the entry whose key is the consult id
     * written in decimal, so consult 42 reads key "42". A missing or non-object level at any step
     * yields null. It writes the field as well as returning it.
     */
    protected JSONObject getVideoAuthDetails(long consult_id) {
        videoAuthDetails = null;
        Object screenDataObject = screenData.data.get("screen_data");
        if (screenDataObject != null) {
            if (screenDataObject instanceof JSONObject) {
                JSONObject screenDataJSON = (JSONObject) screenDataObject;
                JSONObject videoDetailsDict = screenDataJSON.optJSONObject("video_auth_details");
                if (videoDetailsDict != null) {
                    videoAuthDetails = videoDetailsDict.optJSONObject("" + consult_id);
                }
            }
        }
        return videoAuthDetails;
    }

    protected int getConsultIdFromHiddenFields() {
        int consltId = -1;
        // The loop does not stop at the first match, so if several consult_id fields exist the
        // last one wins.
        for (Field field: screenData.hiddenFields) {
            if (field.name.equals("consult_id")) {
                consltId = Misc.parseInt(field.text);
            }
        }
        return consltId;
    }

    /**
     * Resolves the start time and sets the button state. A "when" field is required, and any
     * exception while parsing returns early, leaving the button disabled from setup.
     */
    private void setupUpcomingConsult() {
        Field whenField = Field.getFieldByName(screenData.fields, "when");
        if (whenField == null) {
            return;
        }
        DateTime startDateTime;
        try {
            startDateTime = Misc.dateFromPlusRawFormat(whenField.text);
            // Fallback used only when the primary format gives null: it needs both the
            // amos_date_time hidden field and the visible timezone field, otherwise startDateTime
            // stays null.
            if (startDateTime == null) {
                Field amosDateTimeField = Field.getFieldByName(screenData.hiddenFields, "amos_date_time");
                if (amosDateTimeField != null) {
                    Field timezone_field = Field.getFieldByName(screenData.fields, "timezone");
                    if (timezone_field != null) {
                        startDateTime = Misc.dateFromAmosFormat(amosDateTimeField.text, timezone_field.text);
                    }
                }
            }
        } catch (Exception ex) {
            return;
        }
        if (startDateTime != null && consultId != -1) {
            // pre flight checks for enabling start video button
            DateTime dateTimeNow = new DateTime(System.currentTimeMillis());
            // Positive while the consult is still in the future; a start 25 minutes away gives 25,
            // and one that began 5 minutes ago gives -5.
            int minutesBeforeDisableStartButton = Minutes.minutesBetween(dateTimeNow, startDateTime).getMinutes();
            int enable_delay_minutes = 10;
            Field enableDelayMinutesField = Field.getFieldByName(screenData.hiddenFields, "enable_delay_minutes");
            if (enableDelayMinutesField != null) {
                int temp = Misc.parseInt(enableDelayMinutesField.text);
                // Negative values are ignored and the 10-minute default is kept, so the window
                // never opens after the start time.
                if (temp >= 0) {
                    enable_delay_minutes = temp;
                }
            }
            // With the default delay, 25 minutes to go gives 15, so the button is disabled. 5
            // minutes to go gives -5, which is not positive, so the next branch enables it. Once
            // the start has passed, both values are at most zero and the last branch also enables
            // it.
            int minutesBeforeConsultTime = minutesBeforeDisableStartButton - enable_delay_minutes;
            if (minutesBeforeConsultTime > 0) {
                // too soon to enter
                disableStartConsultButton();
            } else if (minutesBeforeDisableStartButton > 0) {
                //Within enabled start time
                enableStartConsultButton();
            } else {
                // consult is ongoing
                enableStartConsultButton();
            }
            return;
        }
        // When the time cannot be resolved, a known consult can still be joined rather than being
        // blocked.
        if (startDateTime == null && consultId != -1) {
            enableStartConsultButton();
        }
    }

    /**
     * Enables the button with the join label and replaces the caption. The caption uses the
     * patient's first name, lowercased with the English locale, when getPatientTitle returns one,
     * and the generic wording otherwise. Only the two label view types checked below receive the
     * text.
     */
    private void enableStartConsultButton() {
        if (this.startConsultButton != null) {
            this.startConsultButton.setEnabled(true);
            this.startConsultButton.setText(ApiInstance.activityHelper.getLocalizedString("Join Waiting Room"));
        }
        Field videoTimeWindowCaptionField = Field.getFieldByName(screenData.fields, "startVideoCaption");
        if (videoTimeWindowCaptionField != null) {
            if (videoTimeWindowCaptionField.view != null) {
                String patientTitle = getPatientTitle();
                String message = "";
                if (patientTitle != null) {
                    message = ApiInstance.activityHelper.getLocalizedString("%s's consult is scheduled to begin in 10 minutes.", patientTitle.toLowerCase(Locale.ENGLISH));
                }  else {
                    message = ApiInstance.activityHelper.getLocalizedString("Your consult is scheduled to begin in 10 minutes.");
                }
                if (videoTimeWindowCaptionField.view instanceof FormTextLabelContainer) {
                    ((FormTextLabelContainer) videoTimeWindowCaptionField.view).setText(message);
                } else if (videoTimeWindowCaptionField.view instanceof FormTextLabelTextView) {
                    ((FormTextLabelTextView) videoTimeWindowCaptionField.view).setText(message);
                }
            }
        }
    }

    /**
     * Mirrors enableStartConsultButton. The button label is replaced only when the screen params
     * lack TDScreenOptionHideTitle, and the first name is passed here without lowercasing.
     */
    private void disableStartConsultButton() {
        if (startConsultButton != null) {
            startConsultButton.setEnabled(false);
            if (!screenData.params.contains("TDScreenOptionHideTitle")) {
                startConsultButton.setText(ApiInstance.activityHelper.getLocalizedString("Pending video visit"));
            }
        }
        Field videoTimeWindowCaptionField = Field.getFieldByName(screenData.fields, "startVideoCaption");
        if (videoTimeWindowCaptionField != null) {
            if (videoTimeWindowCaptionField.view != null) {
                String patientTitle = getPatientTitle();
                String message = "";
                if (patientTitle != null) {
                    message = ApiInstance.activityHelper.getLocalizedString("You will be able to enter %s's video visit 10 minutes before it's scheduled to start.", patientTitle);
                }  else {
                    message = ApiInstance.activityHelper.getLocalizedString("You will be able to enter your video visit 10 minutes before it's scheduled to start.");
                }
                if (videoTimeWindowCaptionField.view instanceof FormTextLabelContainer) {
                    ((FormTextLabelContainer) videoTimeWindowCaptionField.view).setText(message);
                } else if (videoTimeWindowCaptionField.view instanceof FormTextLabelTextView) {
                    ((FormTextLabelTextView) videoTimeWindowCaptionField.view).setText(message);
                }
            }
        }
    }
    /**
     * Returns the first_name hidden field only when a member_id hidden field exists and does not
     * match the logged-in user's member ID. Without a member_id field, or when it matches the
     * current user, it returns null, and callers fall back to second-person wording.
     */
    private String getPatientTitle() {
        String patientTitle = null;
        Field firstNameField = Field.getFieldByName(screenData.hiddenFields, "first_name");
        if (firstNameField != null) {
            patientTitle = firstNameField.text;
        }
        Field memberIdField = Field.getFieldByName(screenData.hiddenFields, "member_id");
        if (memberIdField != null) {
            User user = ApiInstance.currentUser;
            if (user != null) {
                if (user.getMemberID().equals(memberIdField.text)) {
                    patientTitle = null;
                }
            }
            return patientTitle;
        }
        return null;
    }
}
