/*
 * Lists biometric kinds with localized names, where face and iris share one and NONE and MULTIPLE
 * share a generic one.
 */
package com.gardafen.members.sdk.utils.biometrics

import com.gardafen.members.sdk.utils.extensions.StringUtils

enum class BiometricType {
    FINGERPRINT,
    FACE,
    IRIS,
    NONE,
    MULTIPLE,
    ;

    fun localizedDisplayName(): String {
        return StringUtils.localizedOrEmpty(when (this) {
            FINGERPRINT -> "Fingerprint"
            FACE, IRIS -> "Face"
            NONE, MULTIPLE -> "Biometric Auth"
        })
    }
}
