/*
 * Parses a header field's "field_data" JSON eagerly in the constructor into plain lists. Detail
 * entries become MessageDetail objects bound to the root field passed in. Action entries become
 * ConsultationAction objects, and each of those parses its own nested "action" object through
 * ScreenParser.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "field_data" of a message header field: a title and subtitle, detail rows and action rows.
 */
public final class FieldData {
    public String headerTitle;
    public String headerSubtitle;
    public ArrayList<MessageDetail> details = new ArrayList<>();
    public ArrayList<ConsultationAction> actions = new ArrayList<>();

    public FieldData(JSONObject json, Field rootField) {
        // A missing title or subtitle becomes an empty string rather than null.
        headerTitle = json.optString("headerTitle");
        headerSubtitle = json.optString("headerSubtitle");

        // A missing array leaves its list empty. Entries that are not objects are skipped, so for
        // [detail, 5, detail] the list gets two details.
        JSONArray jsonDetails = json.optJSONArray("details");
        if (jsonDetails != null) {
            for (int i = 0; i < jsonDetails.length(); i++) {
                JSONObject detail = jsonDetails.optJSONObject(i);
                if (detail != null) {
                    details.add(new MessageDetail(detail, rootField));
                }
            }
        }

        JSONArray jsonActions = json.optJSONArray("actions");
        if (jsonActions != null) {
            for (int i = 0; i < jsonActions.length(); i++) {
                JSONObject action = jsonActions.optJSONObject(i);
                if (action != null) {
                    actions.add(new ConsultationAction(action));
                }
            }
        }
    }

    /**
     * One action row of the header: its title, an optional drawable name shown on the left and
     * the action run on tap.
     */
    public static final class ConsultationAction {
        /**
         * The whole source object is kept beside the values parsed out of it.
         */
        private final JSONObject jsonObject;
        private final String title;
        private final String leftImage;
        private final Action action;

        public ConsultationAction(JSONObject json) {
            jsonObject = json;
            title = json.optString("title");
            // Empty string when the entry names no image.
            leftImage = json.optString("leftImage");
            // optJSONObject gives null when "action" is missing or is not an object, and that null
            // is passed on to parseAction.
            action = ScreenParser.parseAction(json.optJSONObject("action"));
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public String getTitle() {
            return title;
        }

        public String getLeftImage() {
            return leftImage;
        }

        public Action getAction() {
            return action;
        }
    }
}
