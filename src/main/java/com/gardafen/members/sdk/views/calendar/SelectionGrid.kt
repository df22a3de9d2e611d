package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.GridLayout

import com.gardafen.members.sdk.utils.extensions.setPulseErrorState
import com.gardafen.ui.NumberUtils

class SelectionGrid : GridLayout {

    private var horizontalMargin: Int = 0
    private var verticalMargin: Int = 0
    private var itemValidationListener: ItemValidationListener? = null
    private var selectionWidth: Int = 0
    private var selections: List<String>? = null
    private var selectedItem: SelectionItemTextView? = null
    private var onTimeClickListener: OnTimeClickListener? = null

    private var selectedValue: String? = null

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs, defStyleAttr) {
    }

    /**
     * Set the options to render in the grid
     * 
     * @param selections The options to present in order
     */
    fun setSelections(selections: List<String>) {
        val pendingValue = if (this.selections == null) selectedValue else null
        this.selections = selections
        // A new option list drops any previous selection, so a value missing from the new list is
        // not reported as selected. A value chosen before any list was set is kept if present.
        clearSelectedItem()
        if (pendingValue != null && selections.contains(pendingValue)) {
            selectedValue = pendingValue
        }
        // Views are not built until the first layout has computed a width. onLayout builds them
        // then from the stored selections.
        if (selectionWidth != 0) {
            addSelectionViews()
        }
    }

    /**
     * Set the margin between items. Should always be even numbers or add extra padding to the
     * parent layout that is half the margin to get the expected spacing
     * 
     * @param horizontalMargin The margin on the left and right of an item. It will be divided in
     *                         half as it will be added to each side of an item
     * @param verticalMargin The margin on the top and bottom of an item. It will be divided in half
     *                       as it will be added to each side of an item
     */
    fun setMargins(horizontalMargin: Int, verticalMargin: Int) {
        this.horizontalMargin = horizontalMargin
        this.verticalMargin = verticalMargin
    }

    /**
     * Add listener that gets notified when the user selects a time
     * 
     * @param onTimeClickListener The listener
     */
    fun setOnTimeClickListener(onTimeClickListener: OnTimeClickListener) {
        this.onTimeClickListener = onTimeClickListener
    }

    /**
     * Set the item validation listener to provide items valid status.
     *
     * @param itemValidationListener The validation listener used to find if an item is valid for selection
     */
    fun setItemValidationListener(itemValidationListener: ItemValidationListener) {
        this.itemValidationListener = itemValidationListener
    }

    /**
     * Gets the option selected
     *
     * @return The selected option or null if one isn't selected
     */
    fun selectedOption(): String? {
        return selectedValue
    }

    /**
     * Clear the selected item
     */
    fun clearSelectedItem() {
        selectedItem?.isSelected = false
        selectedItem = null
        selectedValue = null
    }

    /**
     * Set the error status on all the items
     *
     * @param status The error status to set
     */
    fun setErrorStatus(status: Boolean) {
        for (count in 0 until childCount) {
            val selectionItem = getChildAt(count)
            selectionItem.setPulseErrorState(status)
        }
    }

    /**
     * Check if a time was selected
     */
    fun isTimeSelected(): Boolean {
        return selectedItem != null
    }

    /**
     * Selects an option in the grid
     *
     * @param value The value of the option to select if present in the set of selections
     */
    fun select(value: String) {
        // With no selections set, any value is accepted and stored. It is applied when the views
        // are later built.
        selections?.let {
            if (!it.contains(value)) return
        }
        // The value is stored before searching the children, so it survives when the views do not
        // exist yet and addSelectionViews reselects it.
        selectedValue = value
        for (count in 0 until childCount) {
            val selectionItem = getChildAt(count) as? SelectionItemTextView ?: continue
            if (selectionItem.getText() == value) {
                onItemSelected(selectionItem)
                return
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            // Item width is what is left after the gaps between columns, split evenly. For
            // example, width 1000 with 4 columns and a margin of 20 gives (1000 - 60) / 4 = 235.
            val availableWidth = width - (columnCount - 1) * horizontalMargin
            val newItemWidth = availableWidth / columnCount
            // Views are rebuilt only when the computed item width changes, so a layout pass that
            // keeps the same width does not recreate children.
            if (selectionWidth != newItemWidth) {
                selectionWidth = newItemWidth
                addSelectionViews()
            }
        }
    }

    private fun addSelectionViews() {
        // All existing items are discarded. Any selected view reference becomes stale until the
        // matching option is reselected below.
        removeAllViews()
        val horizontalPadding = NumberUtils.dpToPx(6)
        val verticalPadding = NumberUtils.dpToPx(12)
        selections?.forEachIndexed { count, option ->
            val selectionHeaderTextView = SelectionItemTextView(context)
            selectionHeaderTextView.text = option
            selectionHeaderTextView.setOnClickListener {
                onItemSelected(selectionHeaderTextView)
                onTimeClickListener?.onTimeClick(selectionHeaderTextView.getText().toString())
            }
            selectionHeaderTextView.gravity = Gravity.CENTER
            selectionHeaderTextView.layoutParams = calculateParams(count)
            selectionHeaderTextView.setPadding(horizontalPadding, verticalPadding, horizontalPadding,
                    verticalPadding)
            // This restores the selection across rebuilds. It runs before the validation check so
            // that the selected item stays enabled.
            if (selectedValue == option) {
                onItemSelected(selectionHeaderTextView)
            }
            itemValidationListener?.let {
                // A selected item is kept enabled even when the listener reports it invalid.
                // Without a listener every item stays enabled.
                selectionHeaderTextView.isEnabled = selectionHeaderTextView.isSelected || it.isValid(
                        option)
            }
            addView(selectionHeaderTextView)
        }
    }

    private fun calculateParams(count: Int): MarginLayoutParams {
        var leftMargin = horizontalMargin / 2
        var rightMargin = horizontalMargin / 2
        // The first and last columns drop their outer margin, so rows are flush with the grid
        // edges and only inner gaps get half margins.
        when (count % columnCount) {
            0 -> {
                leftMargin = 0
            }
            columnCount - 1 -> {
                rightMargin = 0
            }
        }
        val layoutParams = MarginLayoutParams(selectionWidth, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(leftMargin, verticalMargin / 2, rightMargin, verticalMargin / 2)
        return layoutParams
    }

    /**
     * Only one item is selected at a time. The previous item is deselected before the new one is
     * marked.
     */
    private fun onItemSelected(selectionHeaderTextView: SelectionItemTextView) {
        // Selecting the current item again does nothing, and the listener in the click handler
        // still fires afterwards.
        if (selectionHeaderTextView != selectedItem) {
            selectedValue = selectionHeaderTextView.getText().toString()
            selectedItem?.isSelected = false
            selectedItem = selectionHeaderTextView
            selectionHeaderTextView.isSelected = true
        }
    }

    fun interface OnTimeClickListener {
        fun onTimeClick(time: String)
    }

    fun interface ItemValidationListener {
        fun isValid(item: String): Boolean
    }
}
