/*
 * Row data for a provider. The constructor only passes the name, sub label, raw JSON and sender to
 * TableRowData, so every field added here stays null or false until the code building the row
 * copies values into it.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import org.json.JSONObject;

/**
 * A provider row (care team member or behavioral health provider), with the provider details read
 * from its cell_data.
 */
public class ProviderTableRowData extends TableRowData {
    public String profileImage;
    public String graySubtitle;
    public String locationSubtitle;
    /**
     * Availability text, such as "Available now"; empty when not available.
     */
    public String availableNow;
    /**
     * The four bh flags are false unless they are set.
     */
    public boolean bhAcceptsVideo;
    public boolean bhCanPrescribe;
    public boolean bhIsPsychiatrist;
    public boolean bhNotAcceptingNewPatients;
    public String vpcpLabel;
    public String vpcpTooltip;

    public ProviderTableRowData(String name, String subLabel, JSONObject raw, BaseViewController sender) {
        super(name, subLabel, raw, sender);
    }
}
