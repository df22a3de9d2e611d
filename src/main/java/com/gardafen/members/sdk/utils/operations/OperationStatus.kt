/*
 * Lists the states an operation can be in and which moves between them are allowed.
 */
package com.gardafen.members.sdk.utils.operations

/**
 * The statuses an Operation can currently be in
 */
enum class OperationStatus {
    /**
     * Pre-work state
     */
    READY,

    /**
     * Pre-work state
     */
    NOT_READY,

    /**
     * Work state
     */
    EXECUTING,

    /**
     * Completion state
     */
    CANCELLED,
    FAILED,
    SUCCESS;

    fun isCompletionState(): Boolean {
        return listOf(CANCELLED, FAILED, SUCCESS).contains(this)
    }

    fun canTransitionTo(toState: OperationStatus): Boolean {
        return validTransition(this, toState)
    }

    companion object {

        /**
         * Completion states have no entry, so every move out of them is refused. For example,
         * SUCCESS to READY gives false, and so does READY to CANCELLED, since only EXECUTING may
         * reach a completion state.
         */
        private val validTransitions: Map<OperationStatus, List<OperationStatus>> = mapOf(
            NOT_READY to listOf(READY),
            READY to listOf(NOT_READY, EXECUTING),
            EXECUTING to listOf(CANCELLED, FAILED, SUCCESS),
        )

        fun validTransition(fromState: OperationStatus, toState: OperationStatus): Boolean {
            return validTransitions[fromState]?.contains(toState) ?: false
        }
    }
}
