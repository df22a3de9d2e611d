/*
 * Start and completion both carry an id, so a completion can be matched to the start with the same
 * id.
 */
package com.gardafen.members.sdk.utils;

/**
 * Follows the server-side validation of a field's input. A null error message means the input is
 * valid.
 */
public interface AsyncValidationListener {
    void onInputChanged();

    void onValidationStarted(long id, String text);

    void onValidationCompleted(long id, String errorMessage);
}
