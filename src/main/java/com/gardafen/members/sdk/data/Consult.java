/*
 * Holds one consultation's display values. Text fields start empty and diagnosis starts as an
 * empty builder, so a view can read any of them without null checks; rawData and hasExcuse keep
 * their defaults until set.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

/**
 * Plain in-memory record of one consultation, filled by ConsultationListViewController.getConsultFromJson.
 */
public final class Consult {
    public String specialtyName = "";
    public String doctorsName = "";
    public String doctorsSpecialty = "";
    public String patientName = "";
    public String formattedDate = "";
    public SpannableStringBuilder diagnosis = new SpannableStringBuilder();
    /**
     * One "- name" line per prescription; empty when none were prescribed.
     */
    public String rxPrescribed = "";
    public boolean hasExcuse;
    public JSONObject rawData;
}
