/*
 * Paging state and moves over a templated list, where the shown implementation uses zero-based
 * pages.
 */
package com.gardafen.members.sdk.utils.template.pagination

interface IPaginationHelper {

    var page: Int
    val pageCount: Int
    val perPage: Int
    val currentItemsRange: IntRange

    fun nextPage(): Boolean

    fun previousPage(): Boolean

    fun navigateTo(index: Int)
}
