/*
 * Fills the confirmation screen from the current request's parameters, then lets the base class
 * build it, and later trims the outgoing request. setupScreenWithData copies each field's value
 * out of urlRequest.params. It masks card numbers down to their last four characters and puts a
 * fixed text in place of the card when a non-empty paypal_token is present. It localizes two
 * values and shows either the card rows or the paypal_token icon inside the details container
 * through the TDFieldOptionHidden flag. buildURLRequest drops request_date in OND mode, and drops
 * provider_id when it holds the placeholder "Next Available".
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;

import org.json.JSONObject;

public final class ConsultationConfirmationViewController extends BaseViewController {
    public static final String NAME = "ConsultationConfirmationViewController";

    public ConsultationConfirmationViewController() {
    }

    /**
     * True only when the mode parameter exists and equals "OND"; buildURLRequest uses it to decide
     * whether request_date is sent.
     */
    public Boolean isOnDemandVisit() {
        return urlRequest.params.containsKey("mode") && (urlRequest.params.get("mode").equals("OND"));
    }

    public void setupScreenWithData(Screen scr) {
        // The hidden cost field gives the amount due; a missing, empty or unparsable value leaves
        // it at 0, which later blanks the card field's title.
        Field payField = Field.getFieldByName(scr.hiddenFields, "cost");
        float amountToPay = 0;
        if (payField != null && !payField.text.isEmpty()) {
            try {
                amountToPay = Float.valueOf(payField.text);
            }
            catch (Exception ex) {}
        }

        for (Field field : scr.fields) {
            // A field renamed to tmp_card_number by a previous call (see below) gets its lookup
            // name back, so its value is read from cc_info.masked_card_number again.
            if (field.name.equals("tmp_card_number")) {
                field.name = "cc_info.masked_card_number";
            }
            Object data = urlRequest.params.get(field.name);

            if (field.name.equals("consultation_details_container")) {
                if (field.fieldLayouts.size() > 0) {
                    // Only the first layout of the container is walked; setUpField shows or hides
                    // its card value, card icon and paypal_token icon rows.
                    for (Field cont : field.fieldLayouts.get(0).containerFields) {
                        setUpField(cont);
                    }
                }
            }

            if (field.name.contains("masked_card_number")) {

                if (isPayPalChosen()) {
                    data = "Paypal";
                }
                else if (data != null && !data.toString().contains("XX") && data.toString().length() > 4) {
                    int lenda =  data.toString().length();
                    data = "XXXX" + data.toString().substring(lenda - 4, lenda);
                    field.name = "tmp_card_number";
                }
                if (amountToPay <= 0) {
                    field.title = "";
                }
            }

            JSONObject contObj = FieldUtils.getFieldData(field);
            // Fields whose layout data sets use_text_field keep their own text and are not filled
            // from the request.
            if (contObj != null && contObj.optBoolean("use_text_field")) {
                continue;
            }

            if (data != null && (field.name.equals("health_category") || field.name.equals("communication_method"))) {
                // These two values are shown through the localized string lookup; the cast
                // requires the parameter to be a String.
                String localString = (String) data;
                data = ApiInstance.activityHelper.getLocalizedString(localString);
            }

            // Non-string values, including null, leave the field's existing text untouched.
            if (data instanceof String) {
                field.text = (String) data;
            }
        }

        // The base setup runs last so it sees the texts, titles and names changed above.
        super.setupScreenWithData(scr);
    }

    private void setUpField(Field field) {
        switch (field.name) {
            case "credit_card_value": { setCardValue(field); break; }
            case "credit_card_icon": { setCardIcon(field); break; }
            case "paypal_hidden_icon": { setPayPalIcon(field); break; }
        }
    }

    private void setCardIcon(Field field) {
        setFieldVisibility(field, !isPayPalChosen());
    }

    private void setCardValue(Field field) {
        String cardHashValue = (String) urlRequest.params.get("cc_info.masked_card_number");
        setFieldVisibility(field, !isPayPalChosen());
        if (cardHashValue != null) {
            // Appends the tail of the stored masked number to a fixed mask: from index 14 when it
            // has at least 16 characters, otherwise from index 6; e.g. the 16-character
            // XXXXXXXXXXXX1234 gives **** **** **** **34.
            field.text = "**** **** **** **" + (cardHashValue.length() >= 16 ? cardHashValue.substring(14) : cardHashValue.substring(6));
        }
    }

    private void setPayPalIcon(Field field) {
        setFieldVisibility(field, isPayPalChosen());
    }

    /**
     * Visibility is a flag in the field's params: showing removes TDFieldOptionHidden, hiding adds
     * it only if absent, so repeated calls never stack duplicates.
     */
    private void setFieldVisibility(Field field, boolean show) {
        if (show) {
            field.params.remove("TDFieldOptionHidden");
        }
        else if (!field.params.contains("TDFieldOptionHidden")) {
            field.params.add("TDFieldOptionHidden");
        }
    }

    private boolean isPayPalChosen() {
        // A paypal_token that is present but empty counts as not chosen.
        return urlRequest.params.containsKey("paypal_token") && !urlRequest.params.get("paypal_token").toString().isEmpty();
    }

    public URLRequest buildURLRequest() {
        // Starts from the request the base class built and only removes keys from it.
        URLRequest btrace = super.buildURLRequest();

        if (btrace.params.containsKey("request_date") && isOnDemandVisit()) {
            btrace.params.remove("request_date");
        }

        // The placeholder value "Next Available" is not sent, so the request then carries no
        // provider_id at all.
        if (btrace.params.containsKey("provider_id") && btrace.params.get("provider_id").toString().equals("Next Available")) {
            btrace.params.remove("provider_id");
        }

        return btrace;
    }
}
