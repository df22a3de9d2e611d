package com.gardafen.members.sdk.utils;

/**
 * The result of scanning a credit card with the camera (see ActivityHelper.getCreditCardInfo).
 */
public class CreditCardScanInfo {
    public String formattedCardNumber;
    public int expiryMonth;
    public int expiryYear;
    public boolean isExpiryValid;
}
