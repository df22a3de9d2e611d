/*
 * Turns one pharmacy JSON object into a Pharmacy by copying text fields, parsing coordinates and
 * building a one-line address, and keeps the source object as rawData.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.utils.extensions.plusAssign
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

internal object PharmacyDeserializable : JsonDeserializable<Pharmacy> {
    override fun fromJson(rawData: JSONObject): Pharmacy {
        val pharmacy = Pharmacy()
        pharmacy.rawData = rawData
        // optString returns an empty string for a missing key, so every text field here is set,
        // and is empty rather than null when its key is absent.
        pharmacy.storeName = rawData.optString("StoreName")
        pharmacy.addressLine1 = rawData.optString("Address|AddressLine1")
        pharmacy.addressLine2 = rawData.optString("Address|AddressLine2")
        pharmacy.state = rawData.optString("Address|State")
        pharmacy.zip = rawData.optString("Address|ZipCode")
        pharmacy.primaryPhone = rawData.optString("PrimaryPhone")
        pharmacy.pharmacy_id = rawData.optString("id")
        pharmacy.erxVendorId = rawData.optString("erx_vendor_id")
        pharmacy.erxVendorCode = rawData.optString("erx_vendor_code")
        pharmacy.distance = rawData.optString("distance")
        pharmacy.city = rawData.optString("Address|City")
        pharmacy.isBranded = rawData.optString("isBranded")
        val latText: String = rawData.optString("Address|Latitude")
        pharmacy.lat = latText.toDoubleOrNull() ?: pharmacy.lat
        val lngText: String = rawData.optString("Address|Longitude")
        pharmacy.lng = lngText.toDoubleOrNull() ?: pharmacy.lng

        if (pharmacy.addressLine1.isNotEmpty() ||
            pharmacy.city.isNotEmpty() ||
            pharmacy.state.isNotEmpty() ||
            pharmacy.zip.isNotEmpty()
        ) {
            pharmacy.addressString.append(pharmacy.addressLine1 + pharmacy.city + ", " + pharmacy.state + " " + pharmacy.zip)
        }

        return pharmacy
    }
}
