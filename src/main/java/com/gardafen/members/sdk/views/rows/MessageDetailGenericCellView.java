/*
 * Builds an expandable message-detail row. It inflates a detail layout, fills it through inherited
 * handlers, adds one call-to-action button per message action field, and attaches accessibility
 * delegates to the row and its text labels. A click toggles between expandRow and collapseRow
 * according to isCollapsed. Both switch the visibility and accessibility importance of the body
 * text, sub-label, date label, action buttons and every container child whose tag contains
 * "collapsible". Both also clear the static ApiInstance.userInteractionEnabled flag until a task
 * posted 250 ms later sets it again and moves accessibility focus.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.message.MessageDetailCellAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.message.MessageTextContentAccessibilityDelegate;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;

public final class MessageDetailGenericCellView extends TableRow {
    /**
     * Filled by handleMessageActionFields; expand and collapse show or hide these buttons, and
     * onConfigurationChanged refreshes them.
     */
    ArrayList<CallToActionButton> actionButtons = new ArrayList<>();
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;
    /**
     * Holds the row itself so the delayed Runnable in collapseRow can focus it; inside the
     * anonymous class, this would mean the Runnable.
     */
    private View thisView;

    public MessageDetailGenericCellView(MainActivity activity, TableRowData rowData, ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter){
        super(activity);
        this.rowData = rowData;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.thisView = this;

        initView();

        setTag(R.id.table_row_key , this.rowData);

        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.gardafen_row_list_view_message_detail_generic, null);
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    @Override
    protected void setRowClickListener( final ListViewController listViewController, TableRowData rowData, TableRow row) {
        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (isCollapsed()) {
                    expandRow();
                } else {
                    collapseRow();
                }
            }
        });
    }

    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleRightLabel(rowData);
        handleLinksV2(listViewController, rowData);
        handleNameLabel(rowData);
        handleMessageSenderThumbnail(listViewController, rowData);
        handleSublabel(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleEllipsize(rowData);
        // Runs after the other handlers because it anchors the buttons below whatever child is
        // last in the container at that moment.
        handleMessageActionFields(rowData);

        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);

        // Attached last, so it sees which of nameLabel and lowerSubLabelTV are non-null after
        // setup.
        configureAccessibilityDelegates(rowData);
    }

    public void expandRow() {
        super.expandRow();

        // This static flag is shared through ApiInstance rather than kept per row; the delayed
        // task at the end sets it back to true.
        ApiInstance.userInteractionEnabled = false;

        final TDTextView     textLabel    = (TDTextView)     findViewById(R.id.common_row_sub_label_two);
        if ( textLabel    != null) {
            textLabel.setVisibility(View.VISIBLE);
            // A 999-line cap with no ellipsize lets the full message body show.
            textLabel.setMaxLines(999);
            textLabel.setEllipsize(null);
            textLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        final TDTextView     callToActionLabel    = (TDTextView)     findViewById(R.id.common_row_sub_label);
        if ( callToActionLabel    != null) {
            callToActionLabel.setText(rowData.subLabel);
            // The sub-label is hidden from accessibility and its text is folded into the name
            // label's description instead; for example, name "Payment due" and sub-label "View
            // details" read as "Payment due. View details".
            callToActionLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            nameLabel.setContentDescription(rowData.nameLabel + ". " + rowData.subLabel);
        }

        final TDTextView     rightLabel    = (TDTextView)     findViewById(R.id.common_row_right_label);
        if ( rightLabel    != null) {
            rightLabel.setVisibility(View.GONE);
            rightLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (actionButtons.size() > 0) {
            for (CallToActionButton button : actionButtons) {
                button.setVisibility(VISIBLE);
                button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        TableRow rowInternalLayout = findViewById(R.id.row_internal_container);
        for (int i=0; i< rowInternalLayout.getChildCount(); i++) {
            View subview = rowInternalLayout.getChildAt(i);
            // Matches any tag containing the substring, so "collapsible_footer" would count as
            // well.
            if (subview.getTag() != null && ((String)subview.getTag()).contains("collapsible")) {
                subview.setVisibility(VISIBLE);
                subview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        // While expanded, the row is dropped from accessibility so services reach its children one
        // by one; collapseRow's delayed task restores it.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // re-enable interaction and move accessibility focus after a short delay
        listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                // Focus goes to the name label, whose description now includes the sub-label text.
                nameLabel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);
    }

    public void collapseRow() {
        super.collapseRow();

        ApiInstance.userInteractionEnabled = false;

        TDTextView textLabel    = (TDTextView)     findViewById(R.id.common_row_sub_label_two);
        if ( textLabel    != null) {
            textLabel.setVisibility(View.GONE);
            textLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TDTextView callToActionLabel    = (TDTextView)     findViewById(R.id.common_row_sub_label);
        if ( callToActionLabel    != null) {
            // The non-greedy pattern strips each markup tag separately, so "<b>Hi</b> there"
            // becomes "Hi there".
            callToActionLabel.setText( rowData.subLabelLower.toString().replaceAll("\\<.*?>","") );
            callToActionLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TDTextView rightLabel    = (TDTextView)     findViewById(R.id.common_row_right_label);
        if ( rightLabel    != null) {
            rightLabel.setVisibility(View.VISIBLE);
            rightLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (actionButtons.size() > 0) {
            for (CallToActionButton button : actionButtons) {
                button.setVisibility(GONE);
                button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }


        TableRow rowInternalLayout = findViewById(R.id.row_internal_container);
        for (int i=0; i< rowInternalLayout.getChildCount(); i++) {
            View subview = rowInternalLayout.getChildAt(i);
            if (subview.getTag() != null && ((String)subview.getTag()).contains("collapsible")) {
                subview.setVisibility(GONE);
                subview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

        // re-enable interaction and move accessibility focus after a short delay
        listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                // Restores the row's accessibility importance, turned off in expandRow, before
                // focus moves to the row.
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                thisView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);
    }

    private void handleMessageActionFields(TableRowData rowData) {
        // Starts from an empty list on each call; buttons already added to the layout are not
        // removed here.
        actionButtons.clear();

        if (rowData.messageActionFields.size() > 0) {
            TableRow rowInternalLayout = findViewById(R.id.row_internal_container);
            // Takes the id of the container's current last child as the first anchor. With two
            // fields A and B, A sits below that child and B sits below A.
            int previousId = rowInternalLayout.getChildAt(rowInternalLayout.getChildCount() -1).getId();
            for (    Field field : rowData.messageActionFields) {
                // Each button's click sends its own field's action to the controller.
                field.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        listViewController.handleAction(field.action, field);
                    }
                };

                CallToActionButton newButton = new CallToActionButton(listViewController.activity, field);
                rowInternalLayout.addView(newButton);
                actionButtons.add(newButton);
                // The params are adjusted after addView, in place, as RelativeLayout params. Each
                // button gets a top margin of the field vertical margin and a right margin of the
                // general horizontal margin.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newButton.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, previousId);
                params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.gardafen_field_vertical_margin), getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin), 0);

                // Chains the next button below this one.
                previousId = newButton.getId();
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        // Runs the inbox-style refresh first. The detail fonts below then override it, so
        // lowerSubLabelTV ends with the message body font rather than the sub-label font.
        super.onConfigurationChanged();

        if (rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.messageThreadDateFont());
        }

        if (nameLabel != null) {
            TDFont.setFont(nameLabel, TDFonts.messageTitleFont());
        }

        for (CallToActionButton button : actionButtons) {
            button.onConfigurationChanged();
        }

        if (lowerSubLabelTV != null) {
            TDFont.setFont(lowerSubLabelTV, TDFonts.messageBodyFont());
        }
    }

    /**
     * The row and each existing text label get their own delegate, so the title and body can be
     * read separately from the row.
     */
    private void configureAccessibilityDelegates(TableRowData rowData) {
        ViewCompat.setAccessibilityDelegate(this, new MessageDetailCellAccessibilityDelegate(this, rowData));

        if(nameLabel != null) {
            MessageTextContentAccessibilityDelegate messageTextContentAccessibilityDelegate = new MessageTextContentAccessibilityDelegate(nameLabel, this);
            ViewCompat.setAccessibilityDelegate(nameLabel, messageTextContentAccessibilityDelegate);
        }

        if(lowerSubLabelTV != null) {
            MessageTextContentAccessibilityDelegate messageTextContentAccessibilityDelegate = new MessageTextContentAccessibilityDelegate(lowerSubLabelTV, this);
            ViewCompat.setAccessibilityDelegate(lowerSubLabelTV, messageTextContentAccessibilityDelegate);
        }
    }
}
