package com.gardafen.members.sdk.utils;

import org.json.JSONObject;

/**
 * A list screen that can be reloaded with a new response.
 */
public interface ListViewAction {
    void reloadWithData(JSONObject json);
}
