/*
 * Holds the relative paths of the backend API endpoints as string constants, covering health
 * record searches, push registration, chat details, large images, photo uploads, PayPal payments,
 * logout, company lookup by tag and pharmacy search.
 */
package com.gardafen.members.sdk.api;

/**
 * Holds only static constants, so callers read each path directly as GardafenAPIEndpoints.NAME and
 * join it to a base address themselves.
 */
public final class GardafenAPIEndpoints {

    public static final String TASDrugSearchAllergy = "/ehr/allergy_search_v2";
    public static final String TASDrugSearchForEHR = "ehr/drug_search";
    public static final String TASRegisterDeviceIDForPush = "/push/register";
    public static final String TASGetChatDetails = "/screens/advancemedical/get_chat_details";
    public static final String TASGetImageLargeAttachment = "/get_image/large";
    public static final String TASPhotoUpload = "photo_uploads";
    public static final String TASPaypalPayments = "paypal/payments";
    public static final String TASPaypalPaymentsSuccess = "paypal/payments/success";
    public static final String TASPaypalPaymentsCancel = "paypal/payments/cancel";
    public static final String TASLogout = "authentication/logout";
    public static final String TASLookupCompanyByTag = "registrations_search";
    public static final String ERXPharmacySearch = "erx/pharmacy/search";
}
