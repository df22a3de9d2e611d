package com.gardafen.members.sdk.utils

/**
 * Simple Error Handler that manages only the validity status of the Field value
 */
open class DefaultErrorHandler : IErrorHandler {
    /**
     * This flag is the only state kept; subclasses add more state if they need it.
     */
    private var errorStatus = false

    override fun isErrorStatus() = errorStatus

    override fun setErrorStatus(status: Boolean) {
        errorStatus = status
    }
}
