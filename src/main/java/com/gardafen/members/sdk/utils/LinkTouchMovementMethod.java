/*
 * Handles taps on BoldClickableSpan links in a TextView, marking the touched span as pressed and
 * selected while the finger stays on it. mPressedSpan carries the touched span from ACTION_DOWN
 * through to release. Moving off the span cancels the press. On release, the span is clicked
 * directly when TalkBack is on, and otherwise LinkMovementMethod handles the event.
 */
package com.gardafen.members.sdk.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.internal.Utils;
import com.gardafen.members.sdk.views.BoldClickableSpan;

public final class LinkTouchMovementMethod extends LinkMovementMethod {
    private BoldClickableSpan mPressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(widget, buffer, event);
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(true);
                // Selecting the span's range highlights the link text while it is held.
                Selection.setSelection(buffer, buffer.getSpanStart(mPressedSpan),
                        buffer.getSpanEnd(mPressedSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            BoldClickableSpan touchedSpan = getPressedSpan(widget, buffer, event);
            // Leaving the span cancels the press for the rest of the gesture; moving back onto it
            // does not restore it.
            if (mPressedSpan != null && touchedSpan != mPressedSpan) {
                mPressedSpan.setPressed(false);
                mPressedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            // Up, cancel and any other action end the gesture. With TalkBack the span's onClick is
            // called directly; otherwise LinkMovementMethod receives the event and applies its own
            // click handling.
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(false);
                if (Utils.isTalkbackEnabled(widget.getContext()))
                    mPressedSpan.onClick(widget);
                else
                    super.onTouchEvent(widget, buffer, event);
            }
            mPressedSpan = null;
            Selection.removeSelection(buffer);
        }
        // Every touch event is reported as consumed.
        return true;
    }



    /**
     * Turns the touch point into a character offset by removing padding, adding scroll and asking
     * the layout for the line and the offset. With TalkBack the position is not used: the first
     * BoldClickableSpan anywhere in the text is returned. Null means no span was hit.
     */
    private BoldClickableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        BoldClickableSpan[] link;
        if (Utils.isTalkbackEnabled(textView.getContext()))
            link = spannable.getSpans(0, textView.getText().length(), BoldClickableSpan.class);
        else
            link = spannable.getSpans(off, off, BoldClickableSpan.class);
        BoldClickableSpan touchedSpan = null;
        if (link.length > 0) {
            touchedSpan = link[0];
        }
        return touchedSpan;
    }
}
