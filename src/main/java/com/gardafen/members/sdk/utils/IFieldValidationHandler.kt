package com.gardafen.members.sdk.utils

/**
 * Interface for rows that can provide validation feedback about their data content.
 */

interface IFieldValidationHandler : IErrorHandler {

    /**
     * Null means there is no message; implementers override it together with isValid.
     */
    fun getFieldErrorMessage(): String? {
        return null
    }

    /**
     * Returns true by default, so a row that does not validate never blocks a form.
     */
    fun isValid(): Boolean {
        return true
    }

}
