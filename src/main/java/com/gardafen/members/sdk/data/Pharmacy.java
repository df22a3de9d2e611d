/*
 * A plain, non-persisted holder for one pharmacy result: store name, address parts in raw, styled
 * and accessibility forms, phone and fax strings, vendor ids, distance, coordinates, 24-hour and
 * mail-order flags, a map marker and the raw JSON. Strings start as "" rather than null.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

public final class Pharmacy {
    public String storeName = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
    public String addressStringRaw = "";
    public String addressForAccessibilityString = "";
    public SpannableStringBuilder addressString = new SpannableStringBuilder();
    public String city = "";
    public String state = "";
    public String stateName = "";
    public String zip = "";
    public String primaryPhone = "";
    public String formattedPhoneNumber = "";
    public String formattedFaxNumber = "";
    public String erxVendorId = "";
    public String erxVendorCode = "";
    public String pharmacy_id = "";
    public String distance = "";
    public String is24hrLabel = "";
    public double lat = -1;
    public double lng = -1;
    public boolean isMailOrder;
    public boolean is24hr;
    /**
     * Held as a string rather than a boolean, and empty until set.
     */
    public String isBranded = "";
    /**
     * The Google Maps marker for this pharmacy, null until one is assigned.
     */
    public Marker marker;
    public JSONObject rawData;
}
