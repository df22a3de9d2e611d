/*
 * Callback a field view uses to report a tap on its field.
 */
package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.Field;

/**
 * Called when the view of a field is tapped.
 */
public interface ClickActionListener {
    void onFieldClicked(Field field);
}
