package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import kotlin.jvm.JvmField

/**
 * Specialized view controller for the biometric authentication prompt.
 * This class extends [BaseViewController] and is responsible for handling results from biometric
 * authentication dialogs and updating the user's biometric settings.
 */
internal class BiometricsViewController : BaseViewController() {

    companion object {
        @JvmField
        var NAME = "BiometricsViewController"
    }

    /**
     * Handles the result of a biometric authentication prompt.
     *
     * If the authentication was successful, this method calls [enableBiometrics] to update the
     * user's settings. Otherwise, it delegates to the superclass for default handling.
     *
     * @param success `true` if the authentication was successful, `false` otherwise.
     * @param result The result of the authentication (e.g., success, canceled, or error).
     */
    override fun onBiometricResult(success: Boolean, result: Int) {
        // A failed or cancelled prompt leaves the user's setting unchanged and falls back to the
        // default handling.
        if (success)
            enableBiometrics()
        else
            super.onBiometricResult(success, result)
    }

    /**
     * Enables biometric authentication for the current user.
     * This is called after the user successfully completes the biometric prompt.
     */
    private fun enableBiometrics() {
        // When no user is signed in, the flag is simply not set, but the screen action below still
        // runs.
        ApiInstance.data.currentUser()?.let {
            it.setBiometricsEnabled(true)
        }
        // The screen action runs only after the flag is set, so the next screen sees biometrics as
        // enabled.
        screenActionRequested()
    }
}
