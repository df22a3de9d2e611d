/*
 * Lets a screen drive its pull-to-refresh container. The screen can read and set the refreshing
 * and enabled states, receive onRefresh when a pull triggers, adjust the container's margins and
 * switch the spinner to its dark look.
 */
package com.gardafen.members.sdk.views.spinner;

import android.view.ViewGroup;

/**
 * What a screen needs from its pull-to-refresh container.
 */
public interface SwipeRefreshActions {

    interface OnRefreshListener {
        void onRefresh();
    }

    boolean isRefreshing();

    void setRefreshing(boolean refreshing);

    boolean isRefreshEnabled();

    void setRefreshEnabled(boolean enabled);

    void setOnRefreshListener(OnRefreshListener listener);

    ViewGroup.MarginLayoutParams getMarginLayoutParams();

    void setMarginLayoutParams(ViewGroup.MarginLayoutParams params);

    /**
     * Shows the refresh spinner in its look for a dark background.
     */
    void setBackgroundDark();
}
