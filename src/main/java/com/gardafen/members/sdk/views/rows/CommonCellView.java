/*
 * Builds the general-purpose list row: the constructor stores its inputs, inflates the common
 * layout, tags the row with its data and runs performSetup, which calls only the shared TableRow
 * handlers. It also overrides sendAccessibilityEvent to supply a content description when TalkBack
 * focuses a row that has none. That description is the row's accessibilityLabel when set;
 * otherwise, for pharmacy data, it is a spoken store name and address built from the raw JSON.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONException;

public final class CommonCellView extends TableRow {
    private TableRowData rowData;
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;

    public CommonCellView(MainActivity mainActivity, TableRowData rowData, ListViewController listViewController, LinearLayout showMoreViewsContainer, int rowCount) {
        super(mainActivity);
        this.rowData = rowData;
        this.mainActivity = mainActivity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = rowCount;

        initView();

        setTag(R.id.table_row_key, this.rowData);
        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.gardafen_row_list_view_common, null);
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    @Override
    protected void performSetup() {
        // Selectable status is applied before the click listener and the other handlers.
        setSelectableStatus(rowData);
        this.setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleBranding(rowData);
        // handle24hr returns the tag view it creates, which is kept in tagLabel.
        tagLabel = handle24hr(this, rowData.is24hr, rowData.brandColor, rowData.isMailOrder);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSublabel(rowData);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Starts from the current description, so a description already set is passed through
        // unchanged.
        CharSequence extractedAccessibilityLabel = this.getContentDescription();
        if ((eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) && ApiInstance.isTalkbackEnabled()) {
            // A label is built only for an accessibility-focus event with TalkBack on, outside
            // automated testing, and only while the row has no description yet.
            if (!ApiInstance.isAutomatedTesting && extractedAccessibilityLabel == null) {
                if (rowData != null) {
                    if (rowData.getAccessibilityLabel() != null && !rowData.getAccessibilityLabel().isEmpty()) {
                        extractedAccessibilityLabel = rowData.accessibilityLabel;
                    } else if (rowData.rawData != null && rowData.rawData.has("pharmacy_id")) { //pharmacy related custom messaging
                        StringBuilder accessibilityMessage = new StringBuilder();

                        try {
                            // getString throws if "StoreName" is missing; the exception is caught
                            // and the label stays null.
                            String storeName = rowData.rawData.getString("StoreName");
                            // Missing address keys yield empty strings, so the checks below simply
                            // skip those parts.
                            String storeStreetLineOne = rowData.rawData.optString("Address|AddressLine1", "");
                            String storeStreetLineTwo = rowData.rawData.optString("Address|AddressLine2", "");
                            String storeCity = rowData.rawData.optString("Address|City");
                            String storeState = rowData.rawData.optString("Address|State");
                            String storeZipCode = rowData.rawData.optString("Address|ZipCode");

                            // Example: store "Oak Pharmacy", line one "12 Oak Ave", city
                            // "Springfield", state "IL", zip "62701" gives "Oak Pharmacy", a line
                            // break, then "12 Oak Ave Springfield, IL 62701".
                            accessibilityMessage.append(storeName);
                            accessibilityMessage.append("\n");

                            if (!storeStreetLineOne.isEmpty()) {
                                accessibilityMessage.append(storeStreetLineOne);
                                accessibilityMessage.append(" ");
                                accessibilityMessage.append(storeStreetLineTwo);
                            }

                            if (!storeCity.isEmpty()) {
                                accessibilityMessage.append(storeCity);
                                accessibilityMessage.append(", ");
                            }

                            if (!storeState.isEmpty()) {
                                accessibilityMessage.append(storeState);
                                accessibilityMessage.append(" ");
                            }

                            if (!storeZipCode.isEmpty()) {
                                accessibilityMessage.append(storeZipCode);
                            }

                            // The localized 24-hour phrase is appended directly after the last
                            // address part.
                            if (rowData.is24hr) {
                                accessibilityMessage.append(ApiInstance.activityHelper.getLocalizedString("24 hour location."));
                            }

                            extractedAccessibilityLabel = accessibilityMessage.toString();
                        } catch (JSONException jsonException) {}
                    }
                }
            }
        }

        // The description is set before calling super, so the event carries it, and later focus
        // events keep it because it is then non-null.
        this.setContentDescription(extractedAccessibilityLabel);
        super.sendAccessibilityEvent(eventType);
    }
}
