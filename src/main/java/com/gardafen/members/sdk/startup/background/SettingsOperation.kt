/*
 * Requests the settings object, applies its colors, translations and palettes to shared app state,
 * and returns the object so the group can pass it on. It runs on every call, with no frequency
 * gate and no request body. A response counts as success only when the call reports success and
 * the body is a JSONObject. Anything else returns FAILED with null data and leaves existing state
 * unchanged.
 */
package com.gardafen.members.sdk.startup.background

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Localization
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.operations.ResultOperation
import com.gardafen.members.sdk.utils.palette.PaletteManager

import org.json.JSONException
import org.json.JSONObject

class SettingsOperation : ResultOperation<JSONObject>() {
    override val async: Boolean
        get() = true

    override suspend fun resultWorkAsync(): OperationResult<JSONObject> {
        val apiCall = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "settings", null, false)

        return if (apiCall.first as Boolean && apiCall.second is JSONObject) {
            Logger.TDLogI(this, "successfully retrieved settings")
            val settings = apiCall.second as JSONObject
            // The color and translation setters each return early when their section is missing,
            // so a settings object without those sections still succeeds.
            setSettingsColors(settings)
            setSettingsTranslations(settings)
            setSettingsPalettes(settings)
            OperationResult(OperationStatus.SUCCESS, settings)
        } else {
            Logger.TDLogE(this, "error retrieving settings")
            OperationResult(OperationStatus.FAILED, null)
        }
    }

    private fun setSettingsTranslations(settings: JSONObject) {
        val translations = settings.optJSONObject("translations") ?: return
        try {
            Localization.parseTranslations(translations)
        } catch (e: JSONException) {
            // Parse errors are logged and swallowed, so bad translations never fail the whole
            // settings result.
            Logger.TDLogI(this@SettingsOperation, "error parsing translations: " + e.message)
        }
    }

    private fun setSettingsColors(settings: JSONObject) {
        val colors = settings.optJSONObject("colors")
        // This is logged before the null check, so a missing colors block is logged as null.
        Logger.TDLogI(this@SettingsOperation, "retrieved settings colors: $colors")

        if (null == colors) return

        // Make sure the color values that we are getting a valid colors
        val errorTextColorHex = colors.optString("error_text_color")
        // -2 is passed as the fallback and then compared against, so only a value that
        // colorFromHex actually returns replaces the current ApiInstance color. Each key below
        // follows the same pattern and otherwise keeps the previous color.
        val errorTextColor = ColorUtils.colorFromHex(errorTextColorHex, -2)

        if (-2 != errorTextColor) {
            ApiInstance.errorTextColor = errorTextColor
        }

        val errorColorHex = colors.optString("error_color")
        val errorColor = ColorUtils.colorFromHex(errorColorHex, -2)

        if (-2 != errorColor) {
            ApiInstance.errorColor = errorColor
        }

        val secondaryColorHex = colors.optString("secondary_color")
        val secondaryColor = ColorUtils.colorFromHex(secondaryColorHex, -2)

        if (-2 != secondaryColor) {
            ApiInstance.secondaryColor = secondaryColor
        }

        val tertiaryColorHex = colors.optString("tertiary_color")
        val tertiaryColor = ColorUtils.colorFromHex(tertiaryColorHex, -2)

        if (-2 != tertiaryColor) {
            ApiInstance.tertiaryColor = tertiaryColor
        }

        val primaryColorHex = colors.optString("primary_color")
        val primaryColor = ColorUtils.colorFromHex(primaryColorHex, -2)

        if (-2 != primaryColor) {
            ApiInstance.primaryColor = primaryColor
        }
    }

    private fun setSettingsPalettes(settings: JSONObject) {
        // Palettes in this response are skipped when PaletteManager is not initialized yet.
        if (PaletteManager.isInitialized) {
            PaletteManager.addPalettesFromSettings(settings)
        }
    }
}
