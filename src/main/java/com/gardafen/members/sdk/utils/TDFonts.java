/*
 * Builds the TDFont values the SDK's views use for each text role. The base factories each
 * construct a new TDFont from one of the ApiInstance Effra typeface constants and a pixel size
 * read from a dimension resource. The role methods start from a base and either keep its size or
 * resize it through a TDFont method that takes a Context. fontFromString lets a role be chosen by
 * a string key and falls back to the regular font. Every method reads ApiInstance.getContext(), so
 * that context has to be set before any font is requested.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;

/**
 * No font is stored in a field; each call rebuilds its font from the context's resources.
 */
public final class TDFonts {
    public static TDFont fieldTitleLabelFont() {
        // Same typeface and size as regularFont: the regular Effra typeface at
        // tdfont_regular_body_size.
        return regularFont();
    }

    public static TDFont fieldBodyFont() {
        return regularFont();
    }

    public static TDFont fieldHeaderFont() {
        return regularFont().withHeaderSize(ApiInstance.getContext());
    }

    public static TDFont roundTextFieldTitleFont() {
        return lightFont();
    }

    public static TDFont callToActionButtonFont() {
        // Medium weight at the small body size; fontFromString reaches this role under the key
        // cell_to_action_button_font.
        return mediumFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont errorFont() {
        return mediumFont();
    }

    public static TDFont sliderOptionFont() {
        return regularFont().withSmallBodySize((ApiInstance.getContext()));
    }

    public static TDFont tagLabelFont() {
        // fontWithSize takes a dimension resource id, so the tag size is set in resources rather
        // than in this class.
        return mediumFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_tag_size);
    }

    public static TDFont pinButtonFont() {
        return lightFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pin_button_size);
    }

    public static TDFont listCellTitleFont() {
        return mediumFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont listCellSubtitleFont() {
        return regularFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont chatBubbleTimestampFont() {
        return regularFont().fontWithSize( ApiInstance.getContext(), R.dimen.tdfont_chat_bubble_timestamp);
    }

    public static TDFont formCellSubtitleFont() {
        // Returns exactly what roundTextFieldTitleFont returns; the two roles differ only by name.
        return lightFont();
    }

    public static TDFont messageThreadNameFont() {
        return regularFont();
    }

    public static TDFont messageThreadSubLabelFont() {
        return regularFont().withSmallBodySize( ApiInstance.getContext() );
    }

    public static TDFont messageThreadDateFont() {
        return regularFont().withSmallBodySize( ApiInstance.getContext() );
    }

    public static TDFont messageHeaderTitleFont() {
        return mediumFont().withMediumBodySize( ApiInstance.getContext() );
    }

    public static TDFont messageTitleFont() {
        return regularFont();
    }

    public static TDFont messageSubtitleFont() {
        return regularFont();
    }

    public static TDFont messageBodyFont() {
        // Delegates to fieldBodyFont rather than to a base font, so any change to the field body
        // font also changes message bodies.
        return fieldBodyFont();
    }

    public static TDFont initialsFont(){
        return boldFont();
    }

    // Dialog Fonts
    private static TDFont dialogTitleFont() {
        // The dialog fonts are private and are reached only through the dialog_* keys of
        // fontFromString.
        return mediumFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_title_size);
    }
    private static TDFont dialogTextFont() {
        return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
    }
    private static TDFont dialogButtonFont() {
        // Bold weight at the dialog text size, so dialog buttons and dialog text share one size
        // and differ only in weight.
        return boldFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
    }

    private static TDFont smallHeadingXL(){
        return effra700().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_36sp);
    }

    private static TDFont smallHeadingLG(){
        return effra700().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_32sp);
    }

    private static TDFont smallHeadingMD(){
        return effra700().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_24sp);
    }

    private static TDFont smallHeadingSM(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_22sp);
    }

    private static TDFont smallHeadingXS(){
        return effra400().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_20sp);
    }

    private static TDFont smallBodyDefault(){
        return effra400().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallBodyStrong(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallBodyTextLink(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallBodySmall(){
        return effra400().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_15sp);
    }

    private static TDFont smallBodySmallLink(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_15sp);
    }

    private static TDFont smallInputDefault(){
        return effra400().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallInputStrong(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallInputTextLink(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallButtonBold(){
        return effra700().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallButtonMedium(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallButtonTertiaryHover(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_18sp);
    }

    private static TDFont smallDataLG(){
        return effra700().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_54sp);
    }

    private static TDFont smallDataMD(){
        return effra700().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_42sp);
    }

    private static TDFont smallDataSM(){
        return effra700().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_24sp);
    }

    private static TDFont smallDataXS(){
        return effra500().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pulse_rev_1_12sp);
    }

    public static TDFont lightFont() {
        // getDimensionPixelSize converts the dimension to whole pixels for the current display, so
        // the size passed to TDFont is already in pixels.
        return  new TDFont( ApiInstance.EFFRA_LIGHT, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size ));
    }

    public static TDFont regularFontLocked() {
        // The locked variants read tdfont_regular_body_size_locked instead of the regular body
        // size; boldFontLocked is the bold counterpart.
        return  new TDFont( ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size_locked ));
    }

    public static TDFont regularFont() {
        return  new TDFont( ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size ));
    }

    public static TDFont mediumFont() {
        return  new TDFont( ApiInstance.EFFRA_MEDIUM, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size ));
    }

    public static TDFont boldFont() {
        return  new TDFont( ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size ));
    }

    public static TDFont boldFontLocked() {
        return  new TDFont( ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size_locked ));
    }

    public static TDFont effra400() {
        // Built exactly as regularFont, with the same typeface constant and dimension; effra500
        // likewise matches mediumFont and effra700 matches boldFont.
        return  new TDFont( ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size ));
    }

    public static TDFont effra500() {
        return  new TDFont( ApiInstance.EFFRA_MEDIUM, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size ));
    }

    public static TDFont effra700() {
        return  new TDFont( ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize( R.dimen.tdfont_regular_body_size ));
    }

    public static TDFont datePickerFont() {
        return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_date_picker_text_size);
    }

    public static TDFont fontFromString(String fontName){
        // A switch on a String calls fontName.hashCode(), so a null name throws
        // NullPointerException instead of reaching the default branch.
        switch(fontName){
            case "field_title_label_font":
                return fieldTitleLabelFont();
            case "field_body_font":
                return fieldBodyFont();
            case "field_body_font_in_bold":
                // inBold is applied after the field body font is built; no other key changes
                // weight this way.
                return fieldBodyFont().inBold();
            case "regular_font_medium_size":
                // Some keys, like this one, build a combination inline that has no role method of
                // its own.
                return regularFont().withMediumBodySize(ApiInstance.getContext());
            case "field_header_font":
                return fieldHeaderFont();
            // The key must match this spelling exactly; any other spelling falls through to the
            // default.
            case "cell_to_action_button_font":
                return callToActionButtonFont();
            case "error_font":
                return errorFont();
            case "slider_option_font":
                return sliderOptionFont();
            case "tag_label_font":
                return tagLabelFont();
            case "pin_button_font":
                return pinButtonFont();
            case "list_cell_title_font":
                return listCellTitleFont();
            case "list_cell_subtitle_font":
                return listCellSubtitleFont();
            case "message_thread_name_font":
                return messageThreadNameFont();
            case "message_thread_sublabel_font":
                return messageThreadSubLabelFont();
            case "message_thread_date_font":
                return messageThreadDateFont();
            case "message_header_title_font":
                return messageHeaderTitleFont();
            case "message_title_font":
                return messageTitleFont();
            case "message_subtitle_font":
                return messageSubtitleFont();
            case "medium_font":
                return mediumFont();
            case "medium_font_medium_size":
                return mediumFont().withMediumBodySize( ApiInstance.getContext() );
            case "light_font_medium_size":
                return lightFont().withMediumBodySize( ApiInstance.getContext() );
            case "regular_font":
                return regularFont();
            case "bold_font":
                return boldFont();
            case "message_body_font":
                return messageBodyFont();
            case "light_font":
                return lightFont();
            case "initials_font":
                return initialsFont();
            case "form_cell_subtitle_font":
                return formCellSubtitleFont();
            case "dialog_title_font":
                return dialogTitleFont();
            case "dialog_text_font":
                return dialogTextFont();
            case "dialog_button_font":
                return dialogButtonFont();
            default:
                // Any unmatched key quietly gets the regular body font, so a mistyped key shows up
                // as regular text rather than as an error.
                return regularFont();
        }
    }
}
