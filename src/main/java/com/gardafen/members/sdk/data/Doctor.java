/*
 * Holds one doctor's display values. Every text field starts as an empty string, and subLabel and
 * specialities start empty, so a partly filled record can still be shown without null checks.
 * rawData keeps the source JSON beside the parsed values.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Plain in-memory record of one of the member's doctors, filled by DoctorsListViewController.getDoctorFromJson.
 */
public final class Doctor {
    public String firstName = "";
    public String lastName = "";
    public String fullName = "";
    public boolean isPrimary;
    /**
     * providerId, like memberProviderRelationId below, stays 0 when it is never set.
     */
    public int providerId;
    /**
     * Specialty names joined, each followed by a space.
     */
    public String speciality = "";
    public LinkedList<DoctorSpecialty> specialities = new LinkedList<>();
    /**
     * -1 until the first specialty is read.
     */
    public int primarySpecialityID = -1;
    public SpannableStringBuilder subLabel = new SpannableStringBuilder();
    /**
     * The phone number and the fax number each come with their own extension and id, all kept as
     * separate strings.
     */
    public String formattedPhoneNumber = "";
    public String extensionPhoneNumber = "";
    public String phoneNumberID = "";
    public String formattedFaxNumber = "";
    public String extensionFaxNumber = "";
    public String faxNumberID = "";
    public int memberProviderRelationId;
    public JSONObject rawData;
}
