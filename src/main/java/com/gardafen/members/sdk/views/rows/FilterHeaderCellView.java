/*
 * Builds a filter section header row that shows the raw JSON's "filter_super_header" text at a
 * fixed 55 dp height. Unlike the other rows, it sets no tag or click listener, and performSetup
 * only sets the text and then adds the row. Its overridden finalizing step adds the row, then an
 * optional separator, either to the show-more container or into the screen items container before
 * its last three children.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.TDTextView;

public final class FilterHeaderCellView extends TableRow {
    private TDTextView superHeader;
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;

    public FilterHeaderCellView(MainActivity mainActivity, FilterTableRowData rowData, ListViewController listViewController, LinearLayout showMoreViewsContainer, int rowCount) {
        super(mainActivity);
        this.rowData = rowData;
        this.mainActivity = mainActivity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = rowCount;

        initView();
        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.gardafen_row_list_filter_header, null);
        // The 55 dp height is converted to pixels; for example, density 3.0 gives 165 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(55 * ApiInstance.density));
        setLayoutParams(params);
        addView(rowView);
    }

    @Override
    protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData data, int counter, LinearLayout showMoreViewsContainer) {
        // Inserts at childCount - 3 so the container's last three children stay at the end; with
        // 10 children the row goes in at index 7.
        if (showMoreViewsContainer != null)
            showMoreViewsContainer.addView(this);
        else
            listViewController.screenItemsContainer.addView(this, listViewController.screenItemsContainer.getChildCount() - 3);

        // Called after the row is added, so the recomputed childCount - 3 index puts the separator
        // directly below this row.
        handleBottomDivider(listViewController, data, showMoreViewsContainer);
    }

    @Override
    protected void handleBottomDivider(ListViewController listViewController, TableRowData data, LinearLayout showMoreViewsContainer) {
        // A null data object or a hideBottomDivider flag skips the separator.
        if (data != null && !data.hideBottomDivider) {
            // The separator style depends on whether the controller is a
            // MessageCenterDetailViewController.
            View view = listViewController.getSeparatorView(false, listViewController instanceof MessageCenterDetailViewController);
            if (showMoreViewsContainer != null)
                showMoreViewsContainer.addView(view);
            else
                listViewController.screenItemsContainer.addView(view, listViewController.screenItemsContainer.getChildCount() - 3);
        }
    }

    @Override
    protected void performSetup() {
        superHeader = (TDTextView) this.findViewById(R.id.filter_header_label_textview);
        if (superHeader != null) {
            // optString returns an empty string for a missing key, so the header then shows no
            // text.
            superHeader.setText(rowData.rawData.optString("filter_super_header"));
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            topParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // Reapplies the light font to the header after a configuration change.
        if (superHeader != null)
            TDFont.setFont(superHeader, TDFonts.lightFont());
    }
}
