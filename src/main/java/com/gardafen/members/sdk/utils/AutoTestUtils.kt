package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.controllers.shared.BaseViewController

/**
 * This class allows additional debugging to be performed for automated testing
 */
object AutoTestUtils {

    /**
     * Intentionally empty; the shown hooks exist so callers can invoke them without any effect
     * here.
     */
    @JvmStatic
    fun addAppVersionView(vc: BaseViewController, position: Int) {
        // Do nothing
    }

    @JvmStatic
    fun addEnvironmentInfoView(vc: BaseViewController, position: Int) {
        // Do nothing
    }

    @JvmStatic
    fun addSwitchServerButton(vc: BaseViewController, position: Int) {
        // Do nothing
    }

}
