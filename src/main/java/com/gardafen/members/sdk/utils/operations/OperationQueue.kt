/*
 * Holds operations in a sorted set and runs the ready ones, taking the highest-ordered READY
 * operation first and removing it before it runs. Adding an operation links it to the queue and
 * may start a pass. Only one thread at a time runs a pass, which repeats until no READY operation
 * is left.
 */
package com.gardafen.members.sdk.utils.operations

import java.util.TreeSet
import java.util.concurrent.locks.ReentrantLock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A queue that holds and runs operations
 */
open class OperationQueue(
    var runAutomatically: Boolean = true,
    val scope: CoroutineScope? = null,
    val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    /**
     * TreeSet orders by the operations' own comparison, so an operation that compares equal to one
     * already held is not added.
     */
    private val operationQueue = TreeSet<Operation>()
    private val runLock = ReentrantLock()

    fun add(operation: Operation) {
        synchronized(operationQueue) {
            operationQueue.add(operation)
        }
        operation.linkToQueue(this)

        if (runAutomatically) {
            runQueue()
        }
    }

    fun operationReadied() {
        if (!runLock.isLocked) {
            runQueue()
        }
    }

    fun runQueue() {
        // If another thread is already running a pass, this call returns at once. The same thread
        // gets back in through the recursion below because the lock is reentrant.
        if (!runLock.tryLock()) {
            return
        }

        try {
            // run next operation
            nextReadyOperation()?.let { operation ->
                runOperation(operation)
                runQueue()
            }
        } finally {
            runLock.unlock()
        }
    }

    /**
     * Runs the next ready Operation
     */
    fun runSingle() {
        nextReadyOperation()?.let { operation ->
            runOperation(operation)
        }
    }

    private fun nextReadyOperation(): Operation? {
        synchronized(operationQueue) {
            val iterator = operationQueue.descendingIterator()
            while (iterator.hasNext()) {
                val operation = iterator.next()
                if (operation.status == OperationStatus.READY) {
                    iterator.remove()
                    return operation
                }
            }
            return null
        }
    }

    /**
     * Async operations are launched in the scope without waiting, so the pass moves on to the next
     * one. With no scope, async operations run synchronously here too.
     */
    private fun runOperation(operation: Operation) {
        scope?.let { s ->
            if (operation.async) {
                s.launch(dispatcher) {
                    operation.runAsync()
                }
                return
            }
        }

        operation.run()
    }

}
