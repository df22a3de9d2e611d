/*
 * A ScrollView that can be switched off for touch input, passes each scroll change to one settable
 * listener plus a list of added listeners, and reports branded table rows as they first come into
 * view. On every scroll change it walks the whole child tree to collect TableRow views that are on
 * screen and whose tag holds branded row data; rows not seen on the previous pass go to the
 * impressions listener. When a finger lifts, a per-frame callback polls the scroll position until
 * it stops moving. It then asks the hosting activity to refresh its menu background, but only if
 * this view is the menu's current scroll view.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.List;

public final class ScreenScrollView extends ScrollView {
    private TableRowImpressionsListener tableRowImpressionsListener;
    private ScrollChangeListener scrollChangeListener;
    private boolean scrollingAllowed = true;
    private boolean scrollPosChanged;
    /**
     * Set by stopScroll and never cleared in this class; while true, both touch handlers return
     * false, so any reset has to come from outside.
     */
    public boolean scrollingBlockedByMenu;
    private List<ScrollChangeListener> scrollChangeListeners= new ArrayList<>();
    /**
     * Branded rows found visible on the previous pass; a row in the new visible set that is absent
     * here counts as a fresh impression.
     */
    private ArrayList<TableRow> lastVisibleBrandedTableRows = new ArrayList<>();
    private ArrayList<TableRow> visibleBrandedTableRows = new ArrayList<>();
    private Rect scrollBounds = new Rect();

    /**
     * -1 means no poll sample has been taken yet; otherwise it holds the scrollY seen on the
     * previous frame.
     */
    int currentScrollPos = -1;
    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // The first frame after release only records the position and reschedules, so the next
            // frame has a value to compare against.
            if (currentScrollPos == -1) {
                currentScrollPos = getScrollY();
                Choreographer.getInstance().postFrameCallback(frameCallback);
                return;
            }

            // Movement under one pixel between two frames counts as settled: 340 then 340 stops
            // polling and resets to -1, while 340 then 352 keeps polling.
            if (Math.abs(getScrollY()-currentScrollPos) < 1) {
                currentScrollPos = -1;
                updateMenuBackground();
            } else {
                currentScrollPos = getScrollY();
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
        }
    };

    private ScreenScrollView thisScrollView;

    public ScreenScrollView(Context context) {
        super(context);
        thisScrollView = this;
    }

    public ScreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisScrollView = this;
    }

    public ScreenScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thisScrollView = this;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false without calling super leaves every gesture with the children, so this
        // view never starts a drag.
        if (scrollingAllowed && !scrollingBlockedByMenu) {
            // Records whether the last touch was accepted; stopScroll only acts when it is true.
            scrollPosChanged = true;
            return super.onInterceptTouchEvent(ev);
        }

        scrollPosChanged = false;
        return false;
    }

    public void setOnScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    public void addOnScrollChangeListener(ScrollChangeListener listener) {
        try {
            // Duplicates are ignored, so a listener added twice is still called once per scroll.
            if (!scrollChangeListeners.contains(listener))
                this.scrollChangeListeners.add(listener);
        } catch (Exception ignored) {}
    }

    public void removeOnScrollChangeListener(ScrollChangeListener listener) {
        try {
            if (scrollChangeListeners.contains(listener))
                this.scrollChangeListeners.remove(listener);
        } catch (Exception ignored) {}
    }

    public void setTableRowImpressionsListener(TableRowImpressionsListener listener) {
        this.tableRowImpressionsListener = listener;
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollChangeListener != null) {
            scrollChangeListener.onScroll();
        }

        // The single listener fires before the list, and the list fires in insertion order.
        for (ScrollChangeListener listener : scrollChangeListeners) {
            listener.onScroll();
        }

        checkBrandedImpressions();
    }

    public void checkBrandedImpressions() {
        // With no listener the tree is not walked, and the previous visible set is left unchanged.
        if (tableRowImpressionsListener == null) return;
        ArrayList<TableRow> allRows = getAllRows(this);

        visibleBrandedTableRows.clear();
        for (int i = 0; i < allRows.size(); i++) {
            TableRow row = allRows.get(i);
            // getGlobalVisibleRect returns true when any part of the row is on screen, so a partly
            // visible row counts.
            if (row.getGlobalVisibleRect(scrollBounds)) {
                Object rowObj = row.getTag(R.id.table_row_key);
                if (rowObj != null && rowObj instanceof TableRowData && ((TableRowData)rowObj).isBranded)
                    visibleBrandedTableRows.add(row);
            }
        }

        for (int i = 0; i < visibleBrandedTableRows.size(); i++) {
            TableRow row = visibleBrandedTableRows.get(i);
            if (!lastVisibleBrandedTableRows.contains(row)) {
                tableRowImpressionsListener.onRowDisplayed(row);
            }
        }

        // Replacing the previous set means a row that scrolls out and back in is reported again.
        lastVisibleBrandedTableRows.clear();
        lastVisibleBrandedTableRows.addAll(visibleBrandedTableRows);
    }

    /**
     * Depth-first collection; recursion stops at a TableRow, so rows nested inside another
     * TableRow are not collected.
     */
    private ArrayList<TableRow> getAllRows(ViewGroup view) {
        ArrayList<TableRow> result = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TableRow)
                result.add((TableRow)child);
            else if (child instanceof ViewGroup)
                result.addAll(getAllRows((ViewGroup)child));
        }
        return result;
    }

    private void updateMenuBackground() {
        if (getContext() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getContext();
            // Reference comparison with the menu's scroll view, so other scroll views in the same
            // activity do not trigger the refresh.
            if (mainActivity.menuHandler.currentScrollView == thisScrollView)
                mainActivity.updateMenuBackground();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (scrollingAllowed && !scrollingBlockedByMenu) {
            scrollPosChanged = true;

            // Polling starts only on lift, because a fling keeps moving after ACTION_UP and the
            // frame callback waits for it to settle.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                currentScrollPos = -1;
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }

            return super.onTouchEvent(ev);
        }

        scrollPosChanged = false;
        return false;
    }

    /**
     * Recursively hands the event to each Carousel under the given group that reports it is
     * dragging, without descending into a Carousel's own children.
     */
    private void forwardTouchEvent(MotionEvent event, ViewGroup scheduleCard) {
        for (int i = 0; i < scheduleCard.getChildCount(); i++) {
            View child = scheduleCard.getChildAt(i);
            if (child instanceof Carousel) {
                Carousel carousel = (Carousel)child;
                if (carousel.isDragging) {
                    carousel.dispatchTouchEvent(event);
                }
            } else if (child instanceof ViewGroup) {
                forwardTouchEvent(event, (ViewGroup)child);
            }
        }
    }

    public void stopScroll() {
        if (scrollPosChanged) {
            // Scrolling to the position it already holds halts a fling in progress.
            smoothScrollTo(0, getScrollY());
            scrollingBlockedByMenu = true;
        }
    }

    /**
     * Clears only the allow flag; a menu block set by stopScroll stays in force.
     */
    public void enableScroll() {
        scrollingAllowed = true;
    }

    public void disableScroll() {
        scrollingAllowed = false;
    }

    public interface TableRowImpressionsListener {
        void onRowDisplayed(TableRow row);
    }
}
