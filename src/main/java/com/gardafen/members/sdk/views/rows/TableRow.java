/*
 * A RelativeLayout base row for list screens, filled from a TableRowData by protected handle*
 * helpers that subclasses call. Each helper looks up an optional child view by id and, if it is
 * there, sets its text, visibility, font, color or image from the row data. The link handlers turn
 * "links" entries in the row's raw JSON into colored clickable spans on the sub labels. HTML
 * bodies are split into stacked text views whose link chunks open either an in-app action URL or
 * an alert leading to the browser. handleViewFinalizingTasks adds the row, and usually a divider,
 * to the controller's container. The label fields cached along the way are reused by
 * onConfigurationChanged to reapply fonts.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.message.MessageTextContentAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRow extends RelativeLayout {
    /**
     * getHTMLSpan puts these tokens in place of "</a>" and "<a href=" before parsing, so the
     * anchor boundaries survive Html.fromHtml as plain text and can be found by index in the
     * parsed result.
     */
    public static final String LINK_END_TAG = "{link}";
    public static final String LINK_START_TAG = "{td link}";
    /**
     * Nothing in this class assigns this field; getRowData returns it and sendAccessibilityEvent
     * checks it for null before reading its label.
     */
    protected TableRowData rowData;
    /**
     * handleBackgroundColor and handleBackgroundColorSpecialCases set this view's background, so
     * it must be non-null before either is called.
     */
    public View rowView;

    /**
     * These label fields are filled only when a handle* method finds the matching view;
     * onConfigurationChanged skips any that are still null, and tagLabel is never assigned here.
     */
    TextView nameLabel;
    TextView senderNameLabel;
    TextView subLabelTextView;
    TextView lowerSubLabelTV;
    TextView rightLabel;
    TextView messageThreadNumTextView;
    TagLabel tagLabel;
    /**
     * Starts true; expandRow and collapseRow flip it, and isCollapsed reports it.
     */
    public boolean collapsed = true;

    /**
     * Maps each link's text, as cut from the parsed HTML, to its URL; getHTMLSpan adds entries,
     * getLinkUrl reads them, and nothing here ever clears the map, so entries build up over
     * repeated calls.
     */
    private HashMap<String, String> linkMap = new HashMap<>();

    public TableRow(Context context) {
        super(context);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TableRowData getRowData() {
        return rowData;
    }

    /**
     * Empty hook that subclasses may override; this class never calls it.
     */
    protected void performSetup() {
    }

    /**
     * Only enabled rows that are neither filter nor section rows get a listener. A click passes
     * tableRowView, which need not be this view, to the controller. A disabled row gets no
     * listener here, but any listener set earlier is not removed.
     */
    protected void setRowClickListener(final ListViewController listViewController, TableRowData rowData, final TableRow tableRowView) {
        if (rowData.enabled && !(rowData instanceof FilterTableRowData) && !(rowData instanceof SectionTableRowData)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listViewController.onListRowClicked(tableRowView);
                }
            });
            AccessibilityUtils.defineAsButtonForAccessibility(this);
        }
    }

    /**
     * Each "links" entry carries a "string" text and a "url" array. For each URL in turn, the text
     * is searched in subLabel first and, only if it is absent there, in subLabelLower. Because
     * linkStart moves past each match, repeated copies of one text get successive URLs. For
     * example, "here" twice with urls [a, b] links the first "here" to a and the second to b. A
     * JSON error stops all remaining entries and is only logged.
     */
    protected void handleLinks(final ListViewController listViewController, final TableRowData rowData) {
        if (rowData.rawData != null && rowData.rawData.has("links")) {
            try {
                JSONArray links = rowData.rawData.getJSONArray("links");
                if (links.length() > 0) {
                    for (int i = 0; i < links.length(); i++) {
                        String linkText = links.getJSONObject(i).getString("string");
                        JSONArray linkURLs = links.getJSONObject(i).getJSONArray("url");
                        // Reset for each entry, so every entry's search starts again at the
                        // beginning of the label.
                        int linkStart = 0;
                        for (int j = 0; j < linkURLs.length(); j++) {
                            // Empty URLs are skipped, but they still use up a slot in the url
                            // array.
                            final String linkURL = linkURLs.optString(j, "");
                            if (!linkURL.isEmpty() && rowData.subLabel.toString().contains(linkText)) {
                                linkStart = workWithLink(linkURL, listViewController, rowData.subLabel, linkText, linkStart);
                            } else if (!linkURL.isEmpty() && rowData.subLabelLower.toString().contains(linkText)) {
                                linkStart = workWithLink(linkURL, listViewController, rowData.subLabelLower, linkText, linkStart);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.TDLogE(this, "Error parsing link V1.");
            }
        }
    }

    /**
     * This format has a single "url" string per entry and an optional "range" such as "{12,5}",
     * whose first number sets where the search for the text begins. When an entry has no range,
     * linkStart carries over from the previous entry's match, because it is declared outside the
     * loop.
     */
    protected void handleLinksV2(final ListViewController listViewController, final TableRowData rowData) {
        if (rowData.rawData != null && rowData.rawData.has("links")) {
            try {
                int linkStart = 0;
                JSONArray links = rowData.rawData.getJSONArray("links");
                if (links.length() > 0) {
                    for (int i = 0; i < links.length(); i++) {
                        String linkURL = links.getJSONObject(i).getString("url");
                        String linkText = links.getJSONObject(i).getString("string");

                        String linkRange = links.getJSONObject(i).optString("range", "");
                        if (!linkRange.isEmpty()) {
                            // Drops the first and last characters. For example, "{12,5}" becomes
                            // "12,5", and the parse below reads 12. A range with no comma, or with
                            // a non-numeric start, leaves linkStart at 0.
                            String substringRange = linkRange.substring(1, linkRange.length() - 1);
                            linkStart = 0;
                            try {
                                linkStart = Integer.parseInt(substringRange.substring(0, substringRange.indexOf(",")));
                            } catch (Exception ignored) {
                            }
                        }

                        if (!linkURL.isEmpty() && rowData.subLabel.toString().contains(linkText)) {
                            linkStart = workWithLink(linkURL, listViewController, rowData.subLabel, linkText, linkStart);
                        } else if (!linkURL.isEmpty() && rowData.subLabelLower.toString().contains(linkText)) {
                            linkStart = workWithLink(linkURL, listViewController, rowData.subLabelLower, linkText, linkStart);
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.TDLogE(this, "Error parsing link V2.");
            }
        }
    }

    /**
     * Finds linkText at or after linkStart and returns the index just past the match. For example,
     * "Tap here" searched for "here" from 0 gives startIdx 4 and returns 8. If the text is not
     * found, startIdx is -1, no span is set, and the returned value is linkText.length() - 1.
     */
    private int workWithLink(final String linkURL, final ListViewController listViewController, Spannable subLabel, String linkText, int linkStart) {
        int startIdx = subLabel.toString().indexOf(linkText, linkStart);
        linkStart = startIdx + linkText.length();
        if (!linkURL.isEmpty() && startIdx >= 0) {
            subLabel.setSpan(new BoldClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // URLs with the in-app action prefix go straight to the controller. Any other
                    // URL first shows a confirmation alert, and only the alert's Okay button
                    // launches an ACTION_VIEW intent.
                    if (linkURL.startsWith("http://gardafen/action/")) {
                        listViewController.openUrl(linkURL);
                    } else {
                        ArrayList<Field> fields = new ArrayList<>();
                        String alertColor = listViewController.screenData.barColor;
                        Field okButtonField = new Field();
                        okButtonField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
                        okButtonField.color = alertColor;
                        // Button color falls back when the bar color is empty or white: lightBlue
                        // on a white or clear background, otherwise the background color. For
                        // example, barColor "white" with backgroundColor "navy" gives "navy".
                        if (alertColor.isEmpty() || alertColor.equalsIgnoreCase("white")) {
                            if (listViewController.screenData.backgroundColor.equalsIgnoreCase("white") || listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                                okButtonField.color = "lightBlue";
                            } else {
                                okButtonField.color = listViewController.screenData.backgroundColor;
                            }
                        }
                        okButtonField.clickActionListener = new ClickActionListener() {
                            @Override
                            public void onFieldClicked(Field field) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL));
                                listViewController.activity.startActivity(browserIntent);
                            }
                        };

                        fields.add(okButtonField);

                        listViewController.activity.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Browser"), null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to an external webpage"), listViewController.activity.getString(android.R.string.cancel), fields, false, null);
                    }
                }
            }, startIdx, startIdx + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The link text color follows the same fallback as the alert button, except that white
            // or clear screens get "purple" instead of "lightBlue".
            String textColorString = listViewController.screenData.barColor;
            if (textColorString.isEmpty() || textColorString.equalsIgnoreCase("white")) {
                if (listViewController.screenData.backgroundColor.equalsIgnoreCase("white") || listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                    textColorString = "purple";
                } else {
                    textColorString = listViewController.screenData.backgroundColor;
                }
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link outside both
            // the click span and the color span.
            subLabel.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(listViewController.activity, textColorString)), startIdx, startIdx + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return linkStart;
    }

    /**
     * The brand color only tints the chevron. showCarrot false hides it with INVISIBLE, which
     * keeps its space in the layout. Nothing here makes the chevron visible again.
     */
    protected void handleCarrot(TableRowData rowData) {
        ImageView carrot = (ImageView) findViewById(R.id.common_row_carrot);
        if (carrot != null) {
            if (rowData.brandColor != null && !rowData.brandColor.isEmpty()) {
                carrot.setColorFilter(ColorUtils.colorForColorString(getContext(), rowData.brandColor));
            }
            if (!rowData.showCarrot) {
                carrot.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * A "cell_data.selectable" value overrides both showCarrot and enabled, while an absent key
     * leaves both as they were. Since setRowClickListener and handleCarrot read these flags once,
     * this must run before them to have any effect.
     */
    public void setSelectableStatus(TableRowData rowData) {
        if (rowData.rawData == null) return;
        JSONObject cellData = rowData.rawData.optJSONObject("cell_data");
        if (cellData != null && cellData.has("selectable")) {
            rowData.showCarrot = cellData.optBoolean("selectable");
            rowData.enabled = rowData.showCarrot;
        }
    }

    protected void handleThumbnailGlide(final ListViewController listViewController, TableRowData rowData) {
        // Both IDs must differ from -1 and the thumbnail box must exist; otherwise the method does
        // nothing.
        if (rowData.memberID != -1 && rowData.attachmentID != -1 && findViewById(R.id.common_row_thumbnail_box) != null) {
            findViewById(R.id.common_row_thumbnail_box).setVisibility(VISIBLE);

            // The API-built image URL is replaced by iconPath whenever iconPath is non-empty.
            String url = GardafenAPI.tasBaseUrl + "//get_image/large?member_id=" + rowData.memberID + "&member_attachment_id=" + rowData.attachmentID;
            if (rowData.iconPath != null && !rowData.iconPath.isEmpty()) {
                url = rowData.iconPath;
            }
            Context context = getContext();
            // The image is loaded only when the context is MainActivity. The row spinner is hidden
            // on both success and failure, so a failed load does not leave it spinning.
            if (context instanceof MainActivity)
                ((MainActivity) context).loadImage(url, (ImageView) findViewById(R.id.common_row_thumbnail), new OnCompleteListener() {
                    @Override
                    public void onImageLoaded(Bitmap loadedImage) {
                        stopRowSpinner();
                    }

                    @Override
                    public void onFailure() {
                        stopRowSpinner();
                    }
                }, false);
        }
    }

    private void stopRowSpinner() {
        ProgressSpinner rowSpinner = findViewById(R.id.common_row_thumbnail_spinner);
        if (rowSpinner != null)
            rowSpinner.setVisibility(GONE);
    }

    /**
     * Only acts when disableEllipsize is set. Plain text is capped at 12 lines, while HTML bodies
     * are left to handleLowerSublabel, which allows 99.
     */
    protected void handleEllipsize(TableRowData rowData) {
        if (rowData.disableEllipsize) {
            lowerSubLabelTV = (TextView) findViewById(R.id.common_row_sub_label_two);
            if (lowerSubLabelTV != null) {
                lowerSubLabelTV.setEllipsize(null);
                if (!rowData.useHTMLBody) {
                    lowerSubLabelTV.setMaxLines(12);
                }
            }
        }
    }

    protected void handleBackgroundColor(ListViewController listViewController, TableRowData rowData, int index) {
        // On API 26 and up, the system default focus highlight is turned off, so focus shows only
        // through the row's background drawable.
        if (Build.VERSION.SDK_INT >= 26) {
            setDefaultFocusHighlightEnabled(false);
        }

        // Treated as set by the API only when raw data has both "background_color" and
        // "updated_at" and the subject is not the consult summary; rawData must be non-null here.
        // Every other row gets the standard focusable background resource.
        boolean didSetByApi = (rowData.rawData.has("background_color") && rowData.rawData.has("updated_at") && !rowData.rawData.optString("subject", "").equals("Your consult summary:"));
        if (!didSetByApi) {
            rowView.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
        } else {
            String rowBg = rowData.rawData.optString("background_color", "white");
            // "gray", or the first row on a screen whose name contains "detail", becomes
            // messageCellGray, but only index 0 keeps it. For example, "gray" at index 2 becomes
            // "white", and "white" at index 0 on "MessageDetail" becomes messageCellGray.
            if (rowBg.equals("gray") || (index == 0 && listViewController.screenData.name.toLowerCase().contains("detail"))) {
                rowBg = "messageCellGray";
                if (index != 0) {
                    rowBg = "white";
                }
            }
            int rowBgColor = ColorUtils.colorForColorString(listViewController.activity, rowBg);
            Drawable bgDrawable = getBgDrawable(rowBgColor);
            rowView.setBackground(bgDrawable);
        }

        // Runs last, so a message header extra cell ends up gray whatever the earlier branch
        // chose.
        handleBackgroundColorSpecialCases(listViewController, rowData);
    }

    protected void handleBackgroundColorSpecialCases(ListViewController listViewController, TableRowData rowData) {
        if (rowData.useMessageHeaderExtraCell) {
            int rowBgColor = ColorUtils.colorForColorString(listViewController.activity, "messageCellGray");
            Drawable bgDrawable = getBgDrawable(rowBgColor);
            rowView.setBackground(bgDrawable);
        }
    }

    /**
     * index is the container's last child position. For example, with 5 children the row is
     * inserted at 4, ahead of the current last child, and the divider goes at 5, between the row
     * and that child. invertColors is true only for the message center controller.
     */
    protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData rowData, int tableRowIndex, LinearLayout parentLayout) {
        int index = listViewController.screenItemsContainer.getChildCount() - 1;
        boolean invertColors = listViewController instanceof MessageCenterListViewController;
        handleViewFinalizingTasks(listViewController, rowData, tableRowIndex, parentLayout, index, invertColors);
    }


    protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData rowData, int tableRowIndex, LinearLayout parentLayout, int index, boolean invertColors) {
        // Rows hidden from printing get "noprint" plus their index. Under automated testing they
        // get "_ListRow_3|Name" style labels. With TalkBack on, neither is set, which leaves
        // sendAccessibilityEvent to fill the description on focus.
        if (rowData != null && rowData.hideFromPrinting && !ApiInstance.isTalkbackEnabled()) {
            setContentDescription("noprint" + tableRowIndex);
        }
        else if (ApiInstance.isAutomatedTesting && !ApiInstance.isTalkbackEnabled()) {
            StringBuilder accessibilityLabel = new StringBuilder("_ListRow_" + tableRowIndex);
            if (rowData != null) {
                if (rowData.nameLabel != null && !rowData.nameLabel.isEmpty()) {
                    accessibilityLabel.append("|").append(rowData.nameLabel);
                }
            }
            setContentDescription(accessibilityLabel.toString());
        }

        // A null rowData still adds the row, but no divider.
        if (rowData == null || !rowData.doNotAddView) {
            // A parent layout appends the row at its end, so index is used only for the
            // controller's own container.
            if (parentLayout != null) {
                parentLayout.addView(this);
            } else {
                listViewController.screenItemsContainer.addView(this, index);
            }
        }

        if (rowData != null && !rowData.doNotAddView) {
            // The divider goes at index + 1, right after the row just inserted. A null rowData
            // adds the row but never a divider.
            handleBottomDivider(listViewController, rowData, parentLayout, index + 1, invertColors);
        }
    }

    protected void handleBottomDivider(ListViewController listViewController, TableRowData rowData, LinearLayout parentLayout) {
        // No row is added by this overload, so the divider is inserted ahead of the container's
        // current last child.
        int index = listViewController.screenItemsContainer.getChildCount() - 1;
        boolean invertColors = listViewController instanceof MessageCenterListViewController;
        handleBottomDivider(listViewController, rowData, parentLayout, index, invertColors);
    }

    protected void handleBottomDivider(ListViewController listViewController, TableRowData rowData, LinearLayout parentLayout, int index, boolean invertColors) {
        // A null rowData or hideBottomDivider means no separator is created at all.
        if (rowData == null || rowData.hideBottomDivider) {
            return;
        }

        boolean isForAccountScreen = false;
        View separatorView = listViewController.getSeparatorView(isForAccountScreen, invertColors);

        // in the message center, the divider is indented from the left
        if (listViewController.screenData.name.equalsIgnoreCase("MessageCenter")) {
            // The cast needs the separator to already carry LinearLayout.LayoutParams. The left
            // inset reuses the spinner-size dimension, rounded to whole pixels.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) separatorView.getLayoutParams();
            layoutParams.rightMargin = 0;
            int marginPixels = Math.round(listViewController.activity.getResources().getDimension(R.dimen.gardafen_general_spinner_size));
            layoutParams.leftMargin = marginPixels;
            separatorView.setLayoutParams(layoutParams);
        }

        if (parentLayout != null) {
            parentLayout.addView(separatorView);
        } else {
            listViewController.screenItemsContainer.addView(separatorView, index);
        }
    }

    protected void handleSenderNameLabel(TableRowData rowData) {
        senderNameLabel = (TextView) findViewById(R.id.common_row_name_sender_label);
        if (senderNameLabel != null) {
            senderNameLabel.setText(rowData.messageSenderLabel);
        }
    }

    /**
     * Only ever shows the logo, and only when the view exists; it never hides it.
     */
    protected void handleBranding(TableRowData rowData) {
        View logoView = findViewById(R.id.cvs_logo);
        if (rowData.isBranded && logoView != null) {
            logoView.setVisibility(VISIBLE);
        }
    }

    /**
     * 24/7 takes precedence over mail order, and with neither flag the label is left untouched.
     * The color defaults to green unless a brand color is given. The parent's tag is set to the
     * label text. The name label becomes wrap_content and loses its LEFT_OF rule, so that view
     * must exist whenever a label is shown. The TagLabel is returned even when nothing was shown,
     * and may be null.
     */
    public static TagLabel handle24hr(View parentView, boolean is247, String is247brandColor, boolean isMailOrder) {
        TagLabel taglabel = parentView.findViewById(R.id.gardafen_common_row_taglabel);
        String labelText = null;
        if (is247) {
            labelText = "24/7";
        } else if (isMailOrder) {
            labelText = ApiInstance.activityHelper.getLocalizedString("Mail Order");
        }
        if (taglabel != null && labelText != null) {
            String defaultColor = "green";
            if (is247brandColor != null && !is247brandColor.isEmpty()) {
                defaultColor = is247brandColor;
            }

            int color = ColorUtils.colorForColorString(parentView.getContext(), defaultColor);
            taglabel.setColor(color);

            taglabel.setText(labelText);
            parentView.setTag(labelText);
            taglabel.setVisibility(View.VISIBLE);
            TDTextView text = parentView.findViewById(R.id.common_row_name_label);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int verb = RelativeLayout.LEFT_OF;
            lp.removeRule(verb);
        }
        return taglabel;
    }

    /**
     * storedImageID is used as a drawable resource id. The second thumbnail is considered only
     * when the first one was shown.
     */
    protected void handleThumbnails(ListViewController listViewController, TableRowData rowData) {
        if (rowData.storedImageID != -1 && findViewById(R.id.common_row_thumbnail_box) != null) {
            findViewById(R.id.common_row_thumbnail_box).setVisibility(VISIBLE);
            ImageView imageView = (ImageView) findViewById(R.id.common_row_thumbnail);
            imageView.setImageDrawable(listViewController.activity.getResources().getDrawable(rowData.storedImageID));
            if (rowData.storedImageID2 != -1 && findViewById(R.id.common_row_thumbnail_box_2) != null) {
                findViewById(R.id.common_row_thumbnail_box_2).setVisibility(VISIBLE);
                ImageView imageView2 = (ImageView) findViewById(R.id.common_row_thumbnail2);
                imageView2.setImageDrawable(listViewController.activity.getResources().getDrawable(rowData.storedImageID2));
            }
        }
    }

    /**
     * Reuses the thumbnail image view for the unread dot and switches the name label, and the
     * sender label if present, to bold fonts.
     */
    protected void addUnreadMarker(ListViewController listViewController) {
        ImageView unreadMarker = (ImageView) findViewById(R.id.common_row_thumbnail);
        if (unreadMarker == null) {
            return;
        }
        unreadMarker.setImageDrawable(listViewController.activity.getResources().getDrawable(R.drawable.icn_newmsg_dot_dashboard));
        unreadMarker.setVisibility(VISIBLE);
        TDTextView text = (TDTextView) findViewById(R.id.common_row_name_label);
        TDFont.setFont(text, TDFonts.messageThreadNameFont().inBold());

        TDTextView text2 = (TDTextView) findViewById(R.id.common_row_name_sender_label);
        if (text2 != null) {

            TDFont.setFont(text2, TDFonts.messageThreadSubLabelFont().inBold());

        }
    }

    protected void handleLowerSublabel(TableRowData rowData, ListViewController listViewController) {
        // A null or empty lower label leaves the view untouched and hidden as laid out.
        if (rowData.subLabelLower == null || rowData.subLabelLower.toString().isEmpty()) {
            return;
        }

        lowerSubLabelTV = (TextView) findViewById(R.id.common_row_sub_label_two);
        if (lowerSubLabelTV != null) {
            lowerSubLabelTV.setVisibility(VISIBLE);
            if (rowData.useHTMLBody) {
                String bodyHTML = rowData.subLabelLower.toString().trim();
                // strip trailing line breaks from the HTML body
                boolean cleaned;
                // Repeats until a pass strips nothing. For example, "Hi<br><br />  " trims to
                // "Hi<br><br />", then becomes "Hi<br>", then "Hi", and the next pass changes
                // nothing and ends the loop.
                do {
                    cleaned = false;
                    if (bodyHTML.lastIndexOf(">") == bodyHTML.length() - 1) {
                        if (bodyHTML.endsWith("<br>")) {
                            bodyHTML = bodyHTML.substring(0, bodyHTML.length() - 4);
                            cleaned = true;
                        }
                        if (bodyHTML.endsWith("<br/>")) {
                            bodyHTML = bodyHTML.substring(0, bodyHTML.length() - 5);
                            cleaned = true;
                        }
                        if (bodyHTML.endsWith("<br />")) {
                            bodyHTML = bodyHTML.substring(0, bodyHTML.length() - 6);
                            cleaned = true;
                        }
                    }
                    bodyHTML = bodyHTML.trim();
                } while (cleaned);

                // Runs of eight spaces become em-space entities, since HTML parsing would
                // otherwise collapse them into a single space.
                bodyHTML = bodyHTML.replaceAll("        ", "&emsp;").trim();
                lowerSubLabelTV.setMaxLines(99);
                breakoutSpans(getHTMLSpan(bodyHTML, listViewController), listViewController);
            } else {
                lowerSubLabelTV.setText(rowData.subLabelLower);
            }
            // This checks subLabelLower itself for spans added by handleLinks, not the HTML spans.
            // If any are found, LinkMovementMethod lets taps reach them, and the cast requires the
            // view to be a TDTextView.
            if (rowData.subLabelLower.getSpans(0, rowData.subLabelLower.toString().length() - 1, BoldClickableSpan.class).length > 0) {
                lowerSubLabelTV.setMovementMethod(LinkMovementMethod.getInstance());
                ((TDTextView) lowerSubLabelTV).setLinkProperties(listViewController, rowData);
            }
        }
    }

    // Converts anchors to link spans and remembers each link's text and URL in linkMap.
    private Spanned getHTMLSpan(String html, final ListViewController listViewController) {
        if (html == null || html.isEmpty()) {
            return new SpannableStringBuilder();
        }
        // For example, "<a href='URL'>Go</a>" becomes "{td link}'URL'>Go{link}", which parses as
        // plain text.
        html = html.replaceAll("<a href=", LINK_START_TAG).replaceAll("</a>", LINK_END_TAG);

        if (html.contains(LINK_START_TAG)) {
            Spanned spanned = Html.fromHtml(html);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
            while (spannableStringBuilder.toString().contains(LINK_START_TAG)) {
                // The last remaining link is handled first, so deleting its tags cannot shift the
                // positions of links earlier in the text.
                int start = spannableStringBuilder.toString().lastIndexOf(LINK_START_TAG);
                int end = spannableStringBuilder.toString().indexOf("'>", start);
                // If no single-quoted "'>" follows, indexOf returns -1, and the search falls back
                // to a double-quoted ">.
                if (end <= 1) {
                    end = spannableStringBuilder.toString().indexOf("\">", start);
                }
                int end2 = spannableStringBuilder.toString().lastIndexOf(LINK_END_TAG);
                // For "{td link}'URL'>Go{link}": start 0, end 13, end2 17, linkString "URL", and
                // the map key "{td link}'URL'>Go". Deleting 17 to 23 and then 0 to 15 leaves "Go"
                // with both spans still covering it.
                String linkString = spannableStringBuilder.toString().substring(start + LINK_START_TAG.length() + 1, spannableStringBuilder.toString().indexOf(">", start) - 1);
                String linkText = spannableStringBuilder.subSequence(start, end2).toString();
                linkMap.put(linkText, linkString);

                // The span's onClick does nothing. The span only marks the link range for
                // breakoutSpans, whose separate text views handle taps.
                spannableStringBuilder.setSpan(new BoldClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                    }
                }, start, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                int textColor = ColorUtils.colorForColorString(MainActivity.mainActivity, "purple");
                spannableStringBuilder.setSpan(new ForegroundColorSpan(textColor), start, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableStringBuilder.replace(end2, end2 + LINK_END_TAG.length(), "");
                spannableStringBuilder.replace(start, end + 2, "");

            }


            return spannableStringBuilder;
        }
        // HTML without anchors is parsed as is, with no spans or map entries added.
        return Html.fromHtml(html);
    }

    // Splits the text at link boundaries into stacked text views; odd chunks are links.
    private void breakoutSpans(Spanned text, final ListViewController listViewController) {
        ArrayList<CharSequence> spanList = new ArrayList<>();
        int chunkEnd = 0;

        // A text that begins with a link gets an empty first chunk, so links stay on odd chunks.
        if (text.getSpans(0, 0, BoldClickableSpan.class).length > 0) {
            spanList.add("");
        }

        while (true) {
            int chunkStart = chunkEnd;
            // nextSpanTransition stops at each start or end of a link span, so chunks alternate
            // between plain text and links. For example, "Read Go now" with "Go" linked gives
            // "Read ", "Go", " now", with the link at odd index 1. Empty text yields one empty
            // chunk.
            chunkEnd = text.nextSpanTransition(chunkEnd, text.length(), BoldClickableSpan.class);
            CharSequence chunk = text.subSequence(chunkStart, chunkEnd);
            spanList.add(chunk);
            if (chunkEnd >= text.length()) {
                break;
            }
        }

        int previousId = 0;
        // The new views go into the label's parent with RelativeLayout.BELOW rules, which take
        // effect only if that parent is a RelativeLayout.
        ViewGroup parent = (ViewGroup) lowerSubLabelTV.getParent();
        for (int i = 0; i < spanList.size(); i++) {
            final TextView textView;
            // Chunk 0 reuses the existing label and its styling; each later chunk is stacked below
            // the previous view through previousId.
            if (i == 0) {
                textView = lowerSubLabelTV;
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                textView = new TDTextView(lowerSubLabelTV.getContext(), null);
                textView.setId(View.generateViewId());
                textView.setTextColor(Color.BLACK);
                textView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
                lp.addRule(RelativeLayout.BELOW, previousId);
                textView.setLayoutParams(lp);
                parent.addView(textView);

                boolean isURL = false;

                // Odd chunks are links and are tagged "collapsible_link"; even chunks are tagged
                // "collapsible".
                if (i % 2 == 1) {
                    textView.setTag("collapsible_link");
                    // Resolves by substring match against the map keys. If several keys contain
                    // the chunk text, HashMap iteration order decides which URL is used.
                    final String linkURL = getLinkUrl(spanList.get(i).toString());
                    isURL = (linkURL != null) && !linkURL.isEmpty();
                    if (isURL) {
                        // Follows the same action-or-alert rule as workWithLink, but with a
                        // "Continue" button, an "Opening link..." title, and the static
                        // MainActivity for launching.
                        textView.setOnClickListener(view -> {
                            if (linkURL.startsWith("http://gardafen/action/")) {
                                listViewController.openUrl(linkURL);
                            } else {
                                ArrayList<Field> fields = new ArrayList<>();
                                String alertColor = listViewController.screenData.barColor;
                                Field okButtonField = new Field();
                                okButtonField.title = ApiInstance.activityHelper.getLocalizedString("Continue");
                                okButtonField.color = alertColor;
                                if (alertColor.isEmpty() || alertColor.equalsIgnoreCase("white")) {
                                    if (listViewController.screenData.backgroundColor.equalsIgnoreCase("white") || listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
                                        okButtonField.color = "lightBlue";
                                    } else {
                                        okButtonField.color = listViewController.screenData.backgroundColor;
                                    }
                                }
                                okButtonField.clickActionListener = new ClickActionListener() {
                                    @Override
                                    public void onFieldClicked(Field field) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL));
                                        MainActivity.mainActivity.startActivity(browserIntent);
                                    }
                                };

                                fields.add(okButtonField);

                                MainActivity.mainActivity.showAlertView(ApiInstance.activityHelper.getLocalizedString("Opening link..."), null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to an external webpage"), listViewController.activity.getString(android.R.string.cancel), fields, false, null);
                            }
                        });
                    }

                    // Only message detail generic cells get custom delegates, and only on link
                    // chunks: URL links get the generic text delegate, and non-URL ones get the
                    // message content delegate.
                    boolean isMessageHeaderExtraCell = (this instanceof MessageDetailGenericCellView);
                    if (isMessageHeaderExtraCell) {
                        ViewCompat.setAccessibilityDelegate(textView, isURL ? new TDTextAccessibilityDelegate(textView, () -> true) : new MessageTextContentAccessibilityDelegate(lowerSubLabelTV, (MessageDetailGenericCellView) TableRow.this));
                    }

                } else {
                    textView.setTag("collapsible");
                }
            }

            textView.setText(spanList.get(i));
            previousId = textView.getId();
        }
    }

    /**
     * Returns the URL of the first key that contains the given text, or null when none does.
     */
    private String getLinkUrl(String linkTitleText) {
        for (String linkText : linkMap.keySet()) {
            if (linkText.contains(linkTitleText)) {
                return linkMap.get(linkText);
            }
        }
        return null;
    }

    protected void handleMessageThreadBadge(TableRowData rowData) {
        messageThreadNumTextView = (TDTextView) findViewById(R.id.message_inbox_row_num_threads);
        // Provider rows and the "YOU HAVE NO MESSAGES" placeholder are skipped. Otherwise the
        // badge shows the thread count when it is above zero and is hidden when the message is
        // missing or the count is zero.
        if (messageThreadNumTextView != null && !(rowData instanceof ProviderTableRowData) && !rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
            if (rowData.tdMessage != null && rowData.tdMessage.numThreads > 0) {
                messageThreadNumTextView.setVisibility(VISIBLE);
                messageThreadNumTextView.setText(String.format("%d", rowData.tdMessage.numThreads));
            } else {
                messageThreadNumTextView.setVisibility(GONE);
            }
        }
    }

    /**
     * An empty name is replaced with the display brand plus a localized "Auto Response". Header
     * extra options cells are centered vertically instead of pinned to the top. Providers not
     * accepting new patients get a distinct text color.
     */
    protected TextView handleNameLabel(TableRowData rowData) {
        nameLabel = (TextView) findViewById(R.id.common_row_name_label);
        if (nameLabel != null) {
            nameLabel.setText(rowData.nameLabel);
            if (nameLabel.getText().toString().isEmpty()) {
                nameLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + " " + ApiInstance.activityHelper.getLocalizedString("Auto Response"));
            }
            if (this instanceof MessageHeaderExtraOptionsCellView) {
                ((RelativeLayout.LayoutParams) nameLabel.getLayoutParams()).
                        removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) nameLabel.getLayoutParams()).
                        addRule(RelativeLayout.CENTER_VERTICAL);
            }

            if (rowData instanceof ProviderTableRowData && ((ProviderTableRowData) rowData).bhNotAcceptingNewPatients) {
                nameLabel.setTextColor(MainActivity.mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
            }
        }
        return nameLabel;
    }

    protected void handleMessageSenderThumbnail(ListViewController listViewController, TableRowData rowData) {
        WebImageView messageSenderImage = (WebImageView) findViewById(R.id.message_sender_image);
        if (messageSenderImage != null) {
            // Whenever the view exists, it gets a gray border and is made visible before the
            // thumbnail value picks what it shows.
            messageSenderImage.setBorder("gray");

            messageSenderImage.setVisibility(VISIBLE);
            // "/"-paths load as images, "Gardafen" shows the static logo, any other non-empty value
            // shows as text, and empty or null shows the logo.
            if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty() && rowData.thumbnail.startsWith("/")) {
                messageSenderImage.loadImageWithUrl(rowData.thumbnail, false);
            } else if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty() && rowData.thumbnail.equals("Gardafen")) {
                messageSenderImage.loadStaticImage(R.drawable.plain_gardafen_logo);
                messageSenderImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty()) {
                messageSenderImage.setText(rowData.thumbnail, listViewController.barColor);
            } else {
                messageSenderImage.loadStaticImage(R.drawable.plain_gardafen_logo);
                messageSenderImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    }

    /**
     * Header extra options cells hide the sub label, and a null subLabel leaves it untouched.
     * Provider rows and the no-messages placeholder keep the layout's text but still get link taps
     * when spans exist.
     */
    protected void handleSublabel(TableRowData rowData) {
        subLabelTextView = (TextView) findViewById(R.id.common_row_sub_label);

        if (subLabelTextView != null) {
            if (this instanceof MessageHeaderExtraOptionsCellView) {
                subLabelTextView.setVisibility(GONE);
            } else if (rowData.subLabel == null) {
                return;
            } else {
                if (!(rowData instanceof ProviderTableRowData) && !rowData.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                    subLabelTextView.setText(rowData.subLabel);
                }
                if (rowData.subLabel.getSpans(0, rowData.subLabel.toString().length() - 1, BoldClickableSpan.class).length > 0) {
                    subLabelTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    protected void handleRightLabel(TableRowData rowData) {
        rightLabel = (TextView) findViewById(R.id.common_row_right_label);

        if (rightLabel != null) {
            // A null or empty value hides the label with GONE, so it takes up no space.
            if (rowData.rightLabel == null || rowData.rightLabel.isEmpty()) {
                rightLabel.setVisibility(View.GONE);
            } else {
                rightLabel.setText(rowData.rightLabel);
                rightLabel.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only flips the flag. Interaction is turned off and back on within the same call, so it
     * always ends enabled, whatever it was before; collapseRow does the same.
     */
    public void expandRow() {
        ApiInstance.userInteractionEnabled = false;
        collapsed = false;
        ApiInstance.userInteractionEnabled = true;
    }

    public void collapseRow() {
        ApiInstance.userInteractionEnabled = false;
        collapsed = true;
        ApiInstance.userInteractionEnabled = true;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Reapplies fonts to the labels cached by earlier handle* calls. The name label is bold thread
     * style when a visible thumbnail is present, and list title style otherwise.
     */
    public void onConfigurationChanged() {
        if (rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.listCellSubtitleFont());
        }

        ImageView thumbnail = (ImageView) findViewById(R.id.common_row_thumbnail);
        boolean hasThumbnail = thumbnail != null && thumbnail.getVisibility() == VISIBLE;

        if (nameLabel != null) {
            if (hasThumbnail) {
                TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont().inBold());
            } else {
                TDFont.setFont(nameLabel, TDFonts.listCellTitleFont());
            }
        }

        if (subLabelTextView != null) {
            TDFont.setFont(subLabelTextView, TDFonts.fieldBodyFont());
        }

        if (tagLabel != null) {
            tagLabel.onConfigurationChanged();
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // On accessibility focus with TalkBack on, outside automated testing, and with no
        // description yet, the row's accessibility label is copied in. The event is always passed
        // on afterwards.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting && (getContentDescription() == null || getContentDescription().toString().isEmpty())) {
            if (rowData != null) {
                if (rowData.getAccessibilityLabel() != null && !rowData.getAccessibilityLabel().isEmpty()) {
                    setContentDescription(rowData.accessibilityLabel);
                }
            }
        }
        super.sendAccessibilityEvent(eventType);
    }

    @NonNull
    protected Drawable getBgDrawable(@ColorInt int rowBgColor) {
        // StateListDrawable picks the first matching state in the order added. The focused color
        // must therefore come before the empty catch-all state, or the catch-all would match every
        // time.
        StateListDrawable stateListDrawable = new StateListDrawable();
        ColorDrawable focusedDrawable = new ColorDrawable(getHighlightColor(rowBgColor));
        ColorDrawable defaultDrawable = new ColorDrawable(rowBgColor);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        stateListDrawable.addState(new int[0], defaultDrawable);
        return stateListDrawable;
    }

    @ColorInt
    protected int getHighlightColor(@ColorInt final int rowBgColor) {
        return ColorUtils.getHighlightColor(rowBgColor);
    }
}
