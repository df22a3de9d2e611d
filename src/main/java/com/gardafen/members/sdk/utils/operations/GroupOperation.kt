package com.gardafen.members.sdk.utils.operations

import java.util.ArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope

/**
 * An abstract base class for an [Operation] that encapsulates a series
 * of other operations.
 *
 * Subclasses must implement the [provideOperations] method and return
 * the list of Operations that should be executed as part of this Operation.
 *
 * @property dispatcher that will be used to dispatch sub-operations
 */
internal abstract class GroupOperation() : Operation() {

    protected open val dispatcher: CoroutineDispatcher = Dispatchers.Default

    // Tracks the added operations
    private val operations: MutableList<Operation> = ArrayList()

    /**
     * Child operations are queued and run before their statuses are inspected.
     */
    final override fun work(): OperationStatus {
        runOperations()
        return checkResults()
    }

    final override suspend fun workAsync(): OperationStatus {
        // coroutineScope suspends until every child launched in it has finished, so checkResults
        // sees final statuses.
        coroutineScope {
            runOperations(this)
        }
        return checkResults()
    }

    /**
     * Runs child operations in a new queue.
     * If run async receiving the provided coroutineScope, or
     * running in the specified by dispatcher client
     *
     * @param coroutineScope operations will be executed in provided Scope
     */
    private fun runOperations(coroutineScope: CoroutineScope? = null) {
        val queue = OperationQueue(false, coroutineScope, dispatcher)
        provideOperations().forEach { operation ->
            operations.add(operation)
            queue.add(operation)
        }

        // Runs operations in queue
        queue.runQueue()
    }

    /**
     * @return a list of Operations that will be executed as part of this Operation
     */
    protected abstract fun provideOperations(): List<Operation>

    /**
     * @return operation status type: [OperationStatus.FAILED] or [OperationStatus.CANCELLED]
     *          for the first nested operation that failed or was cancelled.
     *          [OperationStatus.SUCCESS] otherwise.
     */
    private fun checkResults(): OperationStatus {
        // List order decides which result wins: a FAILED child listed before a CANCELLED child
        // gives FAILED.
        operations.forEach {
            when (it.status) {
                OperationStatus.FAILED -> return OperationStatus.FAILED
                OperationStatus.CANCELLED -> return OperationStatus.CANCELLED
                else -> {}
            }
        }
        // An empty operation list yields SUCCESS.
        return OperationStatus.SUCCESS
    }
}
