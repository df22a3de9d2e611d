/*
 * Fills the detail screen for one saved pharmacy and sends the request that acts on it.
 * setupScreenWithData reads the selected pharmacy JSON from the screen data and keeps it in
 * selectedRow. It then fills the name, address, phone, fax and 24-hour fields from that JSON.
 * buildURLRequest sends the same row, reshaped by setPharmacyInfo. After the action succeeds,
 * actionSuccessCompletion asks the pharmacy list already on the navigation stack to drop that row.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class PharmacyDetailViewController extends BaseViewController {
    public static final String NAME = "PharmacyDetailViewController";
    /**
     * Raw JSON of the pharmacy shown here, read from screen_data.selectedData. It feeds the
     * fields, the outgoing request and the removal from the list; it stays null when the screen
     * data has no such object.
     */
    private JSONObject selectedRow;

    @Override
    public void setupScreenWithData(Screen screen) {
        Object screenDataValue = screen.data.get("screen_data");
        if (screenDataValue != null && (screenDataValue instanceof JSONObject)) {
            JSONObject screenDataJson = (JSONObject) screenDataValue;
            this.selectedRow = screenDataJson.optJSONObject("selectedData");
            // The whole screen_data object becomes the data of the controller's current screenData
            // action, so that action carries the same pharmacy context.
            Action action = screenData.action;
            if (action != null) {
                action.data = screenDataJson;
            }
        }
        // Without a selected row no field is filled and the base setup below is not reached.
        JSONObject selectedRow = this.selectedRow;
        if (selectedRow != null) {
            Pharmacy pharmacyFromJson = PharmacyListViewController.getPharmacyFromJson(this.mainAct, selectedRow);
            Field fieldByName = Field.getFieldByName(screen.fields, "pharmacy_name");
            if (fieldByName != null) {
                fieldByName.text = pharmacyFromJson.storeName;
            }
            Field fieldByName2 = Field.getFieldByName(screen.fields, "pharmacy_details");
            if (fieldByName2 != null) {
                if (pharmacyFromJson.addressStringRaw.isEmpty()) {
                    // An empty address hides the field through the ignore option instead of
                    // showing blank text.
                    fieldByName2.params.add("TDFieldOptionIgnore");
                } else {
                    fieldByName2.text = pharmacyFromJson.addressStringRaw;
                }
                // The accessibility label is set even when the field is ignored; it is the spoken
                // form of the address, not the display form.
                fieldByName2.accessibilityLabel = pharmacyFromJson.addressForAccessibilityString;
            }
            Field fieldByName3 = Field.getFieldByName(screen.fields, "pharmacy_phone_button");
            if (fieldByName3 != null) {
                String phoneNumber = pharmacyFromJson.formattedPhoneNumber;
                // The formatted number serves as the button title and also as the action value.
                fieldByName3.title = phoneNumber;
                if (fieldByName3.action != null) {
                    fieldByName3.action.value = phoneNumber;
                }
            }
            Field fieldByName4 = Field.getFieldByName(screen.fields, "pharmacy_fax_button");
            if (fieldByName4 != null) {
                if (pharmacyFromJson.formattedFaxNumber.isEmpty()) {
                    fieldByName4.params.add("TDFieldOptionIgnore");
                } else {
                    fieldByName4.title = pharmacyFromJson.formattedFaxNumber;
                }
            }
            Field fieldByName5 = Field.getFieldByName(screen.fields, "pharmacy_twenty_four_hour");
            if (fieldByName5 != null) {
                fieldByName5.text = pharmacyFromJson.is24hrLabel;
            }
            // The base setup runs after the fields are filled, so it sees the pharmacy values.
            super.setupScreenWithData(screen);
        }
    }

    /**
     * Maps the raw pharmacy JSON onto the flat key names the request expects, such as
     * "Address|City". opt gives null for absent keys and the HashMap keeps those nulls. A null
     * argument gives an empty map.
     */
    public static HashMap<String, Object> setPharmacyInfo(JSONObject pharmacyJson) {
        HashMap<String, Object> hashMap = new HashMap<>();
        if (pharmacyJson != null) {
            JSONObject address = pharmacyJson.optJSONObject("address");
            if (address != null) {
                hashMap.put("Address|AddressLine1", address.opt("address_line1"));
                hashMap.put("Address|City", address.opt("city"));
                hashMap.put("Address|State", address.opt("state_province"));
                hashMap.put("Address|ZipCode", address.opt("postal"));
                hashMap.put("party_address_id", address.opt("party_address_id"));
            }
            JSONObject workFax = pharmacyJson.optJSONObject("work_fax");
            if (workFax != null) {
                // optString gives "" for a missing part, so area_code "212" with no phone_number
                // yields "212". The fax keeps no separate id, unlike the phone below.
                hashMap.put("PrimaryFax", workFax.optString("area_code") + workFax.optString("phone_number"));
            }
            JSONObject workPhone = pharmacyJson.optJSONObject("work_phone");
            if (workPhone != null) {
                hashMap.put("PrimaryPhone", workPhone.optString("area_code") + workPhone.optString("phone_number"));
                hashMap.put("party_phone_fax_id", workPhone.opt("party_phone_fax_id"));
            }
            hashMap.put("StoreName", pharmacyJson.opt("pharmacy_nm"));
            hashMap.put("member_pharmacy_relation_id", pharmacyJson.opt("member_pharmacy_relation_id"));
            hashMap.put("erx_vendor_id", pharmacyJson.opt("erx_vendor_id"));
            hashMap.put("erx_vendor_code", pharmacyJson.opt("erx_vendor_code"));
            hashMap.put("isBranded", pharmacyJson.opt("isBranded"));
            hashMap.put("pharmacy_id", pharmacyJson.opt("pharmacy_id"));
            hashMap.put("twenty_four_hour_flg", pharmacyJson.opt("twenty_four_hour_flg"));
            hashMap.put("mail_order_flg", pharmacyJson.opt("mail_order_flg"));
            hashMap.put("serviceable_provinces", pharmacyJson.opt("serviceable_provinces"));
        }
        return hashMap;
    }

    @Override
    public URLRequest buildURLRequest() {
        // Only the two member ids are kept from the base request's params; every other param is
        // dropped when the map is replaced.
        URLRequest request = super.buildURLRequest();
        Object loggedInMemberId = request.params.get("logged_in_member_id");
        Object memberId = request.params.get("member_id");
        request.params = new HashMap<>();
        request.params.put("logged_in_member_id", loggedInMemberId);
        request.params.put("member_id", memberId);
        // The pharmacy goes in as a nested map under selectedData; with no selected row it is an
        // empty map.
        request.params.put("selectedData", setPharmacyInfo(this.selectedRow));
        return request;
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);
        // The scan stops at the first list controller found on the stack, so only that one has the
        // pharmacy removed.
        Iterator<BaseViewController> iter = navigationController.controllers.iterator();
        while (iter.hasNext()) {
            BaseViewController next = iter.next();
            if (next instanceof PharmacyListViewController) {
                ((PharmacyListViewController) next).removePharmacy(this.selectedRow);
                return;
            }
        }
    }
}
