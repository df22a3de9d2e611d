/*
 * Pagination helper for the message list that scrolls in the default direction and asks for 10
 * items a page. proceedPaginationPage reads page and total_pages from the base class's
 * paginationJSON, flags the end when they match, and builds the next request.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.ViewGroup
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONException
import org.json.JSONObject

class MessageListPaginationHelper(
        scrollView: ScreenScrollView,
        paginationListener: PaginationListener<JSONObject>,
        itemsContainer: ViewGroup, context: Context
) : PaginationHelper<JSONObject>(
        scrollView,
        MIN_REQUEST_OFFSET,
        PaginationOrientation.DEFAULT,
        paginationListener,
        itemsContainer, context
) {

    companion object {

        const val MIN_REQUEST_OFFSET = 400
    }

    private val scrollChangeListener = ScrollListener()

    override fun provideListener(): ScrollListener = scrollChangeListener

    /**
     * Example: page 2 of 5 gives {page: 3, per_page: 10} and leaves pagination open; without
     * paginationJSON an empty object is returned. Missing keys read as 0, so both missing marks
     * pagination over.
     */
    override fun proceedPaginationPage(): JSONObject {
        val data = JSONObject()
        val paginationJSON = paginationJSON
        if (paginationJSON != null) {
            val numberOfPages = paginationJSON.optInt("total_pages")
            val currentPage = paginationJSON.optInt("page")
            isPaginationOver = numberOfPages == currentPage
            try {
                data.put("page", currentPage + 1)
                data.put("per_page", 10)
            } catch (e: JSONException) {
                Logger.TDLogE(this, e.message)
            }
        }
        return data
    }
}
