/*
 * Provides an ImageView button that tints itself with an assigned color and switches to a derived
 * highlight tint while it is focused or touched. Touch and focus callbacks both route through
 * highlight. That method does nothing until setButtonColor has stored a color. For one menu id,
 * the accessibility description also reports the unread message count while the new-message
 * indicator shows.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public class TDImageButton extends ImageView {

    private int highlightColor;
    private Integer color;

    public TDImageButton(Context context) {
        super(context);
        init();
    }

    public TDImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TDImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The focus highlight toggle exists only from API 26 on. Focus is shown here by the tint
        // swap instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    public void setButtonColor(int color) {
        this.color = color;
        setColorFilter(color);
        // The highlight tint is derived once from the color and reused by every later highlight
        // call.
        highlightColor = ColorUtils.getHighlightColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move count as pressed. Up and cancel clear the highlight unless the view still
        // has focus. Returning the superclass result leaves click handling unchanged.
        int pressed = (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) ? 1 : 0;
        highlight(isFocused() || (pressed != 0));
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        highlight(gainFocus);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {
        int id = getId();
        // special case for the Messages progress bar button: append the unread message count
        if (id == R.id.progress_bar_menu_button && ApiInstance.isTalkbackEnabled()
                && MainActivity.mainActivity.mcIndicatorsHelper.isNewMessageIndicatorShowing()) {
                String contentDescription = super.getContentDescription().toString();
                int unreadMessageCount = MainActivity.mainActivity.mcIndicatorsHelper.getCurrentUnreadMessages();

                String updatedContentDescription = contentDescription
                        + " " + unreadMessageCount + " unread messages.";
                return updatedContentDescription;
            }

        return super.getContentDescription();
    }

    private void highlight(boolean hilight) {
        // Without setButtonColor there is no base tint to restore, so touch and focus leave the
        // image untouched.
        if (color == null) {
            return;
        }

        if (hilight) {
            setColorFilter(highlightColor);
        }
        else if (color != null) {
            setColorFilter(color);
        }
    }
}
