/*
 * Builds one row of the message inbox list. It inflates an inbox layout into this TableRow
 * subclass, then runs a fixed chain of inherited handle methods that fill the labels, thread
 * badge, background and thumbnails from a TableRowData. The constructor stores every field before
 * calling initView and performSetup, because those calls read the fields. It adds an unread marker
 * only when the data is not viewed. An empty-inbox entry is restyled as centered grey text, and a
 * configuration change re-applies fonts only to the sub-labels that exist.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.message.list.MessageCenterCellAccessibilityDelegate;

public class MessageCenterInboxCellView extends TableRow {
    protected MainActivity mainActivity;
    protected ListViewController listViewController;
    protected LinearLayout showMoreViewsContainer;
    /**
     * Forwarded unchanged to handleBackgroundColor and handleViewFinalizingTasks.
     */
    protected int counter;
    /**
     * When true, the name label gets placeholder styling whatever its text is.
     */
    protected boolean noMessages;
    public MessageCenterInboxCellView(MainActivity activity, TableRowData rowData, ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter, boolean noMessages){
        super(activity);
        this.rowData = rowData;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.noMessages = noMessages;

        // Inflation runs first, so the row already holds its layout when the unread marker and the
        // handlers run.
        initView();

        if ( ! rowData.viewed ) {
            addUnreadMarker(listViewController);
        }

        // Stores the row data on the view under table_row_key, so code holding only the view can
        // get its data back.
        setTag(R.id.table_row_key , this.rowData);

        performSetup();

        // Set last, after every label has been filled; subclasses can supply a different delegate
        // through createAccessibilityDelegate.
        ViewCompat.setAccessibilityDelegate(this, createAccessibilityDelegate());
    }

    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and attached by addView, so the XML root's own
        // layout attributes are not applied from a parent.
        rowView = inflater.inflate(R.layout.gardafen_row_list_view_message_center_inbox, null);
        // Lets the inflated content show the row's pressed and selected states.
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleRightLabel(rowData);
        handleNameLabel(rowData);
        handleSenderNameLabel(rowData);
        handleSublabel(rowData);
        handleMessageThreadBadge(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    protected TextView handleNameLabel( TableRowData rowData) {
        TextView textView = super.handleNameLabel(rowData);

        // The text match is exact and case-sensitive, so "You have no messages" is restyled only
        // when noMessages is also true.
        if (   noMessages
            || rowData.nameLabel.equals("YOU HAVE NO MESSAGES") ) {
            TDFont.setFont(textView, TDFonts.regularFont());
            textView.setTextColor(Color.GRAY);
            textView.setGravity(Gravity.CENTER);
            // The existing params are changed in place; because this runs from the constructor,
            // the first layout pass picks them up and centers the text across the whole row.
            textView.getLayoutParams().width  = ViewGroup.LayoutParams.MATCH_PARENT;
            textView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return textView;
    }

    @Override
    public void onConfigurationChanged() {
        if (senderNameLabel != null) {
            TDFont.setFont(senderNameLabel, TDFonts.messageThreadSubLabelFont());
        }

        if (lowerSubLabelTV != null) {
            TDFont.setFont(lowerSubLabelTV, TDFonts.messageThreadSubLabelFont());
        }

        if (messageThreadNumTextView != null) {
            TDFont.setFont(messageThreadNumTextView, TDFonts.messageThreadSubLabelFont());
        }

        if (subLabelTextView != null) {
            TDFont.setFont(subLabelTextView, TDFonts.messageThreadSubLabelFont());
        }
    }

    protected AccessibilityDelegateCompat createAccessibilityDelegate() {
        return new MessageCenterCellAccessibilityDelegate(this, rowData);
    }
}
