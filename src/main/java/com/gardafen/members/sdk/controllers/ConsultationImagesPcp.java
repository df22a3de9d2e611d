/*
 * Runs a consultation request form that can carry photo attachments and a primary care physician
 * (PCP). Setup finds the photo picker behind the "attached_images" field. Validation reads the
 * photos from that picker and stops a phone Dermatology visit that has no photo. The request
 * builder sets a Y/N PCP flag and formats the phone and fax entries. The doctor-search callback
 * fills the PCP name, phone and fax fields from the chosen row. Photo remove and edit selectors go
 * to the picker, and the main action on a "ConsultationBhContact" screen can be swapped for
 * another screen's action.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for Consultations with Image Attachments and PCP selection
 */
public final class ConsultationImagesPcp extends BaseViewController implements DoctorsListEHRViewController.DoctorsSearchListActions {

    public static final String NAME = "ConsultationImagesPcp";

    /**
     * Holds the photos last read from the picker and starts empty, so without a picker the
     * Dermatology check always counts zero photos.
     */
    private ArrayList<Photo> photoList = new ArrayList<>();
    /**
     * Stays null unless the "attached_images" field exists and its view is a FormPhotoPicker;
     * every use checks for null first.
     */
    private FormPhotoPicker formPhotoPicker;

    public ConsultationImagesPcp() {
        super();
    }

    @Override
    public void setupScreenWithData(@Nullable Screen screenData) {
        super.setupScreenWithData(screenData);
        // A missing field or a view of any other type leaves the picker null.
        Field field = Field.getFieldByName(this.screenData.fields, "attached_images");
        if(field != null && field.view instanceof FormPhotoPicker){
            formPhotoPicker = (FormPhotoPicker) field.view;
        }
    }

    @Override
    public boolean validateFieldCompletion(Field field) {

        // photoList is refreshed from the picker on every check, so removing every photo in the
        // picker empties it.
        if(formPhotoPicker != null){
            this.photoList = formPhotoPicker.getPhotosArray();
        }

        // The image rule applies only when all of these hold: the specialty equals "Dermatology"
        // exactly, the communication method is "phone" in any letter case, and there are no
        // photos. For example, "Dermatology" with "Phone" and zero photos fails here, while
        // "video" goes on to the parent check.
        if (urlRequest.params.containsKey("specialty_name") &&
                urlRequest.params.get("specialty_name").equals("Dermatology") &&
                urlRequest.params.containsKey("communication_method") &&
                ((String) urlRequest.params.get("communication_method")).toLowerCase().equals("phone") &&
                this.photoList.size() < 1) {

            String message = ApiInstance.activityHelper.getLocalizedString("At least 1 image is required for this type of visit");

            // With TalkBack on, the localized "1 of 1: %s" pattern wraps the message before it is
            // shown.
            if (ApiInstance.isTalkbackEnabled()) {
                message = ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", message);

            }
            activity.showError(message);
            // Returning here skips the parent's own completion check for this field.
            return false;
        }

        return super.validateFieldCompletion(field);
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest urlRequest = super.buildURLRequest();
        // Request keys for the phone entry (index 0) and the fax entry (index 1).
        final String FIELD_PHONE_FAXES = "pcp.phone_faxes.0.";
        final String FIELD_FAX_FAXES = "pcp.phone_faxes.1.";

        // Check if PCP is selected
        boolean hasPhysician = urlRequest.params.containsKey("pcp.provider_id")
                && !urlRequest.params.get("pcp.provider_id").toString().isEmpty();
        // A PCP counts as selected only when "pcp.provider_id" is present and its string form is
        // not empty.
        if (hasPhysician) {
            urlRequest.params.put("send_ccr_to_pcp_flg", "Y");
        } else {
            urlRequest.params.put("send_ccr_to_pcp_flg", "N");
            // manually entered numbers default to work phone and work fax
            if (!urlRequest.params.containsKey(FIELD_PHONE_FAXES + "phone_fax_type_cd")) {
                // Both type codes are filled in only when the phone entry has no type key, so an
                // existing phone type leaves the fax type unset here.
                urlRequest.params.put(FIELD_PHONE_FAXES + "phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                urlRequest.params.put(FIELD_FAX_FAXES + "phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
            }
        }

        // Both entries are formatted whether or not a PCP is selected, and each call's returned
        // request replaces the current one.
        urlRequest = Misc.formatPhoneForURLRequest(urlRequest, FIELD_PHONE_FAXES);
        urlRequest = Misc.formatPhoneForURLRequest(urlRequest, FIELD_FAX_FAXES);

        return urlRequest;
    }


    @Override
    public void handleAction(Action action, Field field) {
        // ConsultationBhContact: when the provider can't prescribe, run the target screen's action instead
        if (action == screenData.action && screenData.name.equals("ConsultationBhContact") && urlRequest.params.containsKey("provider_can_prescribe") && !(Boolean) urlRequest.params.get("provider_can_prescribe")) {
            // The action's value serves as the identifier of the screen whose action runs instead.
            String cid = action.value;
            Screen screen = ApiInstance.data.getScreenByIdentifier(cid);
            // The replacement copies only the target action's type, value and validation flag, not
            // its data.
            Action act = new Action();
            if (screen != null && screen.action != null) {
                act.type = screen.action.type;
                act.value = screen.action.value;
                act.needsValidation = screen.action.needsValidation;

                super.handleAction(act, field);
                return;
            }
        }
        // Reached for any other action, screen or flag value, and also when the target screen or
        // its action is missing.
        super.handleAction(action, field);
    }

    // DoctorsListEHRViewController.DoctorsSearchListActions

    @Override
    public void didSelectDoctorWithData(TableRowData selectedTableRowData) {
        // The keys join as "pcp.phone_faxes.0.phone_number" and
        // "pcp.phone_faxes.0.phone_extension" for the phone, and "pcp.phone_faxes.1.phone_number"
        // and "pcp.phone_faxes.1.fax_extension" for the fax.
        final String FIELD_PHONE_FAXES = "pcp.phone_faxes.";
        final String FIELD_PHONE_NUMBER = "phone_number";
        final String FIELD_PHONE_EXTENSION = "phone_extension";
        final String FIELD_FAX_NUMBER = "phone_number";
        final String FIELD_FAX_EXTENSION = "fax_extension";

        // A lookup gives null when the screen has no such field, and every write below checks for
        // it.
        final FormTextFieldContainer fieldPcpNameFirst = (FormTextFieldContainer) fields.get("pcp.first_nm");
        final FormTextFieldContainer fieldPcpNameLast = (FormTextFieldContainer) fields.get("pcp.last_nm");
        final FormTextFieldContainer fieldPhoneNumber = (FormTextFieldContainer) fields.get(FIELD_PHONE_FAXES + "0." + FIELD_PHONE_NUMBER);
        final FormTextFieldContainer fieldPhoneExtension = (FormTextFieldContainer) fields.get(FIELD_PHONE_FAXES + "0." + FIELD_PHONE_EXTENSION);
        final FormTextFieldContainer fieldPhoneFaxNumber = (FormTextFieldContainer) fields.get(FIELD_PHONE_FAXES + "1." + FIELD_FAX_NUMBER);
        final FormTextFieldContainer fieldPhoneFaxExtension = (FormTextFieldContainer) fields.get(FIELD_PHONE_FAXES + "1." + FIELD_FAX_EXTENSION);

        if (fieldPcpNameFirst != null) {
            fieldPcpNameFirst.setTextValue(selectedTableRowData.rawData.optJSONObject("provider").optString("first_nm"));
        }
        if (fieldPcpNameLast != null) {
            fieldPcpNameLast.setTextValue(selectedTableRowData.rawData.optJSONObject("provider").optString("last_nm"));
        }

        // Entries are handled in order, so when two share a type the later one overwrites the
        // earlier; entries of any other type are ignored.
        JSONArray phoneFaxes = (selectedTableRowData.rawData.optJSONObject("provider")).optJSONArray("party_phone_faxes");

        if (phoneFaxes != null) {
            for (int i = 0; i < phoneFaxes.length(); i++) {
                JSONObject phoneOrFax = phoneFaxes.optJSONObject(i);
                if (phoneOrFax != null) {
                    String phoneOrFaxType = phoneOrFax.optString("phone_fax_type_cd");
                    String areaCode = phoneOrFax.optString("area_code");

                    String phoneOrFaxNumber = phoneOrFax.optString("phone_number");
                    // A number of at least 3 characters is split, e.g. area "555", number
                    // "1234567" gives "(555) 123-4567"; a shorter number is kept unsplit.
                    if (phoneOrFaxNumber.length() >= 3) {
                        phoneOrFaxNumber = "(" + areaCode + ") " + phoneOrFaxNumber.substring(0, 3) + "-" + phoneOrFaxNumber.substring(3);
                    } else {
                        // An empty area code still gives parentheses, for example "() 12".
                        phoneOrFaxNumber = "(" + areaCode + ") " + phoneOrFaxNumber;
                    }

                    String otherExtNo = phoneOrFax.optString("extension");

                    if(phoneOrFaxType.equals("PHONEFAXTYPE_WORK")){
                        if (fieldPhoneNumber != null) {
                            fieldPhoneNumber.setTextValue(phoneOrFaxNumber);
                        }

                        // An empty extension leaves whatever text the extension field already had.
                        if(fieldPhoneExtension != null && otherExtNo != null && !otherExtNo.isEmpty()){
                            fieldPhoneExtension.setTextValue(otherExtNo);
                        }
                    } else if(phoneOrFaxType.equals("PHONEFAXTYPE_WORKFAX")){
                        if(fieldPhoneFaxNumber != null){
                            fieldPhoneFaxNumber.setTextValue(phoneOrFaxNumber);
                        }

                        if(fieldPhoneFaxExtension != null && otherExtNo != null && !otherExtNo.isEmpty()){
                            fieldPhoneFaxExtension.setTextValue(otherExtNo);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void invokeSelector(Action action, @Nullable Field field) {
        // Only "removePhoto" and "editPhoto" are handled here, and only when a picker exists and
        // the action data has an "index".
        String actionString = action.value;
        int selectedIndex;

        if (formPhotoPicker != null && action.data != null && action.data.has("index")) {
            // A non-numeric index reads as 0.
            selectedIndex = action.data.optInt("index");

            if (selectedIndex != -1) {
                if (actionString.equals("removePhoto")) {
                    formPhotoPicker.removePhoto(selectedIndex);
                    // The dialog is dismissed after the picker acts, and the parent selector is
                    // not called.
                    mainAct.dismissDialog();
                    return;
                } else if (actionString.equals("editPhoto")) {
                    formPhotoPicker.editPhoto(selectedIndex);
                    mainAct.dismissDialog();
                    return;
                }
            }
        }
        // Any other action value, a missing picker or index, or an index of -1 goes to the parent
        // selector.
        super.invokeSelector(action, field);
    }
}
