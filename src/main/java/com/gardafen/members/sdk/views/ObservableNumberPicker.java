/*
 * Extends NumberPicker so that it reports a settled selection rather than every intermediate
 * value. Each value change schedules a message 500 ms later and replaces any pending one. The
 * handler calls the listener only when the value differs from the last reported or set position.
 * While a touch drag is in progress, changes are held back and scheduled once the drag ends. Child
 * text views added by the picker get the date picker font.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

public final class ObservableNumberPicker extends NumberPicker implements NumberPicker.OnValueChangeListener {

    public interface NumberPickerActionListener {
        void onValueSelected();
    }

    /**
     * The last value reported or set through setPosition; the handler compares the current value
     * against it.
     */
    private int lastOption;
    private static final long ACTION_DELAY = 500L; // .5 seconds

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the picker.
     */
    public class Mhandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_REQUESTED) {
                if (listener != null && lastOption != getValue()) {
                    listener.onValueSelected();
                }
                // Updated even when no listener is set, so a listener attached later is not told
                // about earlier changes.
                lastOption = getValue();
            }
        }
    }

    private NumberPickerActionListener listener;
    private Handler handler = new Mhandler();
    private Message message;
    private boolean isDragged;
    private boolean postTouchActionNeeded;

    private static final int ACTION_REQUESTED = 100;

    public ObservableNumberPicker(Context context) {
        super(context);
        setOnValueChangedListener(this);
    }

    public ObservableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnValueChangedListener(this);
    }

    public ObservableNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnValueChangedListener(this);
    }

    public void setPosition(int value) {
        // Recording the value first means a pending delayed check sees no change and stays silent
        // for programmatic positioning.
        lastOption = value;
        setValue(value);
    }

    public void setOnNumberPickerActionListener(NumberPickerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (!isDragged) {
            setActionNeeded();
        } else {
            postTouchActionNeeded = true;
        }
    }

    /**
     * Removing the queued message before sending a new one debounces bursts: three changes 100 ms
     * apart notify once, 500 ms after the last.
     */
    private void setActionNeeded() {
        handler.removeMessages(ACTION_REQUESTED);
        message = handler.obtainMessage(ACTION_REQUESTED, "hello");
        handler.sendMessageDelayed(message, ACTION_DELAY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || getValue() == 3) {
            // Leaving the drag state flushes a change deferred during the drag by scheduling the
            // same delayed check.
            isDragged = false;
            if (postTouchActionNeeded) {
                setActionNeeded();
                postTouchActionNeeded = false;
            }
        } else {
            // Every other touch event marks a drag, so value changes from then on only set
            // postTouchActionNeeded.
            isDragged = true;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void addView(View child) {
        super.addView(child);

        setTextSize(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);

        setTextSize(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);

        setTextSize(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        setTextSize(child);
    }

    /**
     * Only TextView children are styled; other children are left as added.
     */
    private void setTextSize(View child) {
        if (!(child instanceof TextView)) {
            return;
        }

        TDFont.setFont((TextView) child , TDFonts.datePickerFont());
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        super.updateViewLayout(view, params);
    }

    public void onConfigurationChanged() {
        getChildCount();
    }
}
