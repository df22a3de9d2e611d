/*
 * Holds what one table row displays, filled from a raw JSON object (or a TDMessage) plus the
 * controller creating it, whose screenData.barColor becomes brandColor. Every constructor then
 * runs checkAccessibilityLabel, which copies raw["cell_data"]["accessibility"]["label"] into
 * accessibilityLabel when present. applyAccessibilityLabel later overwrites that label with a
 * spoken description built from a Pharmacy and this row's rightLabel, is24hr and isMailOrder. The
 * remaining public flags keep their defaults until callers set them.
 */
package com.gardafen.members.sdk.data.rows;

import android.text.Spannable;
import android.text.SpannableString;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.message.TDMessage;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TableRowData stores the display data for a single table row.
 */

public class TableRowData {
    public String nameLabel;
    public Spannable subLabel;
    public JSONObject rawData;
    public Action cellAction;
    public String iconPath;

    public String rightLabel;

    public String brandColor;
    public String thumbnail;

    public String messageSenderLabel;

    public Spannable subLabelLower;
    public TDMessage tdMessage;

    /**
     * -1 means no index has been assigned.
     */
    public int rowIndex = -1;
    public boolean isBranded, isMailOrder, is24hr;
    public boolean enabled = true;
    public boolean viewed = false;
    public boolean disableEllipsize = false;
    public boolean hideBottomDivider = false;
    public boolean hideFromPrinting = false;
    public boolean useHTMLBody = false;
    public boolean showCarrot = true;
    public boolean expanded = false;
    public boolean useMessageCell = false;
    public boolean doNotAddView = false;
    public boolean useMessageHeaderExtraCell = false;

    public int memberID = -1;
    public int attachmentID = -1;
    public int storedImageID = -1;
    public int storedImageID2 = -1;
    public ArrayList<Field> messageActionFields = new ArrayList<>();

    public String accessibilityLabel;
    /**
     * Together these three keys form the path raw["cell_data"]["accessibility"]["label"] read by
     * checkAccessibilityLabel.
     */
    public static String CELL_DATA_KEY = "cell_data";
    public static String ACCESSIBILITY_DATA_KEY = "accessibility";
    public static String ACCESSIBILITY_LABEL_KEY = "label";

    /**
     * raw and sender are dereferenced, so neither may be null; subLabel is copied into a new
     * SpannableString.
     */
    public TableRowData(String name, CharSequence subLabel, JSONObject raw, BaseViewController sender) {
        this.nameLabel = name;
        this.subLabel = new SpannableString(subLabel);

        this.rawData = raw;
        brandColor = sender.screenData.barColor;

        // A missing subject reads as "" and never matches, so only subjects containing this marker
        // switch the row to the message cell.
        if (raw.optString("subject", "").contains("A note from your doctor:")) {
            this.useMessageCell = true;
        }
        checkAccessibilityLabel(raw);
    }

    /**
     * nameLabel and subLabel stay null with this constructor.
     */
    public TableRowData(JSONObject raw, BaseViewController sender) {
        this.rawData = raw;
        brandColor = sender.screenData.barColor;
        checkAccessibilityLabel(raw);
    }

    public TableRowData(String name, Spannable subLabel, JSONObject raw, BaseViewController sender) {
        this.nameLabel = name;
        // Keeps the caller's Spannable rather than copying it.
        this.subLabel = subLabel;
        this.rawData = raw;
        brandColor = sender.screenData.barColor;
        checkAccessibilityLabel(raw);
    }

    public TableRowData(String name, Spannable subLabel, Spannable subLabelLower, Object raw, boolean isHeader, BaseViewController sender) {
        this.nameLabel = name;
        brandColor = sender.screenData.barColor;

        this.subLabel = new SpannableString(subLabel);

        // raw must be a TDMessage or a JSONObject; any other type throws ClassCastException at the
        // cast.
        if (raw instanceof TDMessage) {
            TDMessage tdMessage = (TDMessage) raw;
            this.rawData = tdMessage.getRawData();
            this.tdMessage = tdMessage;
        } else this.rawData = (JSONObject) raw;

        this.useMessageCell = isHeader;

        // An empty lower label becomes a single space, while null stays null.
        if (subLabelLower != null && subLabelLower.toString().isEmpty()) {
            subLabelLower = new SpannableString(" ");
        }
        // Falls back to "Gardafen" when no sender is given.
        this.messageSenderLabel = this.rawData.optString("latest_message_sender", "Gardafen");
        this.subLabelLower = subLabelLower;
        // Missing "viewed" or "expanded" keys default to false, and a missing "thumbnail" gives
        // "".
        this.viewed = this.rawData.optBoolean("viewed", false);
        this.expanded = this.rawData.optBoolean("expanded", false);
        this.thumbnail = this.rawData.optString("thumbnail");

        if (this.rawData.has("message_action_fields")) {
            // Cleared before parsing so the list holds only this message's fields; a parse failure
            // is logged instead of thrown, so the row is still built.
            messageActionFields.clear();
            try {
                JSONArray jActionFields = this.rawData.getJSONArray("message_action_fields");
                ScreenParser.parseFields(messageActionFields,jActionFields,false, sender.screenData, null);
            } catch (JSONException e) {
                Logger.TDLogE(this, "Failed to parse action fields.");
            }
        }
        checkAccessibilityLabel(rawData);
    }

    /**
     * Missing keys leave accessibilityLabel unchanged; a wrong type or missing "label" throws
     * JSONException, which is printed and ignored.
     */
    private void checkAccessibilityLabel(JSONObject raw) {
        if (raw.has(CELL_DATA_KEY)) {
            try {
                JSONObject cellData = raw.getJSONObject(CELL_DATA_KEY);
                if (cellData.has(ACCESSIBILITY_DATA_KEY)) {
                    JSONObject accessibility = cellData.getJSONObject(ACCESSIBILITY_DATA_KEY);
                    this.accessibilityLabel = accessibility.getString(ACCESSIBILITY_LABEL_KEY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getAccessibilityLabel() {
        // Never returns null, so callers get "" when no label was found.
        return this.accessibilityLabel != null ? this.accessibilityLabel : "";
    }

    /**
     * Before translation this yields, for example, "Button\nStore, 1 Main St. Distance: 2 mi.
     * Twenty four hour location.\nDouble tap to activate"; the distance sentence needs a non-empty
     * rightLabel, and is24hr wins over isMailOrder.
     */
    public void applyAccessibilityLabel(Pharmacy ph) {
        StringBuilder sb = new StringBuilder();
        sb.append(ApiInstance.activityHelper.getLocalizedString("Button")).append("\n");
        sb.append(ph.storeName).append(", ").append(ph.addressForAccessibilityString).append(". ");

        if (rightLabel != null && !rightLabel.isEmpty()) {
            sb.append(ApiInstance.activityHelper.getLocalizedString("Distance: ")).append(rightLabel).append(". ");
        }

        if (is24hr) {
            sb.append(ApiInstance.activityHelper.getLocalizedString("Twenty four hour location."));
        } else if (isMailOrder) {
            sb.append(ApiInstance.activityHelper.getLocalizedString("Mail order location."));
        }
        this.accessibilityLabel = sb.append("\n").append(ApiInstance.activityHelper.getLocalizedString("Double tap to activate")).toString();
    }

    @Override
    public String toString() {
        // Includes only the fields shown here, not every flag of the row.
        return "TableRowData{" +
                "useHTMLBody=" + useHTMLBody +
                ", nameLabel='" + nameLabel + '\'' +
                ", rawData=" + rawData +
                ", messageSenderLabel='" + messageSenderLabel + '\'' +
                ", useMessageCell=" + useMessageCell +
                ", useMessageHeaderExtraCell=" + useMessageHeaderExtraCell +
                ", subLabel=" + subLabel +
                ", subLabelLower=" + subLabelLower +
                '}';
    }

}
