package com.gardafen.members.sdk.utils.memory

/**
 * Holds data in memory that is originally generated dynamically and changed as well.
 */
class DynamicMemory<T>(
    /**
     * Provides the originally generated data. It is used for the initial value
     * and again on [restore].
     */
    private val originalDataProvider: () -> T
) : IMemory<T> {

    /**
     * Dynamically generated and updated data
     */
    override var data: T = originalDataProvider()

    /**
     * Restore original data
     */
    override fun restore() {
        // Calls the provider again rather than reusing a cached first value, so each restore
        // yields freshly generated data.
        data = originalDataProvider()
    }
}
