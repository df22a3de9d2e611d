/*
 * Shows the member's saved pharmacies as table rows and turns pharmacy JSON into Pharmacy objects
 * for other screens. setDataRows rebuilds pharmaciesList from recentDataArray and then rebuilds
 * tableRows from that list, so the two stay in the same order. getPharmacyFromJson is the shared
 * parser; the detail screen also uses it. removePharmacy is called from the detail screen after a
 * successful action. It drops the matching pharmacy, redraws the rows and pops the screen once the
 * table has reloaded. reloadWithData can also open a dialog named in the screen data, with one
 * field title remapped.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDDialogKt;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PharmacyUtils;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyListViewController extends ListViewController {
    public static final String NAME = "PharmacyListViewController";
    /**
     * Parsed pharmacies backing the table rows. It is refilled in place by setPharmaciesList, so
     * row building and removePharmacy read the same list.
     */
    private ArrayList<Pharmacy> pharmaciesList = new ArrayList<>();

    @Override
    public void setDataRows() {
        // The list is cleared and reparsed on every call, so rows never pile up across reloads.
        setPharmaciesList(this.mainAct, this.recentDataArray, pharmaciesList);
        tableRows.clear();
        Iterator<Pharmacy> it = pharmaciesList.iterator();
        while (it.hasNext()) {
            Pharmacy next = it.next();
            TableRowData tableRowData = new TableRowData(next.storeName, next.addressString, next.rawData, this);
            tableRowData.is24hr = next.is24hr;
            tableRowData.isMailOrder = next.isMailOrder;
            // Accessibility labels are skipped while automated testing is on.
            if (!ApiInstance.isAutomatedTesting) {
                tableRowData.applyAccessibilityLabel(next);
            }
            tableRows.add(tableRowData);
        }
    }

    @Override
    public void reloadWithData(JSONObject data) {
        super.reloadWithData(data);
        // A dialog is shown only when screenDialogName is a String and a dialog with that name
        // exists in the screen data.
        Object dialogName = Misc.screenDataObject(screenData, "screenDialogName");
        if (dialogName instanceof String) {
            Logger.TDLogI(this, "Triggering dialog with name: " + dialogName);
            TDDialog dialogByName = TDDialogKt.dialogByName(screenData, (String) dialogName);
            if (dialogByName != null) {
                Object dialogMappings = Misc.screenDataObject(screenData, "screenDialogMappings");
                if (dialogMappings instanceof JSONObject) {
                    JSONObject mappings = (JSONObject) dialogMappings;
                    // The mapping object carries one fieldName/fieldTitle pair; optString gives ""
                    // when either is missing.
                    dialogByName.mapFieldTitle(mappings.optString("fieldName"), mappings.optString("fieldTitle"));
                }
                this.mainAct.showDialog(this, dialogByName);
            }
        }
    }

    /**
     * Clears the list first, so a null array leaves it empty rather than unchanged. Entries that
     * are not JSON objects are skipped, so the list can be shorter than the array.
     */
    public static void setPharmaciesList(Context context, JSONArray pharmacies, ArrayList<Pharmacy> list) {
        list.clear();
        if (pharmacies == null) {
            return;
        }
        for (int i = 0; i < pharmacies.length(); i++) {
            JSONObject pharmacyJson = pharmacies.optJSONObject(i);
            if (pharmacyJson != null) {
                list.add(getPharmacyFromJson(context, pharmacyJson));
            }
        }
    }

    public static Pharmacy getPharmacyFromJson(Context context, JSONObject rawData) {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.rawData = rawData;
        pharmacy.storeName = rawData.optString("pharmacy_nm");
        JSONObject address = rawData.optJSONObject("address");
        if (address != null) {
            pharmacy.addressLine1 = address.optString("address_line1");
            pharmacy.addressLine2 = address.optString("address_line2");
            pharmacy.city = address.optString("city");
            pharmacy.state = address.optString("state_province");
            pharmacy.zip = address.optString("postal");
            pharmacy.stateName = address.optString("state_name");
            // The address strings are built only when at least one of these parts is non-empty;
            // addressLine2 alone does not count. Otherwise addressStringRaw keeps whatever value
            // Pharmacy starts with.
            if (!pharmacy.addressLine1.isEmpty() || !pharmacy.city.isEmpty() || !pharmacy.state.isEmpty() || !pharmacy.zip.isEmpty() || !pharmacy.stateName.isEmpty()) {
                // Built twice: the false form is shown on screen and the true form is used for
                // accessibility.
                pharmacy.addressStringRaw = PharmacyUtils.getFullAddress(pharmacy, false);
                pharmacy.addressForAccessibilityString = PharmacyUtils.getFullAddress(pharmacy, true);
            }
        }
        pharmacy.addressString.append(pharmacy.addressStringRaw);
        // Only the exact string "Y" sets the flag; "y", "N" or a missing key all give false.
        pharmacy.is24hr = rawData.optString("twenty_four_hour_flg").equals("Y");
        pharmacy.is24hrLabel = rawData.optString("twenty_four_hour_flg_label");
        pharmacy.isMailOrder = rawData.optString("mail_order_flg").equals("Y");
        JSONObject workPhone = rawData.optJSONObject("work_phone");
        if (workPhone != null) {
            String areaCode = workPhone.optString("area_code");
            String phoneNumber = workPhone.optString("phone_number");
            pharmacy.primaryPhone = areaCode + phoneNumber;
            // The number is formatted only when phone_number has more than 4 characters. For
            // example, area_code "212" and phone_number "5550123" give "(212) 555-0123". The first
            // three digits go before the dash and the rest after it.
            if (!pharmacy.primaryPhone.isEmpty() && phoneNumber.length() > 4) {
                pharmacy.formattedPhoneNumber = "(" + areaCode + ") " + phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, phoneNumber.length());
            }
        }
        JSONObject workFax = rawData.optJSONObject("work_fax");
        if (workFax != null) {
            String faxAreaCode = workFax.optString("area_code");
            String faxNumber = workFax.optString("phone_number");
            pharmacy.primaryPhone = faxAreaCode + faxNumber;
            if (!pharmacy.primaryPhone.isEmpty() && faxNumber.length() > 4) {
                // The fax is formatted the same way as the phone. A short or missing fax number
                // leaves formattedFaxNumber untouched, and the detail screen hides the fax button
                // when that value is empty.
                pharmacy.formattedFaxNumber = "(" + faxAreaCode + ") " + faxNumber.substring(0, 3) + "-" + faxNumber.substring(3, faxNumber.length());
            }
        }
        pharmacy.erxVendorId = rawData.optString("erx_vendor_id");
        pharmacy.erxVendorCode = rawData.optString("erx_vendor_code");
        pharmacy.pharmacy_id = rawData.optString("pharmacy_id");
        return pharmacy;
    }

    @Override
    public String listTitle(boolean z) {
        if (!screenData.name.equals("PharmacyList")) {
            return super.listTitle(z);
        }
        if (z) {
            return ApiInstance.activityHelper.getLocalizedString("You have no saved pharmacies");
        }
        return ApiInstance.activityHelper.getLocalizedString("Your pharmacies");
    }

    @Override
    public String footerAddText() {
        // The screen data can override the footer label. Any value that is not a String falls back
        // to the localized default.
        Object footerText = Misc.screenDataObject(screenData, "footer_text");
        if (footerText instanceof String) {
            return (String) footerText;
        }
        return ApiInstance.activityHelper.getLocalizedString("Add a Pharmacy");
    }

    @Override
    public JSONArray getListData() {
        Object next;
        // Returns null when screen_data is missing, null or not a JSON object. It also returns
        // null when the pharmacies array is absent.
        if (!screenData.data.containsKey("screen_data") || (next = screenData.data.get("screen_data")) == null || !(next instanceof JSONObject)) {
            return null;
        }
        return ((JSONObject) next).optJSONArray("pharmacies");
    }

    @Override
    public boolean hasMoreResults() {
        // More results exist when the parsed pharmacies outnumber the rows currently shown.
        return pharmaciesList.size() > super.numberOfRows;
    }

    @Override
    public void onFooterButtonTapped() {
        // Nothing happens if the add-search screen is not defined.
        Screen screenByName = ApiInstance.data.getScreenByName("PharmacyAddSearch");
        if (screenByName == null) {
            return;
        }
        // This list becomes the delegate of the add screen, and the add screen reuses this
        // controller's URL request.
        screenByName.delegate = this;
        BaseViewController identifierController = this.mainAct.viewControllers.get(screenByName.osController);
        identifierController.screenData = screenByName;
        identifierController.urlRequest = this.urlRequest;
        this.navigationController.showModalScreen(identifierController, null);
    }

    /**
     * Rereads the list data from the screen first, so recentDataArray reflects the current
     * screen_data.
     */
    public void removePharmacy(JSONObject removed) {
        this.recentDataArray = getListData();
        if (removed != null) {
            String erxVendorId = removed.optString("erx_vendor_id");
            String pharmacyId = removed.optString("pharmacy_id");
            Pharmacy pharmacy = null;
            Iterator<Pharmacy> it = pharmaciesList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Pharmacy next = it.next();
                boolean z = true;
                // A pharmacy matches on erx_vendor_id or on pharmacy_id, ignoring case. An empty
                // id in the removed row never matches, so a row with both ids empty removes
                // nothing. Only the first match is removed.
                Boolean vendorMatches = Boolean.valueOf(!erxVendorId.isEmpty() && next.erxVendorId.equalsIgnoreCase(erxVendorId));
                if (pharmacyId.isEmpty() || !next.pharmacy_id.equalsIgnoreCase(pharmacyId)) {
                    z = false;
                }
                Boolean idMatches = Boolean.valueOf(z);
                if (vendorMatches.booleanValue() || idMatches.booleanValue()) {
                    pharmacy = next;
                    break;
                }
            }
            if (pharmacy != null) {
                pharmaciesList.remove(pharmacy);
                tableRows.clear();
                Iterator<Pharmacy> it2 = pharmaciesList.iterator();
                while (it2.hasNext()) {
                    Pharmacy next2 = it2.next();
                    // Rebuilt rows get only name, address and raw data; the 24-hour, mail-order
                    // and accessibility settings from setDataRows are not applied here.
                    tableRows.add(new TableRowData(next2.storeName, next2.addressString, next2.rawData, this));
                }
                // The screen is popped only after the table has reloaded, and only when a pharmacy
                // was actually removed.
                reloadTable(() -> popAfterRemoval());
            }
            // This check runs even when nothing matched, so an already empty list still gets the
            // empty title.
            if (pharmaciesList.size() == 0) {
                header.setText(listTitle(true));
            }
        }
    }

    private Unit popAfterRemoval() {
        mainAct.navigationController.popScreen(true, false, screenData.name);
        return null;
    }
}
