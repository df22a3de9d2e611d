package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import org.json.JSONObject

/**
 * Pagination helper utility class
 *
 * Manages pagination state and execution, by default pages are requested near the bottom of the content
 *
 * @param scrollView ScreenScrollView where loading of messages occurs
 * @param minRequestOffset minimal offset from the edge of the scrollview content (top or bottom)
 * @param scrollOrientation pagination orientation (bottom edge for DEFAULT, top edge for REVERSE)
 * @param paginationListener objects that requires pagination feature
 * @param itemsContainer children container where loading spinner will be added
 *
 * @property paginationJSON JSON object where pagination data is stored
 */
abstract class PaginationHelper<T>(
    private val scrollView: ScreenScrollView,
    private val minRequestOffset: Int,
    private val scrollOrientation: PaginationOrientation = PaginationOrientation.DEFAULT,
    private val paginationListener: PaginationListener<T>,
    private val itemsContainer: ViewGroup?,
    private val context: Context
) {

    companion object {
        const val PAGINATION_KEY = "pagination"
    }

    protected var isPaginationOver = false

    /**
     * JSONObject where pagination keys will be stored
     */
    var paginationJSON: JSONObject? = null

    private var lastScrollDiff = 0
    private var paginationLoadingView: ProgressSpinner? = null

    enum class PaginationOrientation {
        DEFAULT, REVERSE
    }

    /*      Scroll Listener     */
    abstract fun provideListener(): ViewTreeObserver.OnScrollChangedListener

    /*      Pagination Management       */
    open fun onLoadSuccess(paginationJSON: JSONObject? = null) {
        // A null argument clears the stored pagination data.
        this.paginationJSON = paginationJSON
        removeLoadingView()
    }

    fun onLoadError() {
        removeLoadingView()
    }

    fun attachScrollListener() {
        val scrollListener = provideListener()
        scrollView.viewTreeObserver.run {
            // Removing first keeps the same listener from being registered twice when this is
            // called repeatedly.
            removeOnScrollChangedListener(scrollListener)
            addOnScrollChangedListener(scrollListener)
        }
    }

    fun dispose() {
        // This only unregisters if provideListener returns the same instance that was attached.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(provideListener())
    }

    // Reset pagination states and initial paging
    fun resetPagination(json: JSONObject) {
        isPaginationOver = false
        // Reopens paging after disablePagination and replaces the stored pagination data with the
        // given object.
        paginationJSON = json
    }

    fun disablePagination() {
        // Blocks further requests from the scroll listener until resetPagination is called.
        isPaginationOver = true
        removeLoadingView()
    }

    abstract fun proceedPaginationPage(): T

    private fun removeLoadingView() {
        paginationLoadingView?.let { spinner ->
            itemsContainer?.removeView(spinner)
            paginationLoadingView = null
        }
    }

    private fun createLoadingSpinner() {
        // One spinner at most; repeated scroll events while loading add nothing.
        if (paginationLoadingView != null)
            return

        val spinner = ProgressSpinner(context)
        val spinnerSize = context.resources.getDimensionPixelSize(R.dimen.gardafen_loading_spinner_size)
        val margin = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        val params = LinearLayout.LayoutParams(spinnerSize, spinnerSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setMargins(0, margin, 0, margin)
        }
        spinner.layoutParams = params

        // Without a container the spinner is never stored, so the next call builds a fresh one
        // again.
        itemsContainer?.let { container ->
            container.addView(spinner, if (scrollOrientation == PaginationOrientation.DEFAULT)
                container.childCount - 1 else 0)
            paginationLoadingView = spinner
        }
    }

    /**
     * Inner Scroll listener class
     *
     * Works with both [PaginationOrientation] pagination directions
     */
    inner class ScrollListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            val lastChild: View = scrollView.getChildAt(scrollView.childCount - 1)
            val verticalOffset = when (scrollOrientation) {
                // For DEFAULT the offset is the distance left below the visible area, from the
                // bottom of the last child to the bottom edge of the viewport; e.g. bottom 3000,
                // height 1000, scrollY 1800 gives 200.
                PaginationOrientation.DEFAULT -> lastChild.bottom - (scrollView.height + scrollView.scrollY)
                PaginationOrientation.REVERSE -> scrollView.scrollY
            }

            // A shrinking offset means the user is moving toward the paging edge, so small jitter
            // away from it never triggers a request.
            val scrollDirectionUp = verticalOffset < lastScrollDiff
            val requestNextPage =
                verticalOffset < minRequestOffset && scrollDirectionUp
            if (!isPaginationOver && requestNextPage) {
                val page = proceedPaginationPage()
                // proceedPaginationPage may set isPaginationOver, so the flag is checked again
                // before any spinner or load request.
                if (!isPaginationOver) {
                    createLoadingSpinner()
                    paginationListener.onLoadMore(page)
                }
            }

            // Stored after every event, whether or not a page was requested, so direction is
            // always judged against the previous event.
            lastScrollDiff = verticalOffset
        }
    }
}
