package com.gardafen.members.sdk.utils.messaging

/**
 * Pagination listener for messages
 */
interface PaginationListener<T> {
    /**
     * Called with the value from proceedPaginationPage once a loading spinner has been added.
     */
    fun onLoadMore(paging: T)
}
