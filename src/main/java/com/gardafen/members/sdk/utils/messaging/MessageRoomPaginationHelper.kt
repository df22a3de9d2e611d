/*
 * Pagination helper for a message room that scrolls in reverse and decides the end from a
 * record_id value instead of page counts. Each load result and each merge of extra pagination data
 * re-runs that check. The next request is the current pagination JSON without null values, or null
 * once over.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.ViewGroup
import com.gardafen.members.sdk.utils.extensions.JSONUtils
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONObject

class MessageRoomPaginationHelper(
        scrollView: ScreenScrollView,
        paginationListener: PaginationListener<JSONObject?>,
        itemsContainer: ViewGroup,
        context: Context
) : PaginationHelper<JSONObject?>(
        scrollView,
        MIN_REQUEST_OFFSET,
        PaginationOrientation.REVERSE,
        paginationListener,
        itemsContainer, context
) {

    companion object {

        const val MIN_REQUEST_OFFSET = 200

        const val RECORD_ID_KEY = "record_id"
    }

    private val scrollChangeListener = ScrollListener()

    /**
     * Runs after scrollChangeListener is set, since Kotlin runs property initialisers and init
     * blocks in declaration order.
     */
    init {
        attachScrollListener()
    }

    override fun onLoadSuccess(data: JSONObject?) {
        checkIsPaginationOver(data)

        super.onLoadSuccess(data)
    }

    fun mergeAdditionalPaginationData(paginationData: JSONObject) {
        paginationJSON?.let {
            JSONUtils.putAll(it, paginationData)
        }
        checkIsPaginationOver(paginationJSON)
    }

    /**
     * A missing or -1 record_id, or null data, ends pagination: {} gives over, while {record_id:
     * 57} keeps it open.
     */
    private fun checkIsPaginationOver(data: JSONObject?) {
        val recordId = data?.optInt(RECORD_ID_KEY, -1)
        isPaginationOver = recordId == null || recordId == -1
    }

    override fun provideListener(): ScrollListener = scrollChangeListener

    override fun proceedPaginationPage(): JSONObject? {
        return if (isPaginationOver) null else paginationJSON.filterNotNullValues()
    }

    private fun JSONObject?.filterNotNullValues() = this?.let { json ->
        JSONUtils.filterKeys(json) { key -> !isNull(key) }
    }
}
