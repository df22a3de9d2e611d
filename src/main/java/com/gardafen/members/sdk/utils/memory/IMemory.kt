package com.gardafen.members.sdk.utils.memory

/**
 * Implementations keep a mutable current value that restore resets to a baseline chosen by the
 * implementation.
 */
interface IMemory<T> {

    /**
     * Data in the currently active mode
     */
    var data: T

    /**
     * Restore to the data from the place [IMemory] is instantiated on
     */
    fun restore()
}
