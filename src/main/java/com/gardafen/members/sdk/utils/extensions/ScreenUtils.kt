/*
 * Screen extensions that read screen data, look up fields across the main and footer lists, and
 * drop the views of fields flagged for deletion on back press; the ScreenUtils object exposes
 * several of them as static methods. The flag check and the view removal match the same
 * TDFieldOptionDeleteOnBackPressed param, so containsOnCloseDeleteField turns false once
 * deleteOnBackPressedViews has cleared those views.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.View
import android.view.ViewGroup

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer

import org.json.JSONObject

inline fun <reified T : Any> com.gardafen.members.sdk.data.Screen.getScreenDataValue(key: String): T? {
  // Only a JSONObject is deserialized; any other value is cast straight to T, and because T is
  // reified the cast throws ClassCastException on a type mismatch.
  return when (val value = Misc.screenDataObject(this, key)) {
    // A missing deserializer is logged and the raw value is returned instead
    is JSONObject -> runCatching {
      // A registered deserializer whose fromJsonOrNull gives null also falls back to casting the
      // raw JSONObject, which only succeeds when T accepts a JSONObject.
      JsonDeserializableContainer.jsonDeserializableMap[T::class] as JsonDeserializable<T>?
        ?: throw IllegalStateException(
          "No [" + JsonDeserializable::class.simpleName + "] found for class " + T::class +
            ". It should be added manually to " + JsonDeserializableContainer::class.qualifiedName +
            ".jsonDeserializableMap"
        )
    }.onFailure {
      Logger.TDLogE(JsonDeserializableContainer, it.message)
    }.getOrNull()?.fromJsonOrNull(value) ?: value as T
    else -> value as T
  }
}

/**
 * True if at least one main field has conditional rules; footer fields are not checked.
 */
fun com.gardafen.members.sdk.data.Screen.hasFieldsWithConditionalRules(): Boolean =
  this.fields.any { it.rules.isNotEmpty() }

/**
 * The safe cast gives null when data is null or the stored value is not a JSONObject.
 */
val com.gardafen.members.sdk.data.Screen.screenData: JSONObject?
  get() = this.data?.get("screen_data") as? JSONObject?

fun com.gardafen.members.sdk.data.Screen.deleteOnBackPressedViews() {
  // Only main fields are scanned, not footer fields.
  fields.filter {
    it.params.contains("TDFieldOptionDeleteOnBackPressed")
  }.forEach {
      // Remove view from its parent container
      (it.view?.parent as? ViewGroup)?.removeView(it.view)
      // Clearing the reference after removal keeps containsOnCloseDeleteField false for this field
      // until a new view is set.
      it.view = null
    }
}

@get:JvmName("containsOnCloseDeleteField")
val com.gardafen.members.sdk.data.Screen.containsOnCloseDeleteField: Boolean
  get() =
    fields.filter {
      it.params.contains("TDFieldOptionDeleteOnBackPressed")
    }.any {
      it.view != null
    }

/**
 * Main and footer fields are joined here and includeFooterFields is passed on for
 * FieldUtils.findFieldBy to apply; the found view is cast to T, throwing if it has another type,
 * and a missing field or view gives null.
 */
inline fun <reified T: View> com.gardafen.members.sdk.data.Screen.findFieldView(
  includeFooterFields: Boolean = true,
  noinline predicate: (Field) -> Boolean): T? =
  FieldUtils.findFieldBy(fields + footerFields, includeFooterFields, predicate)?.view as T?

fun com.gardafen.members.sdk.data.Screen.findFieldByName(name: String, includeFooterFields: Boolean = true): Field? {
  return FieldUtils.findFieldBy(fields + footerFields, includeFooterFields) {
    it.name == name
  }
}

/**
 * Builds a new list on each read, with main fields first.
 */
val com.gardafen.members.sdk.data.Screen.allFields: List<Field>
  get() = fields + footerFields

/**
 * The functions above for callers that name the file, as ScreenUtils.getAllFields(screen).
 */
object ScreenUtils {
  @JvmStatic fun getScreenData(screen: com.gardafen.members.sdk.data.Screen) = screen.screenData
  @JvmStatic fun getAllFields(screen: com.gardafen.members.sdk.data.Screen) = screen.allFields
  @JvmStatic fun containsOnCloseDeleteField(screen: com.gardafen.members.sdk.data.Screen) = screen.containsOnCloseDeleteField
  @JvmStatic fun deleteOnBackPressedViews(screen: com.gardafen.members.sdk.data.Screen) = screen.deleteOnBackPressedViews()
  @JvmStatic fun hasFieldsWithConditionalRules(screen: com.gardafen.members.sdk.data.Screen) = screen.hasFieldsWithConditionalRules()
}
