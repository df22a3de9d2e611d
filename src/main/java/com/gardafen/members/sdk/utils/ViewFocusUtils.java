package com.gardafen.members.sdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * Moves form focus among FormTextFieldContainers. Containers marked with the R.id.container_key
 * tag are searched one level deep, and fields whose params contain "TDFieldOptionLocked" are
 * skipped.
 */
public class ViewFocusUtils {

    // region public static methods

    /**
     * Searches within the form for the next unlocked FormTextFieldContainer and sets the focus on it.
     * The method searches forward starting from the container that contains the cell. If it doesn't
     * find one in this container, it searches all the following children of the top container.
     * @param parent Top container
     * @param cell FormTextFieldContainer whose FormTextField contains the current focus.
     */
    public static void requestNextFormTextFieldContainer(@NonNull ViewGroup parent, @NonNull FormTextFieldContainer cell) {
        int currCellIndex;
        ViewGroup cellParent = (ViewGroup) cell.getParent();

        // When the cell sits in a tagged container, its siblings are searched first. If nothing is
        // found there, the search continues after the container within parent.
        if (cellParent.getTag(R.id.container_key) != null) {
            if (!findNextFocusFormTextFieldContainer(cellParent.indexOfChild(cell), cellParent)) {
                currCellIndex = parent.indexOfChild(cellParent);
            } else {
                return;
            }
        } else {
            currCellIndex = parent.indexOfChild(cell);
        }

        findNextFocusFormTextFieldContainer(currCellIndex, parent);
    }

    /**
     * Searches within the form for the next/previous focusable view, first in the cell's own
     * container, then in the top container, and finally through the view hierarchy.
     * @param parent Top container
     * @param cell FormTextFieldContainer whose FormTextField contains the current focus.
     * @param direction True if search is forward, false otherwise
     * @return True if focus was moved to another view.
     */
    public static boolean requestNextFocusableView(@NonNull ViewGroup parent, @NonNull FormTextFieldContainer cell, boolean direction) {
        int currCellIndex;
        ViewGroup cellParent = (ViewGroup) cell.getParent();

        // Multi-check and date-time picker containers are treated like tagged containers even
        // without the tag.
        if (cellParent.getTag(R.id.container_key) != null || cellParent instanceof FormCellWithCheckMultiple || cellParent instanceof FormDateTimePickerContainer) {
            if (findAndRequestFocus(cellParent.indexOfChild(cell), cellParent, direction)) {
                return true;
            } else {
                currCellIndex = parent.indexOfChild(cellParent);
            }
        } else {
            currCellIndex = parent.indexOfChild(cell);
        }

        if (!findAndRequestFocus(currCellIndex, parent, direction)) {
            // This is the last resort when nothing is found in the form: a generic Android focus
            // search starting from the cell.
            View rootView = focusSearch(cell, direction);
            return rootView != null && rootView.requestFocus();
        }

        return true;
    }
    // endregion

    // region private static methods
    private static boolean findNextFocusFormTextFieldContainer(int currCellIndex, ViewGroup parent) {
        // Returns false if the index is -1 (the child is not in parent). The loop also runs zero
        // times for the last index.
        if (currCellIndex != -1 && currCellIndex != parent.getChildCount()) {
            for (int i = currCellIndex + 1; i < parent.getChildCount(); i++) {
                View cellChild = parent.getChildAt(i);

                if (cellChild.getTag(R.id.container_key) != null) {
                    ViewGroup cellContainer = (ViewGroup) cellChild;

                    for (int k = 0; k < cellContainer.getChildCount(); k++) {
                        View cell = cellContainer.getChildAt(k);

                        if (cell instanceof FormTextFieldContainer) {
                            FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) cell;

                            if (!formTextFieldContainer.getField().params.contains("TDFieldOptionLocked")) {
                                formTextFieldContainer.forceFocus();
                                return true;
                            }
                        }
                    }
                }

                // A tagged container that is itself a FormTextFieldContainer is checked again here
                // after its children.
                if (cellChild instanceof FormTextFieldContainer) {
                    FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) cellChild;

                    if (!formTextFieldContainer.getField().params.contains("TDFieldOptionLocked")) {
                        formTextFieldContainer.forceFocus();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Searches for the next focusable view from the start view, first horizontally, then vertically,
     * and if none is found, repeats the search from its parent.
     * @param startView The view we need to find a focusable view after
     * @param direction True if search is forward, false otherwise
     * @return Focusable view, null if none found
     */
    @Nullable
    private static View focusSearch(@NonNull View startView, boolean direction) {
        // Tries the horizontal direction first, then vertical. Each null result climbs one parent,
        // so the recursion depth is at most the depth of the hierarchy.
        View nextFocus = startView.focusSearch(direction ? View.FOCUS_RIGHT : View.FOCUS_LEFT);

        if (nextFocus == null)
            nextFocus = startView.focusSearch(direction ? View.FOCUS_DOWN : View.FOCUS_UP);

        if (nextFocus == null) {
            ViewParent parentView = startView.getParent();

            if (parentView instanceof ViewGroup)
                nextFocus = focusSearch((View) parentView, direction);
        }

        return nextFocus;
    }

    private static boolean findAndRequestFocus(int currIndex, ViewGroup parent, boolean direction) {
        // Exactly one branch runs, depending on direction.
        return (direction && findAndRequestFocusForward(currIndex, parent)) ||
                (!direction && findAndRequestFocusBackward(currIndex, parent));
    }

    private static boolean findAndRequestFocusForward(int currIndex, ViewGroup parent) {
        if (currIndex != -1 && currIndex != parent.getChildCount()) {
            for (int i = currIndex + 1; i < parent.getChildCount(); i++) {
                View cellChild = parent.getChildAt(i);

                if (cellChild.getTag(R.id.container_key) != null) {
                    ViewGroup cellContainer = (ViewGroup) cellChild;

                    for (int k = 0; k < cellContainer.getChildCount(); k++) {
                        View cell = cellContainer.getChildAt(k);

                        if (requestFocus(cell, true)) {
                            return true;
                        }
                    }
                }

                if (requestFocus(cellChild, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean findAndRequestFocusBackward(int currIndex, ViewGroup parent) {
        // Index 0 or -1 has no previous sibling, so the search returns false immediately, even
        // before the current cell's inner view is tried.
        if (currIndex <= 0) {
            return false;
        }

        View cell = parent.getChildAt(currIndex);

        if (cell instanceof FormTextFieldContainer) {
            // Before leaving the current cell, tries to move up to its inner multiple-selection
            // layout if it is not already focused.
            View searchViewCell = cell.findViewById(R.id.gardafen_cell_multiple_relative_layout);

            if (searchViewCell != null && !searchViewCell.isFocused() && searchViewCell.requestFocus(View.FOCUS_UP)) {
                return true;
            }
        }

        for (int i = currIndex - 1; i >= 0; i--) {
            View cellChild = parent.getChildAt(i);

            // Containers are walked in reverse so that backward focus lands on their last child
            // first.
            if (cellChild.getTag(R.id.container_key) != null && cellChild instanceof ViewGroup) {
                ViewGroup cellContainer = (ViewGroup) cellChild;

                if (cellContainer.getChildCount() > 0) {
                    for (int k = cellContainer.getChildCount()-1; k >= 0; k--) {
                        if (requestFocus(cellContainer.getChildAt(k), false)) {
                            return true;
                        }
                    }
                }
            }

            if (requestFocus(cellChild, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlocked text containers always report success: if the inner view cannot take focus,
     * forceFocus is used. Any other view falls back to a directional requestFocus.
     */
    private static boolean requestFocus(View cellView, boolean direction) {
        if (cellView instanceof FormTextFieldContainer) {
            FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) cellView;

            if (!formTextFieldContainer.getField().params.contains("TDFieldOptionLocked")) {
                // Going forward, the inner multiple-selection layout gets focus before the field
                // itself.
                if (direction) {
                    View searchViewCell = formTextFieldContainer.findViewById(R.id.gardafen_cell_multiple_relative_layout);

                    if (searchViewCell != null && !searchViewCell.isFocused() && searchViewCell.requestFocus()) {
                        return true;
                    }
                }

                formTextFieldContainer.forceFocus();
                return true;
            }
        }

        return cellView.requestFocus(direction ? View.FOCUS_DOWN : View.FOCUS_UP);
    }
    // endregion
}
