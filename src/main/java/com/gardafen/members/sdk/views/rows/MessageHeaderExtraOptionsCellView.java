/*
 * Builds an extra-option row for a message detail header. It inflates its own layout and runs the
 * inherited handler chain, including Glide thumbnail loading and link handling, with the
 * constructor's fields set before setup. When TalkBack is on and automated testing is off, every
 * accessibility event the row sends is replaced by a spoken announcement of its name label. The
 * announcement adds an activation hint when the row has a cellAction. The pressed highlight color
 * is derived through ColorKt.highlightColor with a factor of 0.8.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.graphics.ColorKt;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

public final class MessageHeaderExtraOptionsCellView extends TableRow {
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;
    public boolean isNextCellAlsoExtraOption;

    public MessageHeaderExtraOptionsCellView(MainActivity activity, TableRowData rowData, ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter, boolean isNextCellAlsoExtraOption){
        super(activity);
        this.rowData = rowData;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.isNextCellAlsoExtraOption = isNextCellAlsoExtraOption;

        initView();

        // Stores the row data on the view under table_row_key, so code holding only the view can
        // get it back.
        setTag(R.id.table_row_key , this.rowData);
        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowView = inflater.inflate(R.layout.gardafen_row_list_view_message_detail_header_extra_option, null);

        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSublabel(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);

        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // with TalkBack on, announce only the name label instead of sending the event
        if(ApiInstance.isTalkbackEnabled() && ! ApiInstance.isAutomatedTesting) {
            // For example, a name label "Mute thread" with a cellAction is announced as "Mute
            // thread. Double tap to activate."; the event itself is not sent, whatever its type.
            if (rowData.cellAction != null) {
                announceForAccessibility(rowData.nameLabel + ". Double tap to activate.");
            } else {
                announceForAccessibility(rowData.nameLabel);
            }
        } else {
            // With TalkBack off, or during automated testing, the normal event goes out so tools
            // still receive it.
            super.sendAccessibilityEvent(eventType);
        }
    }

    @Override
    protected int getHighlightColor(int pressedColor) {
        return ColorKt.highlightColor(pressedColor, 0.8f);
    }
}
