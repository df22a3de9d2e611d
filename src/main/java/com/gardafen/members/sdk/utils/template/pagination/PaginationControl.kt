/*
 * Drives the on-screen pagination widgets, namely the container, the previous and next buttons and
 * the page label. Each is looked up once, at construction, by the name the pagination model gives
 * for it. A widget whose field was not found is silently skipped by every setter.
 */
package com.gardafen.members.sdk.utils.template.pagination

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.annotation.IntRange
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.extensions.findFieldByName
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty

class PaginationControl(
    private val screen: Screen,
    private val pagination: TemplatedListPagination
) {

    private val containerField: Field? = paginationField { it.containerName }
    private val prevButtonField: Field? = paginationField { it.prevButtonName }
    private val nextButtonField: Field? = paginationField { it.nextButtonName }
    private val pageTextField: Field? = paginationField { it.pageTextName }

    @SuppressLint("SetTextI18n")
    fun setPageNumber(@IntRange(from = 1) pageNumber: Int) {
        // The same localized text goes to both the TextView and the field's title, so the field
        // model matches what is displayed.
        val text = "Page %s".localizedOrEmpty(pageNumber)
        (pageTextField?.view as? TextView)?.text = text
        pageTextField?.title = text
    }

    fun setVisibility(visible: Boolean) {
        containerField?.let { setVisibility(field = it, visible = visible) }
    }

    fun setPreviousButtonVisibility(visible: Boolean) {
        prevButtonField?.let { setVisibility(field = it, visible = visible) }
    }

    fun setNextButtonVisibility(visible: Boolean) {
        nextButtonField?.let { setVisibility(field = it, visible = visible) }
    }

    private inline fun paginationField(
        selector: (TemplatedListPagination) -> String
    ): Field? {
        return screen.findFieldByName(selector(pagination), false)
    }

    /**
     * GONE removes the widget from layout rather than just hiding it. The "TDFieldOptionHidden"
     * param mirrors that state on the field: it is removed when the widget is shown and added when
     * it is hidden.
     */
    private fun setVisibility(field: Field, visible: Boolean) {
        field.view?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            field.params.remove("TDFieldOptionHidden")
        } else {
            field.params.add("TDFieldOptionHidden")
        }
    }
}
