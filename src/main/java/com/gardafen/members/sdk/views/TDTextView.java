/*
 * Text view that takes its typeface from XML attributes and stays out of focus order until a click
 * listener is set. Every instance except ErrorView routes its accessibility text through a custom
 * delegate. When TalkBack is on and row data with links was supplied through setLinkProperties, a
 * long press builds a Links submenu whose items open each URL through the list controller.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.GardafenViewUtils;
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extension of standard TextView. Allows TD Specific methods to be
 * added.
 *
 */
public class TDTextView extends TextView {
    /**
     * Null for ErrorView instances, which get no custom delegate.
     */
    private TDTextAccessibilityDelegate accessibilityDelegate;
    private ListViewController listViewController;
    private TableRowData rowData;

    public TDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Misc.manageTextViewTypeface(context, this, attrs);
        // Plain text is not focusable until setOnClickListener gives it a listener.
        setFocusable(false);
        GardafenViewUtils.configureBackgroundFocusedState(this);

        if (!(this instanceof ErrorView)) {
            accessibilityDelegate = new TDTextAccessibilityDelegate(this);
            ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
        }
    }

    /**
     * Needs the delegate made in the constructor, which ErrorView instances do not have.
     */
    public void setAccessibilityText(String text) {
        accessibilityDelegate.setContent(text);
    }

    /*
    Used for handling URLs in Long Click
     */
    public void setLinkProperties(ListViewController listViewController, TableRowData rowData) {
        // Both values are read by onCreateContextMenu; null row data leaves the menu untouched.
        this.listViewController = listViewController;
        this.rowData = rowData;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        super.setOnClickListener(listener);
        // A null listener leaves focusability as it was.
        if (listener != null) {
            setFocusable(true);
        }
    }


    /**
     * Replaces the menu contents with a Links submenu only when TalkBack is on and the row's raw
     * JSON has a links array. Before that, the activity is flagged as showing a context menu and
     * its accessibility focus is saved.
     */
    @Override
    protected void onCreateContextMenu(final ContextMenu menu) {
        if (ApiInstance.isTalkbackEnabled() && rowData != null) {
            if (rowData.rawData != null && rowData.rawData.has("links")) {
                MainActivity.mainActivity.contextMenuOpen = true;
                MainActivity.mainActivity.saveAccessibilityFocusView();
                menu.clear();
                final Menu linksMenu = menu.addSubMenu("Links");
                try {
                    JSONArray links = rowData.rawData.getJSONArray("links");
                    if (links.length() > 0) {
                        for (int i = 0; i < links.length(); i++) {
                            // Each entry needs url and string keys; a missing key throws
                            // JSONException, which ends the loop but keeps the items already
                            // added. Entries with the one url value compared below get no item.
                            final String linkURL = links.getJSONObject(i).getString("url");
                            String linkText = links.getJSONObject(i).getString("string");
                            if (!linkURL.equals("http://bold")) {
                                linksMenu.add(linkText).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        listViewController.openUrl(linkURL);
                                        // Returning false leaves the click unconsumed, so the
                                        // menu's normal item handling still runs.
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        super.onCreateContextMenu(menu);
        // The announcement is made on every call, whether or not links were added.
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Menu Open"));
    }
}
