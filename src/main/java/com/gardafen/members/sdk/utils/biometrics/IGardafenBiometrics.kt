package com.gardafen.members.sdk.utils.biometrics

interface IGardafenBiometrics {
    /**
     * Whether the active device is able to support biometrics
     */
    fun isHardwareReady(): Boolean

    /**
     * Whether the active device has the necessary hardware to support biometrics and, if any is configured and active on the device
     */
    fun isEverythingReady(): Boolean

    /**
     * Receives the prompt outcome. The meaning of code is left to the implementation.
     */
    interface BiometricsResult {
        fun onResult(success: Boolean, code: Int)
    }

    /**
     * The [BiometricType] supported by the device
     */
    fun supportedBiometricType(): BiometricType

    /**
     * The shown implementation returns the name of a BiometricType constant.
     */
    fun supportedBiometrics(): String

    /**
     * Show the biometric OS dialog
     */
    fun showPrompt(listener: BiometricsResult)

    /**
     * Hide the biometric OS dialog
     */
    fun hidePrompt()
}
