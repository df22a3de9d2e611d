/*
 * Default biometrics that reports no hardware, no setup and type NONE. The class is open, so
 * subclasses may override these answers.
 */
package com.gardafen.members.sdk.utils.biometrics

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
open class SdkBiometrics : IGardafenBiometrics {
    override fun supportedBiometrics(): String {
        return BiometricType.NONE.toString()
    }

    override fun supportedBiometricType(): BiometricType {
        return BiometricType.NONE
    }

    override fun showPrompt(listener: IGardafenBiometrics.BiometricsResult) {
        // Answers at once with failure and code 0, without showing any dialog.
        listener.onResult(false, 0)
    }

    override fun hidePrompt() {}
    override fun isEverythingReady(): Boolean { return false }
    override fun isHardwareReady(): Boolean { return false }
}
