/*
 * Turns the JSON list under "screen_data" → "list_data" into a scrolling table of row views, with
 * an optional footer and a paged "Show more results" button. setupScreenWithData reads the list,
 * sets the header title, places the header view and footer, builds TableRowData through
 * setDataRows, and then calls reloadTable. reloadTable renders at most maxRows rows, inserting
 * each view just above the footer, which must stay the last child of screenItemsContainer. Each
 * show-more tap raises maxRows and reloads in append mode: only the new rows are built into a
 * hidden container, animated in, then moved into the main container. Row taps copy the row's raw
 * JSON into selectedData and dispatch an action, and setResponseData and reloadWithData repeat the
 * build-and-reload path with new data.
 */
package com.gardafen.members.sdk.controllers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FileTableRowData;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.MessageInboxTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.TableRowSeparator;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.rows.BHProviderCellView;
import com.gardafen.members.sdk.views.rows.CareTeamProfileCellView;
import com.gardafen.members.sdk.views.rows.CommonCellView;
import com.gardafen.members.sdk.views.rows.FileCellView;
import com.gardafen.members.sdk.views.rows.FilterHeaderCellView;
import com.gardafen.members.sdk.views.rows.FilterRowView;
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView;
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView;
import com.gardafen.members.sdk.views.rows.MessageHeaderExtraOptionsCellView;
import com.gardafen.members.sdk.views.rows.MessageInboxCellView;
import com.gardafen.members.sdk.views.rows.SectionRowView;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses change behaviour through the empty or constant hooks footerHeaderText, footerAddText,
 * onFooterButtonTapped, isRecentData, hasHeaderSeparator, updateTableFooter and openDetailView.
 */
public class ListViewController extends BaseViewController implements ListViewAction  {
    public static final String NAME = "ListViewController";
    public static final int SHOW_MORE_INCREMENT = 20;
    public static final int DEFAULT_MAX_ROWS = 20;
    /**
     * Starts at DEFAULT_MAX_ROWS and is only ever increased within this class, by
     * SHOW_MORE_INCREMENT on each show-more tap.
     */
    int maxRows = DEFAULT_MAX_ROWS;
    /**
     * Rows rendered by the latest reloadTable, min(tableRows.size(), maxRows). Both hasMoreResults
     * and the separator colour read it.
     */
    int numberOfRows;
    private LinearLayout footerView;
    TableRow selectedRow;
    View tableHeaderView;
    View tableFooterView;
    /**
     * totalCount and hasMoreResults read recentDataArray while isRecentData is true, which is the
     * default. clearTable sets dataArray to null.
     */
    JSONArray dataArray, recentDataArray;
    ArrayList<TableRowData> tableRows = new ArrayList<TableRowData>();
    /**
     * Cleared and refilled on every reload that gets past the empty-container check, holding one
     * entry per filter row built.
     */
    public ArrayList<FilterTableRowData> filterRows = new ArrayList<FilterTableRowData>();

    /**
     * Returns null when "screen_data" is missing or not a JSONObject, and also when its
     * "list_data" is missing or not an array.
     */
    public JSONArray getListData() {
        JSONArray listData = null;

        Object screenDataObject = screenData.data.get("screen_data");
        if(null != screenDataObject && screenDataObject instanceof JSONObject) {
            JSONObject screenDataObj = (JSONObject) screenDataObject;
            listData = screenDataObj.optJSONArray("list_data");
        }

        return listData;
    }

    @Override
    public void setupScreenWithData(Screen screenData) {
        // Assigned before getListData is called, because getListData reads the field rather than
        // the parameter.
        this.screenData = screenData;

        recentDataArray = getListData();

        super.setupScreenWithData(screenData);
        if( null != header) {
            // The count comes from the raw JSON entries, so an empty or null list selects the
            // empty-state title.
            if (totalCount() == 0) {
                header.setText(listTitle(true));
            } else {
                header.setText(listTitle(false));
            }
        }

        // The header view goes to index 0 and its separator to index 1, so both sit above every
        // row.
        if (tableHeaderView != null) {
            screenItemsContainer.addView(tableHeaderView, 0);
            screenItemsContainer.addView(getSeparatorView(false, false), 1);
        }

        // The footer is appended last. Every later insertion at getChildCount() - 1 depends on
        // this and lands just above it.
        screenItemsContainer.addView(tableFooterView());
        setDataRows();
        reloadTable();
    }

    public String footerHeaderText() {
        return "";
    }

    public void onFooterButtonTapped() { }

    public String footerAddText() {
        return "";
    }

    /**
     * A null array returns early and leaves the previous tableRows untouched. Entries that are not
     * objects or lack "cell_data" are skipped, so with 5 entries of which one has no "cell_data",
     * tableRows holds 4 while totalCount reports 5.
     */
    public void setDataRows() {
        if (recentDataArray == null) {
            return;
        }
        // parse data and generate table rows
        tableRows.clear();
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject json = recentDataArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            JSONObject rowData = json.optJSONObject("cell_data");
            if (rowData == null) {
                continue;
            }
            // The whole entry json is passed, not only its "cell_data". That keeps keys such as
            // "runAction" reachable when the row is clicked.
            TableRowData row = new TableRowData(rowData.optString("title"), rowData.optString("subtitle"), json, this);
            tableRows.add(row);
        }
    }


    /**
     * Counts raw JSON entries rather than parsed rows, from the array chosen by isRecentData.
     */
    public int totalCount() {
        int count = 0;
        if (isRecentData() && recentDataArray != null) {
            count = recentDataArray.length();
        } else if (dataArray != null) {
            count = dataArray.length();
        }

        return count;
    }

    public boolean hasMoreResults() {
        int totalCount = 0;
        if (isRecentData() && recentDataArray != null) {
            totalCount = recentDataArray.length();
        } else if (dataArray != null) {
            totalCount = dataArray.length();
        }
        // Example: with 45 entries and maxRows 20, numberOfRows is 20 and the result is true.
        // After two taps maxRows is 60, numberOfRows becomes 45 and the result is false.
        return totalCount > numberOfRows;
    }

    public boolean hasHeaderSeparator() {
        return true;
    }

    public String listTitle(boolean isEmpty) {
        String title = screenData.title;
        // The key is looked up exactly as spelled. Its value replaces the title only when isEmpty
        // is true and the value is a String.
        Object emptyObject = screenData.data.get("emtpy_state_screen_title");
        if (isEmpty && (emptyObject instanceof String)) {
            title = (String) emptyObject;
        }
        return title;
    }

    /**
     * Builds the footer once and caches it. On later calls the cached view is detached from its
     * old parent first, since Android refuses to add a view that already has a parent.
     */
    private View tableFooterView() {
        if (tableFooterView != null) {
            ViewParent parent = tableFooterView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(tableFooterView);
            }
            return tableFooterView;
        }

        footerView = new LinearLayout(mainAct);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if(null != getScreen() && null != getScreen().name && !getScreen().name.isEmpty()
                && getScreen().name.equals("MessageCenterDetail")) {
            // MessageCenterDetail gets a 5dp top margin and every other screen 20dp.
            // ApiInstance.density scales these, so at density 2.0 they become 10px and 40px.
            params.setMargins(0, Math.round(5 * ApiInstance.density), 0, 0);
        } else {
            params.setMargins(0, Math.round(20 * ApiInstance.density), 0, 0);
        }

        footerView.setLayoutParams(params);
        footerView.setOrientation(LinearLayout.VERTICAL);

        int padding = (int) (mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin));
        if("MessageCenterDetail".equals(getScreen().name)) {
            padding = 0;
        }

        // Horizontal padding is the general horizontal margin, or 0 for MessageCenterDetail, so
        // detail footers run edge to edge.
        footerView.setPadding(padding, 0, padding, 0);

        String headerText = footerHeaderText();
        // The label appears only when a subclass returns non-empty text. A tap on it goes through
        // footerClickListener to onFooterButtonTapped.
        if (!headerText.isEmpty()) {
            FormTextLabelTextView textView = new FormTextLabelTextView(mainAct);
            textView.setText(headerText);
            TDFont.setFont(textView, TDFonts.fieldBodyFont());
            textView.setDefaultKerning();
            textView.setOnClickListener(footerClickListener);
            footerView.addView(textView);
        }

        String addText = footerAddText();
        // The add button is built from a Field whose click listener also calls
        // onFooterButtonTapped, so both footer controls share one hook.
        if (!addText.isEmpty()) {
            Field field = new Field();
            field.title = addText;
            field.color = "purple";
            field.textColor = "black";
            field.image = "cta-add-manually";
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    onFooterButtonTapped();
                }
            };

            FooterIconButton button = new FooterIconButton(mainAct, field);
            footerView.addView(button);
        }

        tableFooterView = footerView;

        return tableFooterView;
    }

    public boolean isRecentData() {
        return true;
    }

    public void reloadTable() {
        reloadTable(false, null);
    }

    private void reloadTable(boolean showMore) {
        reloadTable(showMore, null);
    }

    public void reloadTable(final Runnable r) {
        reloadTable(false, r);
    }

    private void reloadTable(boolean showMore, final Runnable r) {
        // A GONE root is made visible while rows are built. It is set back to GONE in a posted
        // task near the end.
        boolean makeInvisibleAgainAfterReload = rootView.getVisibility() == View.GONE;
        rootView.setVisibility(View.VISIBLE);

        int currentStaticRows = 0;
        LinearLayout moreRowsView;
        // A full reload strips every row and separator. Show-more mode keeps the rows already on
        // screen.
        if(!showMore) {
            clearTable();
            moreRowsView = null;
        } else {
            // Count the number of static rows that we have
            for (int i=0; i < screenItemsContainer.getChildCount(); i++) {
                // Counts the rows already rendered so the build loop skips them. Example: with 20
                // shown, maxRows now 40 and 35 tableRows, only indexes 20 to 34 are built.
                if (screenItemsContainer.getChildAt(i) instanceof TableRow && !isShowMoreButton(screenItemsContainer.getChildAt(i))) { // exclude the more button
                    currentStaticRows++;
                }
            }

            moreRowsView = new LinearLayout(activity);
            moreRowsView.setOrientation(LinearLayout.VERTICAL);
            // New rows are collected here, hidden, and revealed only when displayMoreRows animates
            // them.
            moreRowsView.setVisibility(View.INVISIBLE);

            // Remove the show more button
            for (int i=0; i < screenItemsContainer.getChildCount(); i++) {
                View child = screenItemsContainer.getChildAt(i);
                // The old show-more button is removed here. It is added again at the end only if
                // hasMoreResults still holds.
                if (child.getTag(R.id.more_results_button_key) != null) {
                    screenItemsContainer.removeView(child);
                }
            }
        }

        // With nothing in the container there is nothing to render into, but the callback is still
        // posted so callers are notified.
        if (screenItemsContainer.getChildCount() == 0) {
            // did we pass in a callback?
            if (null != r) {
                // execute callback
                mainAct.getHandler().post(r);
            }

            return;
        }

        updateTableFooter();
        setEmptyListMessageField();

        numberOfRows = tableRows.size();
        // Example: 35 parsed rows with maxRows 20 gives 20.
        numberOfRows = numberOfRows > maxRows ? maxRows : numberOfRows;
        // Add a separator above the first row unless it is a message cell or a message header extra cell
        if (numberOfRows > 0 && !tableRows.get(0).useMessageCell && !tableRows.get(0).useMessageHeaderExtraCell && hasHeaderSeparator() && !showMore) {
            // Insert before the footer view
            screenItemsContainer.addView(getSeparatorView(true, false), screenItemsContainer.getChildCount() - 1);
        }
        filterRows.clear();
        if(numberOfRows == 0) {
            // did we pass in a callback?
            if (null != r) {
                // execute callback
                mainAct.getHandler().post(r);
            }

            return;
        }

        // Starting at currentStaticRows, which is 0 after a full reload, avoids rebuilding rows
        // that are already shown.
        for (int i = currentStaticRows; i < numberOfRows; i++) {
            TableRowData data = tableRows.get(i);
            createRowCellView(moreRowsView, i, data);
        }

        if(showMore) {
            displayMoreRows(moreRowsView);

        }

        // Show more results button
        if(hasMoreResults()) {
            // Inserted just above the footer, after all rows.
            screenItemsContainer.addView(getMoreButtonView(), screenItemsContainer.getChildCount() - 1);
        }

        // A one-shot listener: it runs checkBrandedImpressions after the next layout and then
        // unregisters itself.
        rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                rootScrollView.checkBrandedImpressions();
                rootScrollView.removeOnLayoutChangeListener(this);
            }
        });

        if (makeInvisibleAgainAfterReload) {
            // The root is hidden again in a posted task, and the callback is posted from inside
            // that task, so it runs after the hide. On every path r is posted to the handler,
            // never run inline.
            mainAct.getHandler().post(() -> {
                rootView.setVisibility(View.GONE);

                // did we pass in a callback?
                if (null != r) {
                    // execute callback
                    mainAct.getHandler().post(r);
                }
            });
        } else {
            // did we pass in a callback?
            if (null != r) {
                // execute callback
                mainAct.getHandler().post(r);
            }
        }
    }

    /**
     * Branch order matters: the instanceof checks for section, filter and provider data come
     * before the useMessageCell and sub-label flags, so a SectionTableRowData with useMessageCell
     * set still gets a SectionRowView. This method never attaches rowCellView itself. It passes
     * moreRowsView and the index to each cell constructor.
     */
    protected void createRowCellView(LinearLayout moreRowsView, int i, TableRowData data) {
        TableRow rowCellView = null;

        if(data != null) {
            if(data instanceof SectionTableRowData) {
                rowCellView = new SectionRowView(mainAct, (SectionTableRowData) data, this, moreRowsView, i);

                checkExpandOrCollapseRow(rowCellView, data);

            } else if(data instanceof FilterTableRowData) {
                FilterTableRowData filterData = (FilterTableRowData) data;

                rowCellView = new FilterRowView(mainAct, filterData, this, moreRowsView, i);
                // The view is stored back on its data, so entries in filterRows can reach their
                // views.
                filterData.filterRowView = (FilterRowView) rowCellView;
                this.filterRows.add(filterData);

                if (filterData.filterRowView.hasSuperHeader) {
                    View superHeader = new FilterHeaderCellView(mainAct, filterData, this, moreRowsView, i);
                }

            } else if (data instanceof ProviderTableRowData) {
                // Only CareTeamMembersListController and its subclasses get the profile cell.
                // Other controllers get the provider cell.
                if (this instanceof CareTeamMembersListController) {
                    rowCellView = new CareTeamProfileCellView(mainAct, (ProviderTableRowData)data, this, moreRowsView, i);
                } else {
                    rowCellView = new BHProviderCellView(mainAct, data, this, moreRowsView, i);
                }
            } else if(data.useMessageCell) {

                // In a controller that is neither the message detail nor the message list, a
                // message row gets no cell at all.
                if(this instanceof MessageCenterDetailViewController) {
                    rowCellView = new MessageDetailGenericCellView(mainAct, data, this, moreRowsView, i);

                    checkExpandOrCollapseRow(rowCellView, data);

                } else if(this instanceof MessageCenterListViewController){
                    if (data instanceof MessageInboxTableRowData) {
                        // Only the first inbox row gets a full-width separator with a 25dp top
                        // margin above it.
                        if(i == 0) {
                            // Insert before the footer view
                            screenItemsContainer.addView(getSeparatorView(true, true), screenItemsContainer.getChildCount() - 1);
                        }
                        rowCellView = new MessageInboxCellView(mainAct, (MessageInboxTableRowData) data, this, moreRowsView, i);
                    } else {
                        // Show the empty message view if it's the first row and the message ID is "null"
                        boolean isEmptyMessage = i == 0 && "null".equals(data.tdMessage.messageID);
                        if (i == 0 && data.tdMessage.messageID != null && !data.tdMessage.messageID.equals("null")) {
                            // Insert before the footer view
                            screenItemsContainer.addView(getSeparatorView(true, true), screenItemsContainer.getChildCount() - 1);
                        }

                        rowCellView = new MessageCenterInboxCellView(mainAct, data, this, moreRowsView, i, isEmptyMessage);
                    }
                }
            } else if (data.useMessageHeaderExtraCell || (data.subLabelLower != null && !data.subLabelLower.toString().isEmpty())){
                // Determine if a row is extra options cell when checking for separator
                TableRowData nextData = null;
                // On the last row get throws. The exception is caught, nextData stays null, and
                // isExtraOptionsCell then returns false.
                try {
                    nextData = tableRows.get(i + 1);
                } catch(IndexOutOfBoundsException e) {}

                // We add a message header extra options cell to a list view if sublabel is not null
                rowCellView = new MessageHeaderExtraOptionsCellView(mainAct, data, this, moreRowsView, i, isExtraOptionsCell(nextData));

                checkExpandOrCollapseRow(rowCellView, data);

            } else {
                if(data instanceof FileTableRowData) {
                    rowCellView = new FileCellView(mainAct, data, this, moreRowsView, i);
                } else {
                    rowCellView = new CommonCellView(mainAct, data, this, moreRowsView, i);

                    // Collapse and expand a row if rowdata says so
                    checkExpandOrCollapseRow(rowCellView, data);
                }
            }

            if (rowCellView != null) {
                Logger.TDLogI(this, "Adding row of type: " + rowCellView.getClass().getSimpleName());
            }
        } else {
            // A null data entry still gets a CommonCellView, built with null data.
            rowCellView = new CommonCellView(mainAct, data, this, moreRowsView, i);
        }
    }

    /**
     * Null data, or data whose expanded is false, collapses the row.
     */
    public void checkExpandOrCollapseRow(TableRow rowCellView, TableRowData data) {
        if(data != null && data.expanded) {
            rowCellView.expandRow();
        } else {
            rowCellView.collapseRow();
        }
    }

    /**
     * Adds the hidden container above the footer and waits for its layout, because height is only
     * known after layout. It then reveals the container and animates its first rows downward into
     * place. When the animation ends the rows are moved out as direct children, so a later
     * show-more count sees them as TableRows.
     */
    private void displayMoreRows(final LinearLayout moreRowsView) {

        // Add morerowContainer and schedule animation
        // This is necessary so that we give needed time for layout, and to prevent seeing more rows until we animate

        // Add and measure the moreRowsContainer first
        screenItemsContainer.addView(moreRowsView, screenItemsContainer.getChildCount() - 1);
        moreRowsView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                moreRowsView.setVisibility(View.VISIBLE);

                // Rows start 175dp above their final place and slide down to 0. At density 3.0 the
                // start is -525px.
                ValueAnimator v = ValueAnimator.ofFloat(-175 * ApiInstance.density, 0); // start at 175 units up above and move to start position
                v.setDuration(150);
                v.setInterpolator(new DecelerateInterpolator());
                v.start();

                v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Only the first three rows, or fewer if fewer were added, are translated.
                        int rowsToAnimate = moreRowsView.getChildCount() >= 3 ? 3 : moreRowsView.getChildCount();
                        for(int i=0; i<rowsToAnimate; i++) {
                            View childRowView = moreRowsView.getChildAt(i);
                            childRowView.setTranslationY((Float) valueAnimator.getAnimatedValue());
                        }
                    }
                });

                v.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The index is taken before removal. Each row is then inserted at that
                        // index and the index is advanced, which keeps the rows in their original
                        // order.
                        int moreRowsContainerPosition = screenItemsContainer.indexOfChild(moreRowsView);

                        ArrayList<View> rowsToAdd = new ArrayList<View>();
                        for (int i=0; i < moreRowsView.getChildCount(); i++) {
                            rowsToAdd.add(moreRowsView.getChildAt(i));
                        }

                        // Remove moreRowsContainer from parent layout but not the rows
                        moreRowsView.removeAllViews();
                        screenItemsContainer.removeView(moreRowsView);

                        for (View view : rowsToAdd) {
                            screenItemsContainer.addView(view, moreRowsContainerPosition);
                            moreRowsContainerPosition++;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                // The listener stays registered through layout passes that report zero height, and
                // is removed once the container has real height.
                if (moreRowsView.getHeight() != 0) {
                    moreRowsView.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    /**
     * Resets the spinner and chevron on every TableRow directly in the container.
     */
    public void stopActivityIndicatorViewForAllRows() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View childView = screenItemsContainer.getChildAt(i);
            if (childView instanceof TableRow) {
                stopRowActivityIndicatorView(((TableRow) childView));
            }
        }
    }

    /**
     * Stops all row spinners and remembers the tapped row. It then copies the row's raw JSON into
     * selectedData, clearing it first, and dispatches either the row's "runAction" or the screen's
     * action. An exception while copying leaves selectedData with the keys copied so far.
     */
    public void onListRowClicked(TableRow row) {
        stopActivityIndicatorViewForAllRows();

        this.selectedRow = row;
        // The row's TableRowData is read from the table_row_key tag.
        TableRowData data = (TableRowData) row.getTag(R.id.table_row_key);
        Logger.TDLogI(this, "row clicked: " + data.rawData);
        if (data.rawData != null) {
            try {
                selectedData.clear();
                Iterator<String> iter = data.rawData.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = data.rawData.get(key);
                    selectedData.put(key, value);
                }
            } catch (Exception e) {

            }
        }
        Action action = screenData.action;
        Object runAction = selectedData.get("runAction");
        if (runAction instanceof JSONObject) {
            action = ScreenParser.parseAction((JSONObject) runAction);
        }
        if (selectedData.size() > 0) {
            try {
                // action.data is replaced outright. When there is no "runAction", this writes into
                // the shared screenData.action object.
                action.data = new JSONObject();
                action.data.put("selectedData", data.rawData);
                // Only "url" and "document" actions show the row spinner. onStartPopTransition or
                // the next row tap stops it.
                if(isAsyncRowAction(action)) {
                    startRowActivityIndicatorView(this.selectedRow);
                }
            } catch (Exception e) {}

            handleAction(action, null);
        } else {
            activity.showAlertView(ApiInstance.activityHelper.getLocalizedString("Error"), null, ApiInstance.activityHelper.getLocalizedString("Something went wrong, please try again or reload this screen."), activity.getString(android.R.string.ok), null, false, null);
        }
    }

    static boolean isAsyncRowAction(Action action) {
        return action.type.equals("url") || action.type.equals("document");
    }

    public void openDetailView(JSONObject rowData) {

    }

    @Override
    public void onStartPopTransition() {
        // Stop the activity indicator on the selected row
        if(selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }
    }

    /**
     * Hides the chevron, shows the spinner and announces "Loading" for accessibility. Rows that
     * lack either view are skipped without error.
     */
    public static void startRowActivityIndicatorView(TableRow selectedRow) {
        // Hide carrot
        View rightCarrot = (View) selectedRow.findViewById(R.id.common_row_carrot);
        if(rightCarrot != null) {
            rightCarrot.setVisibility(View.INVISIBLE);
        }

        // Start spinner
        ProgressSpinner spinner = (ProgressSpinner) selectedRow.findViewById(R.id.common_row_progress_bar);
        if(spinner != null) {
            spinner.setVisibility(View.VISIBLE);
            spinner.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Loading"));
        }
    }

    /**
     * Reverses startRowActivityIndicatorView, without any announcement.
     */
    public static void stopRowActivityIndicatorView(TableRow selectedRow) {
        // Show carrot
        View rightCarrot = (View) selectedRow.findViewById(R.id.common_row_carrot);
        if (rightCarrot != null) {
            rightCarrot.setVisibility(View.VISIBLE);
        }

        // Stop spinner
        ProgressSpinner spinner = (ProgressSpinner) selectedRow.findViewById(R.id.common_row_progress_bar);
        if(spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Being an instance field initialiser, this is set before tableFooterView can first use it.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFooterButtonTapped();
        }
    };

    /**
     * The button is wrapped in a TableRow, so clearTable removes it on a full reload. Tapping it
     * adds 20 to maxRows and reloads in show-more mode.
     */
    private View getMoreButtonView() {
        TableRow rowCtrl = new TableRow(mainAct);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        params.setMargins(margin, 0, margin, 0);

        rowCtrl.setLayoutParams(params);
        // Only the tag's presence matters. isShowMoreButton and the removal loop in reloadTable
        // look for it.
        rowCtrl.setTag(R.id.more_results_button_key, 0); // used to identify the more results button

        rowCtrl.setPadding(0,Math.round(20 * ApiInstance.density), 0, 0);

        Field field = new Field();
        field.title = ApiInstance.activityHelper.getLocalizedString("Show more results");
        field.color = screenData.barColor;
        field.image = "icn-show-more";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                maxRows += SHOW_MORE_INCREMENT;
                reloadTable(true);
            }
        };

        CallToActionButton moreButton = new CallToActionButton(mainAct, field);
        rowCtrl.addView(moreButton);
        return (View) rowCtrl;
    }

    private boolean isShowMoreButton(View view) {
        return view.getTag(R.id.more_results_button_key) != null;
    }

    /**
     * True only for non-null data that is not filter or provider data and not a message cell, and
     * that either uses the header extra cell or has a non-empty subLabelLower.
     */
    public boolean isExtraOptionsCell(TableRowData data) {
        boolean isExtraOptionsCell = true;

        if (data == null || data instanceof FilterTableRowData || data instanceof ProviderTableRowData
                || data.useMessageCell) {
            isExtraOptionsCell = false;
        } else {
            // Extra options cell if it uses the message header extra cell or has a lower sublabel
            if (!data.useMessageHeaderExtraCell && (data.subLabelLower == null || data.subLabelLower.toString().isEmpty())) {
                isExtraOptionsCell = false;
            }
        }

        return isExtraOptionsCell;
    }

    public View getSeparatorView(boolean extraCell, boolean noPadding) {
        View separator = new TableRowSeparator(mainAct);
        // numberOfRows comes from the latest reloadTable. Before the first reload it is 0, so the
        // separator added under tableHeaderView in setupScreenWithData is transparent.
        if (numberOfRows == 0) {
            separator.setBackgroundColor(Color.TRANSPARENT);
        } else {
            separator.setBackgroundColor(mainAct.getResources().getColor(R.color.secondaryGrayColor));
        }
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // Extra cells get a 25dp top gap, which is 50px at density 2.0.
        int marginTop = (int) (Math.round((extraCell) ? 25 * ApiInstance.density : 0));
        int marginHorizontal = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (noPadding) {
            marginHorizontal = 0;
        }
        params.setMargins(marginHorizontal, marginTop, marginHorizontal, 0);
        separator.setLayoutParams(params);
        separator.setTag(R.id.gardafen_separator_no_print, true);
        return (View) separator;
    }

    /**
     * Same layout as the other overload, with the colour forced to the value given.
     */
    public View getSeparatorView(boolean extraCell, int color, boolean noPadding) {
        View separator = getSeparatorView(extraCell, noPadding);
        separator.setBackgroundColor(color);
        return separator;
    }

    public void clearTable() {
        // remove tableRows if already there
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View childView = screenItemsContainer.getChildAt(i);
            if (childView instanceof TableRow || childView instanceof TableRowSeparator) {
                screenItemsContainer.removeView(childView);
                i--;
                continue;
            }
        }
        // Only dataArray is reset. recentDataArray and tableRows are kept.
        dataArray = null;
    }

    /**
     * Shows the "empty_list_message" field only when tableRows is empty. It adds or removes the
     * ignore option without creating duplicates, and creates the field's view once.
     */
    private void setEmptyListMessageField() {
        Field emptyField = Field.getFieldByName(screenData.fields, "empty_list_message");
        if (emptyField == null) {
            return;
        }
        boolean hasRows = tableRows.size() > 0;
        if (hasRows) {
            if (!emptyField.params.contains("TDFieldOptionIgnore")) {
                emptyField.params.add("TDFieldOptionIgnore");
            }
        } else if (emptyField.params.contains("TDFieldOptionIgnore")) {
            emptyField.params.remove("TDFieldOptionIgnore");
        }
        if (emptyField.view == null) {
            createViewForField(screenItemsContainer, null, emptyField);
        }
        if (hasRows) {
            emptyField.view.setVisibility(View.GONE);
        } else {
            emptyField.view.setVisibility(View.VISIBLE);
        }
    }

    public void updateTableFooter() {
    }

    /**
     * Replaces the list, refreshes the title, rebuilds rows and does a full reload. With a null
     * array the empty title is shown, but setDataRows returns early and the previous rows are
     * rendered again.
     */
    public void setResponseData(JSONArray responseData) {
        recentDataArray = responseData;
        if( null != header) {
            if (totalCount() == 0) {
                header.setText(listTitle(true));
            } else {
                header.setText(listTitle(false));
            }
        }

        setDataRows();
        reloadTable();
    }

    @Override
    public void reloadWithData(JSONObject json) {
        // Null input is ignored. Otherwise the object replaces "screen_data", so getListData reads
        // its "list_data".
        if(null == json) {
            return;
        }

        screenData.data.put("screen_data", json);

        JSONArray jsonArray = getListData();

        setResponseData(jsonArray);
    }

    // Propagate configuration changes to the table rows and footer views.
    @Override
    public void onConfigurationChanged() {
        // footerView is null until tableFooterView has built it, so the footer loop is skipped
        // before then.
        super.onConfigurationChanged();

        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View childView = screenItemsContainer.getChildAt(i);

            if(childView instanceof TableRow) {
                ((TableRow)childView).onConfigurationChanged();
                continue;
            }
        }

        // Handle reset of footer colors onConfigurationChanged
        if(footerView != null) {
            for (int i=0; i < footerView.getChildCount(); i++) {
                View child = footerView.getChildAt(i);
                if(child instanceof FieldValueHandler) {
                    ((FieldValueHandler)child).onConfigurationChanged();
                }
            }
        }
    }
}
