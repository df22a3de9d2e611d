/*
 * Builds the PIN and biometrics settings screen, where a switch mirrors whether the current user
 * has biometrics turned on and an added text field explains when biometrics cannot be used.
 * setupScreenWithData fills the switch field model and appends the help field before the base
 * class builds the views, then syncs the switch and attaches its listener. Turning the switch on
 * only starts a prompt, and the setting is stored as enabled in onBiometricResult on success;
 * turning it off stores false at once. Resuming refreshes the models and views, and pausing hides
 * any modal.
 */
package com.gardafen.members.sdk.controllers

import android.view.View
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.User
import com.gardafen.members.sdk.utils.biometrics.BiometricType
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.FormCellWithSwitch
import com.gardafen.members.sdk.views.TDSwitch

/**
 * Pin & Biometrics settings ViewController.
 */
class PinTouchIDSettingsViewController : BaseViewController() {

    companion object {
        const val NAME = "PinTouchIDSettingsViewController"
    }

    /**
     * Field named "touchIDSwitch"; when the screen has none, the value and view updates return
     * early.
     */
    private var biometricsField: Field? = null
    private var biometricsTextField: Field? = null

    override fun setupScreenWithData(screen: Screen) {
        // Assigned first because addBiometricsTextField appends to screenData.fields before the
        // base setup runs.
        screenData = screen

        biometricsField = Field.getFieldByName(screen.fields, "touchIDSwitch")

        handleBiometricsValues()
        addBiometricsTextField()
        super.setupScreenWithData(screen)
        handleBiometricsField()

        val fcws: FormCellWithSwitch? = fields["touchIDSwitch"] as FormCellWithSwitch?

        fcws?.setOnCheckedChangeListener(object : TDSwitch.OnCheckedChangeListener {
            override fun onCheckedChanged(tds: TDSwitch?, isChecked: Boolean) {
                biometricsSwitchDidChange(isChecked)
            }
        })
    }

    /**
     * A supported biometric type gets the "currently unavailable" text, and NONE gets the text
     * asking the user to enable it, with the name filled into both placeholders.
     */
    private fun addBiometricsTextField() {
        val biometricsTextField = Field()
        biometricsTextField.type = "text"
        val biometricName = mainAct.biometrics.supportedBiometricType().localizedDisplayName()
        biometricsTextField.title =
            if (mainAct.biometrics.supportedBiometricType() != BiometricType.NONE) {
                StringUtils.localized(
                    "%s is currently unavailable on this device. Please try again another time.",
                    biometricName
                )
            } else {
                StringUtils.localized(
                    "To use %s for the app, you must first have %s enabled on your device.",
                    biometricName,
                    biometricName
                )
            }

        this@PinTouchIDSettingsViewController.biometricsTextField = biometricsTextField
        screenData.fields.add(biometricsTextField)
    }

    private fun handleBiometricsField() {
        val fcws: FormCellWithSwitch = (biometricsField?.view as? FormCellWithSwitch) ?: return

        if (mainAct.biometrics.isHardwareReady()) {
            // The listener is detached while setChecked runs, so the programmatic change does not
            // reach biometricsSwitchDidChange and start a prompt.
            val listener: TDSwitch.OnCheckedChangeListener? = fcws.getCheckedChangeListener()
            fcws.setOnCheckedChangeListener(null)
            fcws.setChecked(isBiometricsEnabledForUser())
            fcws.setOnCheckedChangeListener(listener)
            fcws.setEnabled(true)
            biometricsTextField?.view?.visibility = View.GONE
        } else {
            // Without ready hardware, the switch is disabled and the help text is shown.
            fcws.setEnabled(false)
            biometricsTextField?.view?.visibility = View.VISIBLE
        }
    }

    private fun isBiometricsEnabledForUser(): Boolean {
        val currentUser: User? = ApiInstance.data?.currentUser()
        return currentUser != null && currentUser.hasBiometricsEnabled()
    }

    /**
     * Writes "Y" or "N" into the field text and, when options exist, into the first option's name
     * and value; the title uses the supported biometric name.
     */
    private fun handleBiometricsValues() {
        if (biometricsField == null) return

        val isEnabled: Boolean = isBiometricsEnabledForUser()
        val enabledOrDisabledValue = if (isEnabled) "Y" else "N"

        val biometricField: Field = biometricsField ?: return
        biometricsField!!.title = StringUtils.localized(
            "Use %s",
            mainAct.biometrics.supportedBiometricType().localizedDisplayName()
        )
        biometricField.text = enabledOrDisabledValue

        if (biometricField.options.size > 0) {
            val option: FieldOption = biometricField.options[0]
            option.name = enabledOrDisabledValue
            option.value = enabledOrDisabledValue
        }
    }

    private fun biometricsSwitchDidChange(enabled: Boolean) {
        // Changes are ignored unless the main activity is resumed.
        if (!MainActivity.isMainActResumed) return

        if (enabled) {
            promptBiometrics()
        } else {
            val user: User? = ApiInstance.data.currentUser()
            if (user != null) {
                user.setBiometricsEnabled(false)
            }
        }
    }

    override fun onBiometricResult(success: Boolean, authCode: Int) {
        if (success) {
            val user: User? = ApiInstance.data.currentUser()

            if (user != null) {
                user.setBiometricsEnabled(true)
            }
        } else {
            // On failure, the switch is reset to the stored setting before the base handling runs.
            handleBiometricsField()
            super.onBiometricResult(success, authCode)
        }
    }

    override fun onActivityResumed() {
        super.onActivityResumed()
        handleBiometricsValues()
        if (header != null) {
            header!!.setText(screenData.title)
        }
        handleBiometricsField()
    }

    override fun onActivityPaused() {
        navigationController.hideModalScreen()
    }
}
