/*
 * SwitchCompat with its own accessibility delegate and a checked-change listener that receives the
 * TDSwitch.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.utils.accessibility.TDSwitchAccessibilityDelegate;

/**
 * The SDK's on/off switch; its listener is told the switch itself.
 */
public class TDSwitch extends SwitchCompat {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(TDSwitch view, boolean isChecked);
    }

    public TDSwitch(Context context) {
        // Chains to the two-argument constructor, so the delegate is installed on every
        // construction path.
        this(context, null);
    }

    public TDSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setAccessibilityDelegate(this, new TDSwitchAccessibilityDelegate(this));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Wraps the listener so it receives this TDSwitch in place of the CompoundButton. A null
        // listener clears it.
        super.setOnCheckedChangeListener(listener == null ? null
                : (button, isChecked) -> listener.onCheckedChanged(this, isChecked));
    }
}
