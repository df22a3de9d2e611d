package com.gardafen.members.sdk.utils.operations

/**
 * An abstract class for describing a single task that should run in Background
 *
 * Subclasses should be capable of execute a single unit of independent work in atomic style where exception
 * count affect the entire action instead of be happening in the middle of it.
 *
 * The [work] or [workAsync] function, is responsible to report successful or unsuccessful completion.
 *
 * Declare async state carefully!
 * Enable [async] state only in the rare cases when Operation is suspend friendly,
 * default mode is controlled thread usage and may fall in thread race otherwise.
 *
 * @property async Allows choose run mode for operation
 * @property priority [Priority] used for execution ordering
 * @property dependencies [OperationStatus] required for readiness
 * @property status Operation status type
 */
abstract class Operation : Comparable<Operation> {
    // Property variables
    /**
     * Selects the run mode of the operation
     */
    open val async = false

    /**
     * Assigned queue that may trigger readiness state for Operation
     */
    private var operationQueue: OperationQueue? = null

    /**
     * Operation status type
     * Intercept variable to block unwanted transitioning
     */
    var status: OperationStatus = OperationStatus.READY
        private set(value) {
            // Every status change, including the one returned by work, is checked against the
            // allowed transitions, so an illegal result throws instead of being stored.
            if (!field.canTransitionTo(value)) {
                throw IllegalStateException("Illegal operation status transition from $field to $value")
            }

            // Override status value
            field = value
            // Notify listeners
            notifyListeners(value)
        }

    /**
     * [Priority] enum for [Operation] execution management
     */
    open val priority = Priority.NORMAL

    /**
     * Contains dependent [OperationStatus] type, when added by [addDependency]
     */
    internal val dependencies = mutableMapOf<Operation, OperationStatus>()

    /**
     * Collected listeners that listen to Operation state modification
     */
    private val statusListeners = mutableListOf<StatusListener>()

    // Variables for overrides in subclasses
    /**
     * Performs the operation's work synchronously.
     *
     * @return operation result status
     */
    @Throws(UnsupportedOperationException::class)
    protected open fun work(): OperationStatus {
        throw UnsupportedOperationException("method not defined")
    }

    @Throws(UnsupportedOperationException::class)
    protected open suspend fun workAsync(): OperationStatus {
        throw UnsupportedOperationException("method not defined")
    }

    // Public methods
    fun run() {
        preExecute()
        // The value returned by work becomes the status and is passed to listeners before
        // postExecute checks it.
        status = work()
        postExecute()
    }

    suspend fun runAsync() {
        preExecute()
        status = workAsync()
        postExecute()
    }

    /**
     * Adds another Operation in a form of dependency
     */
    fun addDependency(dependency: Operation, desiredStatus: OperationStatus = OperationStatus.SUCCESS) {
        // Only add a dependency if it hasn't already reached the desired status.
        if (dependency.status != desiredStatus) {
            dependencies[dependency] = desiredStatus
            // Set status to NOT_READY now that a dependency has been added
            if (status != OperationStatus.NOT_READY) {
                status = OperationStatus.NOT_READY
            }
            dependency.addListener(object : StatusListener {
                override fun onStatusUpdate(status: OperationStatus) {
                    // Only the desired status counts; a dependency ending in any other status
                    // leaves this operation waiting.
                    if (status == desiredStatus) {
                        // The listener removes itself; notifyListeners iterates a copy of
                        // statusListeners.
                        removeListener(this)
                        dependencies.remove(dependency)
                        checkReady()
                    }
                }
            })
        }
    }

    /**
     * Adds listener to Operation state changes
     */
    fun addListener(listener: StatusListener) {
        statusListeners.add(listener)
    }

    /**
     * Removes listener to Operation state changes
     */
    fun removeListener(listener: StatusListener) {
        statusListeners.remove(listener)
    }

    /**
     * Called when an operation has been added to an operation queue.
     * *this is called by queue when enqueued*
     */
    fun linkToQueue(queue: OperationQueue) {
        this.operationQueue = queue
    }

    /**
     * Switches Operation state to execution ready
     */
    internal fun checkReady() {
        // Readiness needs every dependency cleared; the queue is told only on the NOT_READY to
        // READY change.
        if (status == OperationStatus.NOT_READY && dependencies.isEmpty()) {
            status = OperationStatus.READY
            operationQueue?.operationReadied()
        }
    }

    // Private helper functions
    private fun preExecute() {
        // Runs the transition check, so running an operation that is not in a state allowed to
        // move to EXECUTING throws.
        status = OperationStatus.EXECUTING
    }

    private fun postExecute() {
        // A work result that is not a completion state throws here after listeners were already
        // notified of it.
        if (!status.isCompletionState()) {
            throw IllegalStateException("Operation completed with status $status instead of completion status.")
        }
    }

    private fun notifyListeners(status: OperationStatus) {
        statusListeners.toList().forEach { it.onStatusUpdate(status) }
    }

    /**
     * Compares this object with the specified object for order.
     * @param other object to compare with current Operation.
     * @return 0 for the same operation, the priority difference if the priorities differ,
     *         -1 otherwise.
     */
    override operator fun compareTo(other: Operation): Int =
        when {
            this === other -> 0
            // The result is the gap between priority values, e.g. HIGH against LOW gives 5.
            this.priority != other.priority -> this.priority.value - other.priority.value
            else -> -1
        }

    interface StatusListener {
        fun onStatusUpdate(status: OperationStatus)
    }

    enum class Priority(val value: Int) {
        /**
         * Used to indicate the Operation's priority is very important.
         */
        HIGHEST(10),

        /**
         * Used to indicate the Operation's priority is important.
         */
        HIGH(7),

        /**
         * Used to indicate the Operation's priority is just normal.
         */
        NORMAL(5),

        /**
         * Used to indicate the Operation's priority is not important.
         */
        LOW(2),

        /**
         * Used to indicate the Operation's priority is the least important.
         */
        LOWEST(0);
    }

}
