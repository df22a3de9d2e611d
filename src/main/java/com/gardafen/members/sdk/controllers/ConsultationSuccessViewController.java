/*
 * Lets the parent handle each action first, then looks for a "start_onDemand_consult_id" in the
 * screen's action data and, if one is found, launches the video consult it names.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.Logger;

import org.json.JSONObject;

/**
 * Controller for the consultation success screen; launches the on-demand video consult
 */

public final class ConsultationSuccessViewController extends BaseViewController {

    public static final String NAME = "ConsultationSuccessViewController";

    public ConsultationSuccessViewController() {
        super();
    }

    @Override
    public void handleAction(Action action, Field field) {
        super.handleAction(action, field);

        String cid = null;
        if (screenData.action != null && screenData.action.data != null) {
            JSONObject data = screenData.action.data;
            // optString gives "" for a missing key, so cid is null only when the screen action or
            // its data is absent.
            cid = data.optString("start_onDemand_consult_id");
        }
        Logger.TDLogI(this, "handleAction, cid: " + cid);
        if (cid == null) {
            return;
        }
        this.mainAct.findAndLaunchVideoConsult(cid);
    }
}
