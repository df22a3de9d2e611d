/*
 * A Spinner bound to an activity and a Field that opens its dropdown on touch focus and reports
 * open and close events to a listener. Fields marked locked or view-only cannot be opened by click
 * or by focus. Opening sets a flag and hides the activity's error. The owner must call
 * performClosedEvent to clear the flag, because this class does not detect the close itself.
 * Accessibility scroll actions step the selection, and selected events are not sent.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.data.Field;

public final class ObservableSpinner extends android.widget.Spinner {
    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();
        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener mListener;
    private boolean mOpenInitiated = false;

    private ActivityBase activity;
    private Field field;

    public ObservableSpinner(ActivityBase context, int mode, Field field) {
        super(context, mode);

        activity = context;
        this.field = field;

        setFocusable(true);
        setFocusableInTouchMode(true);

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // For locked or view-only fields the method returns before super, so the focus change is
        // neither acted on nor passed to the base class.
        if (field.params.contains("TDFieldOptionLocked")) {
            return;
        }

        if (field.params.contains("TDFieldOptionViewOnly")) {
            return;
        }

        // In touch mode, gaining focus opens the dropdown at once, so a single tap both focuses
        // and opens it.
        if (focused && isInTouchMode()) {
            performClick();
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean performClick() {
        if (field.params.contains("TDFieldOptionLocked")) {
            return false;
        }

        if (field.params.contains("TDFieldOptionViewOnly")) {
            return false;
        }

        // register that the Spinner was opened so we have a flag for when the list is closed later
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened();
        }

        // Clears any error the activity shows as soon as the user opens the list.
        activity.hideError();

        return super.performClick();
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener)
    {
        mListener = onSpinnerEventsListener;
    }

    /**
     * Resets the open flag and notifies the listener; the owner calls it when the dropdown closes.
     */
    public void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed();
        }
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    /**
     * Closes the dropdown by running the detach callback directly.
     */
    public void forceCloseDropdown() {
        onDetachedFromWindow();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // The base action runs first, and its result is returned unchanged whatever the scroll
        // handling below does.
        boolean performAccessibilityAction = super.performAccessibilityAction(action, arguments);

        // Scroll actions move the selection by one, staying within the adapter range.
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            if (getSelectedItemPosition()+1 < getCount()) {
                setSelection(getSelectedItemPosition()+1);
            }
        } else if ( action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            if (getSelectedItemPosition() > 0) {
                setSelection(getSelectedItemPosition()-1);
            }
        }

        return performAccessibilityAction;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Selection events stop here; every other event type goes to the base class.
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            return;
        }

        super.sendAccessibilityEvent(eventType);
    }
}
