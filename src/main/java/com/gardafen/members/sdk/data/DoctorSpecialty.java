/*
 * Immutable value that is read once from JSON in the constructor and exposed only through getters.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/**
 * One entry of a provider's "provider_specialties".
 */
public final class DoctorSpecialty {
    private final int providerSpecialtyId;
    private final String specialtyName;

    public DoctorSpecialty(JSONObject json) {
        // optInt and optString give 0 and an empty string for a missing key, so an incomplete
        // entry does not make the constructor fail.
        providerSpecialtyId = json.optInt("provider_specialty_id");
        specialtyName = json.optString("specialty_name");
    }

    public int getProviderSpecialtyId() {
        return providerSpecialtyId;
    }

    public String getSpecialtyName() {
        return specialtyName;
    }
}
