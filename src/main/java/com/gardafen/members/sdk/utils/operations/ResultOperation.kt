/*
 * Runs subclass work on either the sync or the async path, keeps the first non-null result, and
 * passes it to the listeners registered at that moment.
 */
package com.gardafen.members.sdk.utils.operations

/**
 * An abstract operation that has a reusable result
 */
abstract class ResultOperation<T> : Operation() {

    data class OperationResult<T>(val status: OperationStatus, val data: T?)

    private var resultValue: OperationResult<T>? = null

    val result: OperationResult<T>?
        get() = resultValue

    private fun setResult(result: OperationResult<T>?) {
        if (result == null) return
        // Only the first result is kept. If a sync run stored SUCCESS and a later async run
        // returns FAILED, result stays SUCCESS with its data, and no listener hears about the
        // second one.
        if (resultValue != null) return

        resultValue = result
        notifyResultListeners(result)
    }

    /**
     * Override this to perform the synchronous work
     */
    protected open fun resultWork(): OperationResult<T> {
        throw UnsupportedOperationException("method not defined")
    }

    /**
     * Do not override this in children, use resultWork
     */
    final override fun work(): OperationStatus {
        val result = resultWork()
        setResult(result)
        // The returned status comes from this run's result, even when setResult kept an earlier
        // one.
        return result.status
    }

    /**
     * Override this to perform the asynchronous work
     */
    protected open suspend fun resultWorkAsync(): OperationResult<T> {
        throw UnsupportedOperationException("method not defined")
    }

    final override suspend fun workAsync(): OperationStatus {
        val result = resultWorkAsync()
        setResult(result)
        return result.status
    }

    interface ResultListener<T> {
        fun onResult(result: OperationResult<T>)
    }

    /**
     * Listeners added after the result is set are not called for it. The others are called on the
     * thread that does the work.
     */
    private val resultListeners: MutableList<ResultListener<T>> = arrayListOf()

    fun addResultListener(listener: ResultListener<T>) {
        resultListeners.add(listener)
    }

    private fun notifyResultListeners(result: OperationResult<T>) {
        for (listener in resultListeners) {
            listener.onResult(result)
        }
    }

}
