/*
 * A plain, non-persisted detail line built from JSON: a title, a value, a full-line flag, and
 * links parsed by ScreenParser against a root field.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.extensions.JSONUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDetail {
    public String title;
    public String value;
    public ArrayList<Link> links = new ArrayList<>();
    public boolean isFullLine = false;

    /**
     * Package-private. "title" and "value" are required: getString throws when a key is missing,
     * the exception is logged, and the remaining fields keep their defaults. For example, a
     * missing "value" leaves value null, isFullLine false and links empty. A missing "isFullLine"
     * reads as false.
     */
    MessageDetail(JSONObject json, Field rootField) {
        try {
            title = json.getString("title");
            value = json.getString("value");
            isFullLine = json.optBoolean("isFullLine");
            var jsonLinksArray = json.optJSONArray("links");
            if (jsonLinksArray != null) {
                var jsonLinks = JSONUtils.asJsonObjectList(jsonLinksArray);
                // Links are parsed with null as the second argument and the given root field.
                links.addAll(ScreenParser.parseLinks(jsonLinks, null, rootField));
            }
        } catch (JSONException ignored) {
            Logger.TDLogE(this, "Failed to parse message details.");
        }
    }

    @Override
    public String toString() {
        return "MessageDetail{" +
                "title='" + title + '\'' +
                ", value='" + value + '\'' +
                ", links=" + links +
                ", isFullLine=" + isFullLine +
                '}';
    }

    public boolean isFullLine() {
        return isFullLine;
    }
}
