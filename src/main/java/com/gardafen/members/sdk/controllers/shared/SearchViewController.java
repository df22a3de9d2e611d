package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.AccessibleListView;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// generic search functionality
public class SearchViewController extends BaseViewController {

    /**
     * Shared with searchResultsAdapter, so subclasses must refill this same list in reloadData
     * rather than replace it. A row position indexes into it directly.
     */
    protected ArrayList<JSONObject> filteredArray = new ArrayList<JSONObject>();

    // keep track if view is animating
    private boolean resultsViewAnimating;

    // search form field
    protected FormTextFieldContainer searchField;

    // container that holds the screen items
    private LinearLayout screenItemsContainer;

    // adapter for results list view
    public ArrayAdapter searchResultsAdapter;

    // results list view
    private ListView resultsListView;

    // keep track of the items to send when request is made when this screen activated
    protected JSONObject selectionParams;

    // listener attached to the search field in order to filter results
    protected TextWatcher searchFieldWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            if (!isResultViewShown()) {

                showResultsView(searchField);
            }

            // Any edit discards a previous row selection, so the request no longer carries the
            // params of a stale choice.
            selectionParams = null;

            reloadData(s.toString());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    @Override
    public void setupScreenWithData(Screen screen) {

        super.setupScreenWithData(screen);

        // setup search results view
        searchResultsAdapter = new SearchResultsAdapter(this.mainAct, R.layout.gardafen_row_search_results, filteredArray);

        // find the search field
        for (Field field : screen.fields) {

            if (field.params.contains("TDFieldOptionSearch")
                    && field.view instanceof FormTextFieldContainer) {

                searchField = (FormTextFieldContainer) field.view;

                break;
            }
        }

        // Screens without a text field marked TDFieldOptionSearch get no search behaviour and no
        // results list. Later code assumes resultsListView exists only when this field was found.
        if (null == searchField) {
            return;
        }

        // find view containing screen items
        this.screenItemsContainer = this.rootScrollView.findViewById(R.id.gardafen_screen_items_container);

        addSearchFunctionality(searchField);

        setResultsListView();
    }

    // setup results list view
    private void setResultsListView() {

        this.resultsListView = new AccessibleListView(this.mainAct);

        LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        int lrMargin = this.mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        // The negative top margin pulls the list up by the field's vertical margin, so it sits
        // directly under the search field.
        listViewLayoutParams.topMargin = -this.mainAct.pixDimen(R.dimen.gardafen_form_text_field_vertical_margin);
        listViewLayoutParams.leftMargin = lrMargin;
        listViewLayoutParams.rightMargin = lrMargin;
        this.resultsListView.setLayoutParams(listViewLayoutParams);
        this.resultsListView.setAlpha(0);
        // A hardware layer keeps the alpha fade cheap. The list starts GONE and fully transparent
        // until the layout listener shows it.
        this.resultsListView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.resultsListView.setDividerHeight(0);
        this.resultsListView.setVisibility(View.GONE);
        this.resultsListView.setBackgroundColor(Color.WHITE);
        this.screenItemsContainer.addView(this.resultsListView);
        this.resultsListView.setAdapter(this.searchResultsAdapter);

        this.resultsListView.setOnKeyListener((v, keyCode, event) -> {

            if (event.hasNoModifiers()
                    && (KeyEvent.KEYCODE_SPACE == keyCode
                    || KeyEvent.KEYCODE_ENTER == keyCode)) {

                // Space or Enter is consumed on both key down and key up, but selection happens
                // only on ACTION_UP, so one press selects one row.
                if (KeyEvent.ACTION_UP == event.getAction()) {

                    Misc.hideSoftKeyboard(mainAct);

                    onRowSelected(resultsListView.getSelectedItemPosition());
                }

                return true;
            }

            return false;
        });
    }

    // when loading dyna fields, listen for the search field
    @Override
    public void onDropDownFieldsInserted(List<Field> fields) {

        super.onDropDownFieldsInserted(fields);

        for (Field field : fields) {

            if (field.params.contains("TDFieldOptionSearch")
                    && field.view instanceof FormTextFieldContainer) {

                final FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) field.view;

               // Posted so that the watcher and listeners attach after the inserted field views
               // are in place.
               this.mainAct.getHandler().post(() -> {

                   if (null == resultsListView) {

                       searchField = formTextFieldContainer;

                       screenItemsContainer = rootScrollView.findViewById(R.id.gardafen_screen_items_container);

                       setResultsListView();
                   }

                   addSearchFunctionality(formTextFieldContainer);
               });
            }
        }
    }

    // common functionality on search field
    private void addSearchFunctionality(FormTextFieldContainer searchField) {

        if (null != searchField.getEditText()) {
            searchField.getEditText().addTextChangedListener(this.searchFieldWatcher);
        }

        setEditTextActionListener(searchField);

        searchField.setOnDeactivatedListener(this::onKeyboardHidden);
    }

    // on keyboard hidden, stop track of screen scroll
    @Override
    public void onKeyboardHidden() {

        this.rootScrollView.removeOnLayoutChangeListener(this.svLayoutChangeListener);

        hideResultsView();
    }

    // set the text of the search field
    protected void setSearchFieldTextValue(SpannableStringBuilder text) {

        if (null != this.searchField
                && null != this.searchField.getEditText()) {

            // remove watcher in order to set value
            this.searchField.getEditText().removeTextChangedListener(this.searchFieldWatcher);

            this.searchField.setDecoratedText(text);

            this.searchField.getEditText().addTextChangedListener(this.searchFieldWatcher);
        }
    }

    // set the text of the search field
    protected void setSearchFieldTextValue(String text) {

        if (null != this.searchField
                && null != this.searchField.getEditText()) {

            // remove watcher in order to set value
            this.searchField.getEditText().removeTextChangedListener(this.searchFieldWatcher);

            this.searchField.setTextValue(text);

            this.searchField.getEditText().addTextChangedListener(this.searchFieldWatcher);
        }
    }

    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest) {

        super.addParamsToUrlRequest(urlRequest);

        if (null != this.selectionParams) {

            urlRequest.populateParams(this.selectionParams);
        }
    }

    // subclasses load and filter the results
    public void reloadData(String filteringText) {

        // remove resize listener
        this.rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
    }

    // monitors the layout changes in the scroll view
    // if SV layout changes, content underneath SV needs to be hidden in order
    // to accommodate list view containing search results
    private int monitoredScrollPosition;
    private int svListenerMonitoredHeight;
    private View.OnLayoutChangeListener svLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldleft, int oldTop, int oldRight, int oldBottom) {

            // make sure event is not called twice
            if (svListenerMonitoredHeight == v.getHeight()
                    && monitoredScrollPosition == rootScrollView.getScrollY()) {
                return;
            }

            // set the listener height
            svListenerMonitoredHeight = v.getHeight();

            // set the scroll position
            monitoredScrollPosition = rootScrollView.getScrollY();

            int searchFieldIndex = screenItemsContainer.indexOfChild(searchField);

            // hide all views after search field, except results list view
            for (int i = searchFieldIndex + 1; i < screenItemsContainer.getChildCount(); i++) {

                View v1 = screenItemsContainer.getChildAt(i);

                if (!(v1 instanceof AccessibleListView)) {
                    v1.setVisibility(View.GONE);
                }
            }

            // set the height of the list view
            mainAct.getHandler().post(() -> {

                rootScrollView.scrollTo(0, calcScrollAmount());

                LinearLayout.LayoutParams listViewLayoutParams = (LinearLayout.LayoutParams) resultsListView
                        .getLayoutParams();
                listViewLayoutParams.height = getResultsViewHeight();
                resultsListView.setLayoutParams(listViewLayoutParams);
            });

            // disable scroll view in order not to scroll
            rootScrollView.disableScroll();

            // set view be visible
            resultsListView.setAlpha((float) 1);
        }
    };

    // get the results view container height so it doesn't overlap the bottom container
    private int getResultsViewHeight() {

        int[] screenPos = new int[2];
        this.searchField.getLocationOnScreen(screenPos);

        int searchFTFy = (screenPos[1] + this.searchField.getHeight());

        this.rootView.getLocationOnScreen(screenPos);

        // The list height is the distance from the bottom of the search field to the bottom of
        // rootView, both in screen coordinates. For example, a field ending at y=400 with rootView
        // ending at y=1600 gives a 1200 px list.
        return (screenPos[1] + this.rootView.getHeight()) - searchFTFy;
    }

    // calculates how far the screen should scroll
    private int calcScrollAmount() {

        int searchFieldIndex = screenItemsContainer.indexOfChild(searchField);

        if (-1 == searchFieldIndex) {
            return 0;
        }

        int scrollAmount = 0;

        // start to calculate how much the screen should scroll
        for (int i = searchFieldIndex; i >= 0; i--) {

            View v = screenItemsContainer.getChildAt(i);

            if (null == v || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                continue;
            }

            if (v instanceof AccessibleListView) {
                continue;
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            // For the search field itself, only its top margin is counted. Each view above it adds
            // its measured height plus both margins, so the scroll brings the field to the top.
            // Results lists are skipped.
            scrollAmount += i == searchFieldIndex
                    ? layoutParams.topMargin
                    : v.getMeasuredHeight() + layoutParams.bottomMargin + layoutParams.topMargin;
        }

        return scrollAmount;
    }

    // hide the search results view
    protected void hideResultsView() {

        // disable the SV layout change listener and re enable search on text entered (avoid false triggers)
        this.svListenerMonitoredHeight = 0;

        if (this.resultsViewAnimating) {
            return;
        }

        // stop editing
        stopEditing();

        // re-enable scrolling
        this.rootScrollView.enableScroll();

        // calculate how much scroll is needed
        int scrollAmount = 0;
        for (int i = 0; i < screenItemsContainer.indexOfChild(this.searchField); i++) {
            scrollAmount += screenItemsContainer.getChildAt(i).getHeight();
        }

        // remove action listener from ET in order to request focus
        this.searchField.setEditTextActionListener(null);
        this.searchField.requestFocus();
        setEditTextActionListener(this.searchField);

        // show all views after search field, except results list view
        for (int i = screenItemsContainer.indexOfChild(this.searchField) + 1; i < screenItemsContainer.getChildCount(); i++) {

            View v2 = screenItemsContainer.getChildAt(i);

            if (null == v2
                    || v2 instanceof AccessibleListView) {
                continue;
            }

            v2.setVisibility(View.VISIBLE);
        }

        // animate results view
        scrollAmount -= this.mainAct.pixDimen(R.dimen.gardafen_form_text_field_activated_top_padding);
        // The scroll distance is split into 100 steps because the animator runs from 100 down to
        // 0. For example, a 500 px scroll gives 5 px per step, so the view scrolls from 500 to 0
        // while the list alpha fades from 1 to 0.
        final float scrollAmountStep = ((float) scrollAmount / 100);

        ValueAnimator va = ValueAnimator.ofFloat(100, 0);
        int mDuration = 250; // in millis
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {

                float f = (float) animation.getAnimatedValue();

                rootScrollView.scrollTo(0, Math.round(scrollAmountStep * f));
                resultsListView.setAlpha(f / 100);
                // This is the index of the results list, not the search field, so only views
                // placed after the list are faded.
                int searchFieldIndex = screenItemsContainer.indexOfChild(resultsListView);

                // fade in all views after the results list view
                for (int i = searchFieldIndex + 1; i < screenItemsContainer.getChildCount(); i++) {

                    View v = screenItemsContainer.getChildAt(i);

                    // Views after the list fade in as the list fades out, their alpha being the
                    // complement of the list's.
                    v.setAlpha((float) 1 - (f / 100));
                }
            }
        });

        va.start();

        // The flag is set after start(). Both hideResultsView and showResultsView return early
        // while it is true, so overlapping hide and show requests are dropped until onAnimationEnd
        // clears it.
        this.resultsViewAnimating = true;

        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                resultsViewAnimating = false;
                // The list is marked GONE only at the end of the fade. Until then
                // isResultViewShown still reports it as shown, so typing during the fade does not
                // call showResultsView.
                resultsListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    // show the results view
    private void showResultsView(FormTextFieldContainer searchField) {

        // set the search field
        this.searchField = searchField;

        // reload data so that if new results come into the form
        // that were filtered array can be properly reloaded
        reloadData("");

        if (this.resultsViewAnimating) {
            return;
        }

        this.mainAct.getHandler().post(() -> {

            // re enable view
            resultsListView.setVisibility(View.VISIBLE);

            // start tracking the scroll position
            // this should happen last
            rootScrollView.addOnLayoutChangeListener(svLayoutChangeListener);

            // announcement
            resultsListView.announceForAccessibility(ApiInstance.activityHelper
                    .getLocalizedString("Results shown. Type to filter by text. Swipe right to select option."));
        });
    }

    // check if results view is shown
    private boolean isResultViewShown() {
        return View.VISIBLE == this.resultsListView.getVisibility();
    }

    // stops editing any text fields
    protected void stopEditing() {

        // Editing is stopped only in touch mode. When navigating by keys, focus stays on the
        // field.
        if (resultsListView.isInTouchMode()) {

            // stop editing search field
            searchField.stopEditing();
        }
    }

    // set editor action listener on search field
    private void setEditTextActionListener(FormTextFieldContainer field) {

        field.setEditTextActionListener(() -> showResultsView(field));
    }

    public void onRowSelected(int pos) {

        setSearchFieldTextValue(getTextForIndex(pos));

        stopEditing();

        // The selected JSON object is sent later through addParamsToUrlRequest.
        this.selectionParams = this.filteredArray.get(pos);

        hideResultsView();
    }

    public String getTextForIndex(int pos) {
        return "";
    }

    // adapter for results list view
    private class SearchResultsAdapter extends ArrayAdapter<JSONObject> {

        int layoutResourceId;
        Context context;
        ArrayList<JSONObject> data;

        public SearchResultsAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> data) {

            super(context, layoutResourceId, data);

            this.layoutResourceId = layoutResourceId;
            this.context = context;

            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            Holder holder;

            if (null == row) {

                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();

                row = inflater.inflate(this.layoutResourceId, parent, false);
                row.setFocusable(false);

                holder = new Holder();

                holder.title = (TextView) row.findViewById(R.id.row_title);
                holder.title.setFocusable(false);
                row.setTag(holder);
            } else {

                holder = (Holder) row.getTag();
            }

            String title = getTextForIndex(position);
            holder.title.setText(title);

            if (null != title
                    && title.matches(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                holder.title.setTextColor(mainAct.getResources().getColor(R.color.brandPurpleColor));
            } else {
                holder.title.setTextColor(mainAct.getResources().getColor(R.color.spinner_rows_text_color));
            }

            // The click listener is set again on every bind, so recycled rows carry the current
            // position.
            row.setOnClickListener(v -> {
                Misc.hideSoftKeyboard(mainAct);
                onRowSelected(position);
            });

            return row;
        }

        class Holder {

            TextView title;
        }
    }
}
