/*
 * Splits the builder's data set into fixed-size pages. Each page change rebuilds that page's
 * fields, hands them to the controller, and then refreshes the pagination control. Data-set size,
 * page size and page count are fixed at construction. The controller is held weakly, and rebuilds
 * stop once it is gone.
 */
package com.gardafen.members.sdk.utils.template.pagination

import com.gardafen.members.sdk.controllers.ITemplatedListViewController
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import java.lang.ref.WeakReference
import kotlin.math.ceil

class TemplatedListPaginationHelper(
    private val fieldBuilder: ITemplatedFieldBuilder,
    private val paginationModel: TemplatedListPagination,
    private val paginationControl: PaginationControl,
    controller: ITemplatedListViewController
) : IPaginationHelper {

    /**
     * Held weakly so the helper does not keep the controller alive, and rebuildPage returns early
     * once it has been collected.
     */
    private val controllerRef = WeakReference(controller)

    private val dataSetSize = fieldBuilder.dataSet.size

    override val perPage: Int = paginationModel.perPage

    /**
     * For example, 23 items with perPage 10 gives ceil(2.3) = 3 pages, and 0 items gives 0 pages.
     */
    override val pageCount: Int = ceil(dataSetSize.toDouble() / perPage).toInt()

    /**
     * The initial value bypasses the setter, so construction itself builds no fields.
     */
    override var page: Int = 0
        set(value) {
            // Every assignment is clamped and triggers a rebuild. With zero items pageCount is 0,
            // and the clamp then keeps page at 0.
            field = value.coerceIn(0, maxOf(pageCount - 1, 0))
            invalidate()
        }

    /**
     * Returns false and leaves the page unchanged on the first page. Otherwise the decrement goes
     * through the setter and rebuilds.
     */
    override fun previousPage(): Boolean {
        return hasPreviousPage().also { hasPrevious ->
            if (hasPrevious) page -= 1
        }
    }

    private fun hasPreviousPage() = page > 0

    override fun nextPage(): Boolean {
        return hasNextPage().also { hasNext ->
            if (hasNext) page += 1
        }
    }

    private fun hasNextPage() = page < pageCount - 1

    override val currentItemsRange: IntRange
        get() = with(paginationModel) {
            val start = page * perPage
            // For example, page 2 with perPage 10 and 23 items gives 20..min(30, 23) - 1 = 20..22.
            // With no items, page 0 gives 0..-1, an empty range.
            val end = minOf((page + 1) * perPage, dataSetSize) - 1
            IntRange(start = start, endInclusive = end)
        }

    override fun navigateTo(index: Int) {
        // Index 23 with perPage 10 gives page 2. Out-of-range pages are ignored, but indices from
        // -1 to -(perPage - 1) truncate to page 0.
        val targetPage = index / perPage
        if (targetPage in 0 until pageCount) {
            page = targetPage
        }
    }

    private fun invalidate() {
        // Fields are rebuilt before the control is updated. The control is still refreshed when
        // the controller is gone.
        rebuildPage()
        invalidatePaginationControl()
    }

    private fun rebuildPage() {
        val controller = controllerRef.get() ?: return
        val fields = fieldBuilder.build(range = currentItemsRange)
        controller.replaceTemplatedFields(fields)
    }

    private fun invalidatePaginationControl() = with(paginationControl) {
        setPageNumber(pageNumber = page + 1)
        setPreviousButtonVisibility(visible = page > 0)
        // With zero pages, 0 < -1 is false, so the next button stays hidden.
        setNextButtonVisibility(visible = page < pageCount - 1)
    }

    init {
        with(paginationControl) {
            // The container is shown only with more than one page, and because pageCount never
            // changes this is not re-evaluated.
            setVisibility(visible = pageCount > 1)
        }
        invalidatePaginationControl()
    }
}
