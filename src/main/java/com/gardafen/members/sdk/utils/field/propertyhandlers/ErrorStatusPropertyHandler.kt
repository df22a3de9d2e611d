/*
 * Applies an error status only to views that implement IErrorHandler and ignores every other view.
 * The value is lowercased and then parsed strictly, so only "true" or "false" in any letter case
 * has an effect. Null or any other text changes nothing and does not mark the view.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import java.util.Locale
import kotlin.text.toBooleanStrictOrNull
import org.json.JSONObject

/**
 * Sets the error status on a field
 *
 */
class ErrorStatusPropertyHandler: IPropertyDefaultHandler {

    override val type: FieldProperty.Type
        get() = FieldProperty.Type.IS_ERROR_STATUS

    override fun handle(
        view: View,
        newValue: String?,
        dictionary: JSONObject?
    ) {

        fun clearErrorBackground(errorHandler: IErrorHandler){

            // The root locale keeps lowercasing independent of the device language.
            val paramString = (newValue?.lowercase(Locale.ROOT))

            paramString?.toBooleanStrictOrNull()?.let{

                // This flag is set only after a valid boolean is parsed, just before the status is
                // applied.
                ViewUtils.setValidationHandledByActionState(view, true)

                errorHandler.setErrorStatus(it)
            }
        }

        when(view){
            is IErrorHandler -> clearErrorBackground(view)
            else -> return
        }

    }
}
