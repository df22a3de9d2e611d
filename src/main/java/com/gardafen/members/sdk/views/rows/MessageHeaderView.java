/*
 * Builds a message detail header row: a title line whose first word run is set in the header font
 * and whose subtitle is grey, followed by a label pair for each detail. Child 0 is the inflated
 * title row, and each detail adds a top label, a bottom label and, for half-line details, a
 * separator, so onMeasure can walk children two or three at a time. onMeasure stores absolute
 * rectangles in each child's layout tag, stacking pairs vertically or placing a half-line pair to
 * the right of the previous one when it fits. onLayout then applies those stored rectangles, so
 * measuring must happen before layout.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.MessageDetail;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 *
 * Message header to show consult name and details.
 * The Layout is designed programmatically,
 * with dynamic details laid out as full line or half line per row
 */

public final class MessageHeaderView extends TableRow {
    // local
    private final int MARGIN_GENERAL = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    /**
     * Half of the general margin, rounded; a 15 px margin gives 7.5, rounded to 8. It is used as
     * the top margin of every detail title label.
     */
    private final int MARGIN_TOP = Math.round(MARGIN_GENERAL / 2.0f);
    /**
     * Width in pixels of each vertical separator drawn between side-by-side half-line blocks.
     */
    private final int SEPARATOR_WIDTH = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
    // members
    public TDTextView consultNameTV;
    private Field field;
    private MainActivity mainActivity;
    private ListViewController listViewController;

    /**
     * constructor
     *
     * @param mainActivity
     * @param field
     * @param listViewController
     */
    public MessageHeaderView(MainActivity mainActivity, Field field, ListViewController listViewController){
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.field = field;
        // Links the field back to this row before any child views are built.
        this.field.view = this;
        this.listViewController = listViewController;
        // initView must run first: it sets rowView and adds it as child 0, which performSetup and
        // onMeasure both depend on.
        initView();
        performSetup();
    }
    /**
     * Initialize the view
     */
    private void initView(){
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated row is cast to TableRow, so the layout's root must be one.
        TableRow mainView = (TableRow) inflater.inflate(R.layout.gardafen_row_list_view_message_detail_header, null);
        // Drops only the bottom padding, keeping the inflated left, top and right padding.
        mainView.setPadding(mainView.getPaddingLeft(), mainView.getPaddingTop(), mainView.getPaddingRight(), 0);
        // The same grey is applied to the inner row and to this view so the whole header shows one
        // background.
        int messageBackgroundColor = ColorUtils.colorForColorString(this.mainActivity, "messageCellGray");
        mainView.setBackgroundColor(messageBackgroundColor);
        setBackgroundColor(messageBackgroundColor);
        this.rowView = mainView;
        setLayoutParamsTag(mainView);
        // Added first, so it is always child 0; the detail loop in onMeasure starts at index 1 for
        // this reason.
        this.addView(mainView);
    }
    /**
     * Handle the rendering of View elements, in this case the header with consult name
     */
    @Override
    protected void performSetup() {
        // consult name
        consultNameTV = (TDTextView)this.rowView.findViewById(R.id.message_detail_header_subject);

        // Anything other than a JSONObject under "field_data" leaves the title empty and adds no
        // detail views.
        Object jsonField = this.field.data.get("field_data");
        if((jsonField != null) && (jsonField instanceof JSONObject)){
            FieldData fieldData = new FieldData((JSONObject)jsonField, this.field);
            SpannableStringBuilder mutableAttributedString = new SpannableStringBuilder();
            mutableAttributedString.append(fieldData.headerTitle);
            mutableAttributedString.append(" ");
            mutableAttributedString.append(fieldData.headerSubtitle);
            // subtitle starts after the title and the separating space
            int subtitleStart = fieldData.headerTitle.length() + 1;
            CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(TDFonts.messageHeaderTitleFont().getTypeface());
            // The typeface span covers the title and the following space; a five-character title
            // gets the span over 0..6.
            mutableAttributedString.setSpan(customTypefaceSpan, 0, subtitleStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The grey color span is skipped for an empty subtitle, since it would have no
            // characters to cover.
            if(!fieldData.headerSubtitle.isEmpty()){
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.message_dark_gray_text));
                mutableAttributedString.setSpan(foregroundColorSpan, subtitleStart, mutableAttributedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            consultNameTV.setText(mutableAttributedString);
            // Detail views are appended after the title row, giving the children order onMeasure
            // expects.
            this.setupDetailViews(fieldData);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The full width offered by the parent is the limit a side-by-side block must fit within.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = rowView.getMeasuredHeight();
        // The title row is pinned at the top-left; every detail is placed below its measured
        // height.
        setLayoutParams(rowView, 0, 0, rowView.getMeasuredWidth(), measuredHeight);
        View firstFullLineView = null;
        View secondFullLineView = null;

        // Index 0 is the title row, so detail pairs start at index 1.
        int startIndex = 1;
        // Steps two children per pair; when a separator follows the pair, the loop adds one more
        // so the next iteration lands on the next top label.
        for(int i = startIndex; i < getChildCount(); i += 2){

            firstFullLineView = getChildAt(i);
            secondFullLineView = getChildAt(i + 1);
            RelativeLayout.LayoutParams firstFullLineViewParams = (RelativeLayout.LayoutParams) firstFullLineView.getLayoutParams();
            RelativeLayout.LayoutParams secondFullLineViewParams = (RelativeLayout.LayoutParams) secondFullLineView.getLayoutParams();

            Object tag = firstFullLineView.getTag(R.id.gardafen_message_center_detail_is_full_line);
            // True only for half-line details, read from the isFullLine tag set in addTopLabel; a
            // full-line detail, or a label without the tag, never gets a separator.
            boolean hasSeparator = tag != null && !((Boolean) tag) && getChildCount() - 3 >= 0;
            // A pair can sit beside the previous one only when it is not the first pair and the
            // child just before it is a separator, meaning the previous detail was also half-line.
            boolean displaySide = hasSeparator && i != startIndex
                    && getChildAt(i - 1).getTag(R.id.gardafen_separator_no_print) != null;

            if(displaySide){
                int maxWidth = firstFullLineView.getMeasuredWidth() > secondFullLineView.getMeasuredWidth() ? firstFullLineView.getMeasuredWidth() : secondFullLineView.getMeasuredWidth();
                // Falls back to a full line when the block would overflow: with the previous
                // block's right edge at 400, a widest label of 300 and a 32 px margin, 400 + 300 +
                // 64 = 764 fits in 1080, but a 700-wide label gives 1164 and does not.
                if(getBlockRight(i) + maxWidth + MARGIN_GENERAL*2 > measuredWidth) {
                    displaySide = false;
                }
            }

            if(displaySide){
                // Aligns the new block with the previous top label (three children back, past the
                // separator and the bottom label) so both blocks share one row.
                int FirstHalfBlockTop = getLayoutParamsTop(getChildAt(i-3));
                int FirstHalfBlockBottom = FirstHalfBlockTop + firstFullLineView.getMeasuredHeight();

                int secondHalfBlockTop = FirstHalfBlockBottom + secondFullLineViewParams.topMargin;
                int secondHalfBlockBottom = secondHalfBlockTop + secondFullLineView.getMeasuredHeight();

                // The block starts at the previous block's right edge plus this label's own left
                // margin.
                int rightMove = getBlockRight(i) + firstFullLineViewParams.leftMargin;
                setLayoutParams(firstFullLineView, rightMove, FirstHalfBlockTop, rightMove + firstFullLineView.getMeasuredWidth(), FirstHalfBlockBottom);
                setLayoutParams(secondFullLineView, rightMove, secondHalfBlockTop, rightMove + secondFullLineView.getMeasuredWidth(), secondHalfBlockBottom);
                // show the separator before this half block
                getChildAt(i - 1).setVisibility(View.VISIBLE);
                // Running height is reset from this block's bottom rather than added to, because
                // the block shares vertical space with the one to its left.
                measuredHeight = FirstHalfBlockBottom;
                measuredHeight += secondFullLineView.getMeasuredHeight();
                measuredHeight += secondFullLineViewParams.topMargin;
            } else {
                // (first) full line
                int fullLineTop = measuredHeight + firstFullLineViewParams.topMargin;
                int fullLineBottom = fullLineTop + firstFullLineView.getMeasuredHeight();
                int fullLineLeft = firstFullLineViewParams.leftMargin;
                setLayoutParams(firstFullLineView, fullLineLeft, fullLineTop, fullLineLeft+firstFullLineView.getMeasuredWidth(), fullLineBottom);

                // second is also full line
                measuredHeight += firstFullLineView.getMeasuredHeight() + firstFullLineViewParams.topMargin;
                int secondFullLineTop = measuredHeight + secondFullLineViewParams.topMargin;
                int secondFullLineBottom = secondFullLineTop +  secondFullLineView.getMeasuredHeight();
                int secondlineLeft = secondFullLineViewParams.leftMargin;
                setLayoutParams(secondFullLineView, secondlineLeft, secondFullLineTop, secondlineLeft+secondFullLineView.getMeasuredWidth(), secondFullLineBottom);

                measuredHeight += secondFullLineView.getMeasuredHeight();
                measuredHeight += secondFullLineViewParams.topMargin;
            }

            // handle separator
            if(hasSeparator){
                // The separator just added after this half-line pair is hidden here; it only
                // becomes visible when the next pair is placed beside this one.
                View separatorView = getChildAt(i + 2);
                separatorView.setVisibility(View.INVISIBLE);
                // Index i + 3 makes getBlockRight look at i + 1 and i, so the separator starts at
                // this pair's right edge and spans from the top label's top to the bottom label's
                // bottom.
                int leftMove = getBlockRight(i + 3);
                setLayoutParams(separatorView,
                        leftMove, getLayoutParamsTop(getChildAt(i)), leftMove+SEPARATOR_WIDTH,
                        getLayoutParamsBottom(getChildAt(i + 1)));
                // skip the separator view
                i = i + 1;
            }
        }

        // Set only when at least one detail pair was walked; otherwise the size from
        // super.onMeasure is kept. The height ends at the last bottom label plus one general
        // margin.
        if(secondFullLineView != null) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getLayoutParamsBottom(secondFullLineView) + MARGIN_GENERAL);
        }
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are moved to their stored rectangles only when this view's bounds change.
        if(changed){
            for(int i=0; i < getChildCount(); i++){
                View childView = getChildAt(i);
                applyLayoutParams(childView);
            }
        }
    }
    /**
     * get width In case there is a right part
     * @param index Index of children 'container' view
     * @return Right position of the right block
     */
    private int getBlockRight(int index) {
        // Returns the farther right edge, including right margin, of children index-2 and index-3,
        // which must already have been placed earlier in the same measure pass.
        View firstView = getChildAt(index-2);
        RelativeLayout.LayoutParams firstParams = (RelativeLayout.LayoutParams) firstView.getLayoutParams();
        int firstBlockWidth = getLayoutParamsRight(firstView) + firstParams.rightMargin;

        View secondView = getChildAt(index-3);
        RelativeLayout.LayoutParams secondParams = (RelativeLayout.LayoutParams) secondView.getLayoutParams();
        int secondBlockWidth = getLayoutParamsRight(secondView) + secondParams.rightMargin;

        return secondBlockWidth > firstBlockWidth ? secondBlockWidth : firstBlockWidth;
    }
    /**
     * Construct dynamic TextView elements to manage the detail data
     *
     * @param fieldData
     */
    private void setupDetailViews(FieldData fieldData){
        // With no details the title label loses its bottom padding so the header ends at the title
        // text.
        if(fieldData == null || fieldData.details == null || fieldData.details.size() <= 0)
        {
            // remove bottom padding
            consultNameTV.setPadding(consultNameTV.getPaddingLeft(), consultNameTV.getPaddingTop(), consultNameTV.getPaddingRight(), 0);
            return;
        }

        // Each detail adds a top and a bottom label, plus a separator for half-line details; this
        // child order drives the index arithmetic in onMeasure and getBlockRight.
        for(int i=0; i < fieldData.details.size(); i++) {
            MessageDetail detail = fieldData.details.get(i);
            addTopLabel(detail, i);

            addBottomLabel(detail);

            if(!detail.isFullLine){
                addSeparatorView();
            }
        }
    }
    /**
     * Add a separator between elements
     */
    private void addSeparatorView(){
        final View separatorView = new View(this.mainActivity);
        // Starts hidden; onMeasure decides when it is shown.
        separatorView.setVisibility(View.INVISIBLE);
        separatorView.setBackgroundColor(getResources().getColor(R.color.menu_separator));
        separatorView.setLayoutParams(new RelativeLayout.LayoutParams(SEPARATOR_WIDTH, RelativeLayout.LayoutParams.MATCH_PARENT));
        // This tag is how onMeasure recognises that the preceding pair was half-line.
        separatorView.setTag(R.id.gardafen_separator_no_print, Boolean.TRUE);
        setLayoutParamsTag(separatorView);
        addView(separatorView);
    }
    /**
     * Add the value label of a detail, with its links
     * @param detail
     */
    private void addBottomLabel(MessageDetail detail) {
        Field detailField = new Field();
        detailField.links = detail.links;
        // An empty or null value becomes a single space so the label still has text.
        detailField.title = detail.value != null && !detail.value.isEmpty() ? detail.value : " ";
        detailField.params = new ArrayList<>();

        // add fields to link items
        if(detail.links.size()>0) {
            // Every link is pointed at the new field that owns it.
            for (Link detailFieldLink : detailField.links) {
                detailFieldLink.field = detailField;
            }
        }
        // add padding
        detailField.topMargin = 1;
        // add the formcomponent TextView
        FormTextLabelTextView formTextLabelTextView = new FormTextLabelTextView(this.listViewController.activity, detailField, this.listViewController);

        // Both labels use WRAP_CONTENT so their measured widths decide whether a half-line pair
        // fits beside the previous one.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // add some margin
        layoutParams.leftMargin = layoutParams.rightMargin = MARGIN_GENERAL;
        // add to the view
        formTextLabelTextView.setLayoutParams(layoutParams);
        formTextLabelTextView.setTypeface(TDFonts.regularFont().getTypeface());
        // half line details stay on a single line, full line details may wrap
        if (!detail.isFullLine()) {
            // Half-line values are kept to one line; full-line values can wrap up to 500 lines.
            formTextLabelTextView.setMaxLines(1);
        } else {
            formTextLabelTextView.setMaxLines(500);
        }
        setLayoutParamsTag(formTextLabelTextView);
        addView(formTextLabelTextView);
    }
    /**
     * Add the title label of a detail
     * @param detail
     * @param index
     */
    private void addTopLabel(MessageDetail detail, int index) {
        FormTextLabelTextView topLabelTextView = new FormTextLabelTextView(listViewController.activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = params.leftMargin = MARGIN_GENERAL;
        params.topMargin = MARGIN_TOP;
        topLabelTextView.setLayoutParams(params);
        // An empty or null title becomes a single space so the label still has text.
        topLabelTextView.setText(detail.title != null && !detail.title.isEmpty() ? detail.title : " ");
        topLabelTextView.setTypeface(TDFonts.regularFont().getTypeface());
        topLabelTextView.setTextColor(ColorUtils.colorForColorString(this.mainActivity, "darkGray"));
        topLabelTextView.setMaxLines(1);
        // onMeasure reads this flag on the top label to choose full-line or half-line placement.
        topLabelTextView.setTag(R.id.gardafen_message_center_detail_is_full_line, detail.isFullLine);
        setLayoutParamsTag(topLabelTextView);
        addView(topLabelTextView);
    }

    /**
     * Every child gets a fresh rectangle holder; views without one are skipped by the setters and
     * read as 0 by the getters.
     */
    private void setLayoutParamsTag(View v){
        v.setTag(R.id.gardafen_message_header_layout_params, new MessageHeaderLayoutParams());
    }

    /**
     * Lays the view out at the rectangle stored during onMeasure, or does nothing if the view has
     * no holder.
     */
    private static void applyLayoutParams(View v) {
        Object obj = v.getTag(R.id.gardafen_message_header_layout_params);
        if(!(obj instanceof MessageHeaderLayoutParams))
            return;
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams)obj;
        v.layout(params.left, params.top, params.right, params.bottom);
    }

    /**
     * Records a rectangle for later use by applyLayoutParams without moving the view now.
     */
    private static void setLayoutParams(View v, int l, int t, int r, int b) {
        Object obj = v.getTag(R.id.gardafen_message_header_layout_params);
        if(!(obj instanceof MessageHeaderLayoutParams))
            return;

        ((MessageHeaderLayoutParams)obj).setDimens(l, t, r, b);
    }

    /**
     * Returns 0 for a view without a holder, which getBlockRight then treats as a left edge.
     */
    private static int getLayoutParamsRight(View v) {
        Object obj = v.getTag(R.id.gardafen_message_header_layout_params);
        if(!(obj instanceof MessageHeaderLayoutParams))
            return 0;
        return ((MessageHeaderLayoutParams)obj).right;
    }

    private static int getLayoutParamsTop(View v) {
        Object obj = v.getTag(R.id.gardafen_message_header_layout_params);
        if(!(obj instanceof MessageHeaderLayoutParams))
            return 0;
        return ((MessageHeaderLayoutParams)obj).top;
    }

    private static int getLayoutParamsBottom(View v) {
        Object obj = v.getTag(R.id.gardafen_message_header_layout_params);
        if(!(obj instanceof MessageHeaderLayoutParams))
            return 0;
        return ((MessageHeaderLayoutParams)obj).bottom;
    }

    /**
     * Reapplies the header title font to the title label, then passes the change on to children.
     */
    @Override
    public void onConfigurationChanged() {

        if(consultNameTV != null)
            TDFont.setFont(consultNameTV, TDFonts.messageHeaderTitleFont());

        for(int i=0; i<this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            // Only children implementing FieldValueHandler receive the notification.
            if(v instanceof FieldValueHandler) {
                ((FieldValueHandler)v).onConfigurationChanged();
            }
        }
    }

    /**
     * Holds one child's absolute left, top, right and bottom within this view, written by
     * onMeasure and read in onLayout.
     */
    class MessageHeaderLayoutParams {
        int left;
        int top;
        int right;
        int bottom;

        public void setDimens(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }
}
