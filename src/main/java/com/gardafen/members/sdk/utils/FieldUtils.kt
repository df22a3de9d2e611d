/*
 * Extension functions and properties that answer questions about a Field: which option flags its
 * params list holds, whether its links count as real links, what its field_data JSON carries, and
 * what is nested under it. Nested fields are reached through fieldLayouts and their
 * containerFields, and allFields, allViews, all and findFieldBy walk that tree depth-first,
 * visiting a parent before its children. Values in field_data are read through
 * Misc.fieldDataObject and are either cast or, for JSON objects, handed to a deserializer
 * registered in JsonDeserializableContainer. The FieldUtils object repeats a subset as static
 * methods that forward to the extensions.
 */
package com.gardafen.members.sdk.utils

import android.view.View
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import kotlin.jvm.JvmName
import org.json.JSONObject

const val FIELD_PARAMS_KEY = "params"

/**
 * isSystemMessage is true when params holds at least one of these entries.
 */
private val SYSTEM_MESSAGE_PARAMS = arrayOf(
    "TDFieldOptionMessagingAutoResponse",
    "TDFieldOptionMessagingActionList",
    "TDFieldOptionMessagingSystem"
)

fun Field.isActionable() = action != null || clickActionListener != null
fun Field.isLinkable() = title != null && links?.isNotEmpty() ?: false
/**
 * Elvis binds tighter than &&, so links!! is only reached after links is known to be non-null and
 * non-empty.
 */
fun Field.isRealLinkable() =
    title != null && links?.isNotEmpty() ?: false && links!!.any { it.isRealLink() && containsLinkInTitle(it) }

/**
 * True only for exactly one link whose string equals the field text ignoring case; links!! runs
 * only after the size check passes.
 */
fun Field.isFullyLinkable() =
    title != null && links?.size == 1 && links!![0].string.equals(text.toString(), true)

/**
 * Because && binds tighter than ||, this is (actionable and action.type non-empty) or the
 * isRealLinkable condition, so a clickActionListener with a null action does not count on its own.
 */
fun Field.isFocusable() =
    (action != null || clickActionListener != null) && action?.type?.isNotEmpty() ?: false ||
        title != null && links?.isNotEmpty() ?: false && links!!.any { it.isRealLink() && containsLinkInTitle(it) }
/**
 * Read as (links?.size ?: 0) > 1, so null links give 0 and false.
 */
val Field.hasMoreThanOneLink get() = links?.size ?: 0 > 1
val Field.hasAccessibilityLabel get() = accessibilityLabel.isNullOrBlank().not()
val Field.hasAccessibilityHint get() = accessibilityHint.isNullOrBlank().not()

fun Field.isSystemMessage() = SYSTEM_MESSAGE_PARAMS.intersect(params.toSet()).isNotEmpty()

var Field.fieldData: JSONObject?
    get() = data["field_data"] as? JSONObject
    set(value) {
        data["field_data"] = value
    }

val Field.minLength get() = Misc.fieldDataObject(this, "min_length") as? Int
val Field.maxLength get() = Misc.fieldDataObject(this, "max_length") as? Int
/**
 * optInt gives 0 for a missing or non-numeric value, and takeIf turns 0 or a negative into null,
 * so "3" gives 3 but a missing key gives null.
 */
val Field.numberOfLines get() = fieldData?.optInt("fieldOptionNumberOfLines")?.takeIf { it > 0 }

/**
 * Links whose url equals this exact string are not treated as real links by isRealLinkable and
 * isFocusable.
 */
fun Link.isRealLink() = url != "http://bold"

/**
 * Parsed as (… ?: false) == true, so a null link, null link string or null title all give false;
 * the match is a case-sensitive substring search in title.
 */
fun Field.containsLinkInTitle(link: Link?) = link?.string?.let { title?.contains(it) } ?: false == true

/**
 * Reified V lets the as? cast check the real view type, so a missing name or a view of another
 * type both give null.
 */
inline fun <reified V : View> BaseViewController.findFieldByName(name: String): V? {
    return fields[name] as? V
}

/**
 * Pre-order list with the receiver first, then each container field's own subtree in layout order;
 * for A holding B (which holds C) and then D, the result is [A, B, C, D].
 */
fun Field.allFields(): List<Field> {
    val stack = mutableListOf<Field>()
    stack.add(this)
    this.fieldLayouts?.forEach { layout ->
        layout.containerFields?.forEach { cf -> stack.addAll(cf.allFields()) }
    }
    return stack
}

/**
 * Fields without a view add nothing themselves, but the views of their nested fields are still
 * collected.
 */
fun Field.allViews(): List<View> {
    val views = mutableListOf<View>()

    this.view?.let {
        views.add(it)
    }

    fieldLayouts?.forEach {
        it.containerFields?.forEach { field ->
            field.view?.let { view ->
                views.add(view)
            }
            // The recursive call puts the child's own view first, and that view was just added
            // above, so drop(1) keeps it from appearing twice.
            views.addAll(field.allViews().let { if (field.view != null) it.drop(1) else it })
        }
    }

    return views
}

/**
 * Flattens each field with allFields, keeping list order, so every root is followed by its whole
 * subtree.
 */
fun List<Field>.all(): List<Field> {
    val expandedList = mutableListOf<Field>()
    this.forEach { field ->
        expandedList.addAll(field.allFields())
    }
    return expandedList
}

/**
 * Returns the first match or null; with onlyRootLevel false, a field's nested fields are searched
 * before its next sibling, so for [A holding B, C] where B and C both match, the result is B,
 * while the default gives C.
 */
fun Collection<Field>.findFieldBy(onlyRootLevel: Boolean = true, predicate: (Field) -> Boolean): Field? {
    this.forEach { f ->
        if (predicate(f)) return f

        if (!onlyRootLevel)
            f.fieldLayouts?.forEach { layout ->
                (layout?.containerFields?.findFieldBy(onlyRootLevel, predicate))?.let { return@findFieldBy it }
            }
    }
    return null
}

fun Field?.hasParam(param: String) = this?.params?.contains(param) ?: false
/**
 * False for a null receiver, null params, or an empty vararg.
 */
fun Field?.hasAnyParams(vararg params: String) = this?.params?.let { fieldParams -> params.any { fieldParams.contains(it) } } ?: false

// Deserializes JSON field data with the registered deserializer for T, otherwise returns the raw value if it is a T.
inline fun <reified T : Any> Field.getFieldDataValue(key: String): T? {
    val value = Misc.fieldDataObject(this, key)
    // Only JSON objects go through a deserializer; other values skip straight to the cast below.
    if (value is JSONObject) {
        val container = JsonDeserializableContainer
        // A missing registration throws inside runCatching, so it is logged and becomes null
        // instead of propagating.
        val deserializable = runCatching {
            container.jsonDeserializableMap[T::class] as JsonDeserializable<T>?
                ?: throw IllegalStateException(
                    "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure { Logger.TDLogE(container, it.message) }.getOrNull()
        // When no deserializer exists or it yields null, control falls through to the cast, which
        // for a JSONObject only succeeds when T is JSONObject or a supertype.
        deserializable?.fromJsonOrNull(value)?.let { return it }
    }
    return value as? T
}

fun Field.addToActionData(key: String, value: Any?) {
    // Without an action, the call does nothing.
    val action = action ?: return

    val data = action.data ?: JSONObject()
    // Android's JSONObject.put removes the key when value is null and throws JSONException for NaN
    // or infinite numbers.
    data.put(key, value)
    // Needed when action.data was null, so the new object is attached to the action.
    action.data = data
}
fun Field.copy(): Field =
    deepCopy(fields, screen, screenFooter, screenHiddenFields, conditional)

/**
 * A null or blank label falls back to title, which may itself be null.
 */
val Field.accessibilityLabelOrTitle get() = accessibilityLabel?.takeIf(String::isNotBlank) ?: title
val Field.accessibilityLabelOrName get() = accessibilityLabel?.takeIf(String::isNotBlank) ?: name

/**
 * Java sees the getter as hasAsyncValidation instead of the default getHasAsyncValidation.
 */
@get:JvmName("hasAsyncValidation")
val Field.hasAsyncValidation get() = params?.contains("TDFieldOptionAsyncValidation") == true
/**
 * Each flag below is true only when params is non-null and contains that exact entry.
 */
val Field.isHeading get() = params?.contains("TDFieldOptionHeading") == true
val Field.isOptional get() = params?.contains("TDFieldOptionIsOptional") == true
val Field.isHTML get() = params?.contains("TDFieldOptionHTML") == true
val Field.isMarkdown get() = params?.contains("TDFieldOptionMarkdown") == true
val Field.isOptionLink get() = params?.contains("TDFieldOptionIsLink") == true
val Field.isDatePicker get() = params?.contains("TDFieldOptionDatePicker") == true
val Field.hasMaxLinesLimit get() = params?.contains("TDFieldOptionNumberOfLines") == true
val Field.shouldReturnArray get() = params?.contains("TDFieldOptionReturnArray") == true
val Field.isAgreement get() = params?.contains("TDFieldOptionIsAgreement") == true
val Field.shouldReturnFullBool get() = params?.contains("TDFieldOptionReturnFullBool") == true
val Field.shouldHideTitle get() = params?.contains("TDFieldOptionHideTitle") == true
val Field.shouldShowDividerBetweenItems get() = params?.contains("TDFieldOptionShowDividerBetweenItems") == true
val Field.hasBottomDivider get() = params?.contains("TDFieldOptionHasBottomDivider") == true
val Field.isLocked get() = params?.contains("TDFieldOptionLocked") == true
val Field.isShowHidePassword get() = params?.contains("TDFieldOptionShowHidePassword") == true || params?.contains("TDFieldOptionShowPasswordButton") == true
val Field.hasOptionIgnore get() = params?.contains("TDFieldOptionIgnore") == true
val Field.isViewOnly get() = params?.contains("TDFieldOptionViewOnly") == true
val Field.canClearInput get() = params?.contains("TDFieldOptionIconClearInput") == true
val Field.isInternationalFormat get() = params?.contains("TDFieldOptionInternationalFormat") == true
val Field.isPhoneInternational get() = params?.contains("TDFieldOptionPhoneInternationalFormat") == true
val Field.isPhoneNumber get() = params?.contains("TDFieldOptionPhoneNumber") == true
val Field.showCharacterCounter get() = params?.contains("TDFieldOptionShowCharacterCounter") == true
val Field.isCreditCardExpDate get() = params?.contains("TDFieldOptionCreditCardExpDate") == true
val Field.isSearch get() = params?.contains("TDFieldOptionSearch") == true
/**
 * True for either the locked or the view-only entry, so it overlaps isLocked and isViewOnly.
 */
val Field.isInputDisabled get() = params?.contains("TDFieldOptionLocked") == true || params?.contains("TDFieldOptionViewOnly") == true
val Field.isSelectSingleChip get() = params?.contains("TDFieldOptionSelectSingleSuggestionChip") == true
val Field.isChipToggle get() = params?.contains("TDFieldOptionToggleSuggestionChip") == true
val Field.isHidden get() = params?.contains("TDFieldOptionHidden") == true
val Field.isNotAccessible get() = params?.contains("TDFieldOptionIsNotAccessible") == true
val Field.isCountryPhoneNumber get() = params?.contains("TDFieldOptionCountryPhoneNumber") == true
val Field.isCountryPickerDisabled get() = params?.contains("TDFieldOptionDisabledCountryPicker") == true
val Field.isFocusForWrapperOnly get() = params?.contains("TDFieldOptionFocusForWrapperOnly") == true
/**
 * Checks the same entry as isInternationalFormat: day-first order when present, month-first
 * otherwise.
 */
val Field.datePattern: String get() = if (params?.contains("TDFieldOptionInternationalFormat") == true) "dd/MM/yyyy" else "MM/dd/yyyy"

fun Field.fieldDataObject(key: String): Any? = Misc.fieldDataObject(this, key)

/**
 * The functions above for callers that name the file, as FieldUtils.getFieldData(field).
 */
object FieldUtils {
    // @JvmStatic makes each member a static method on FieldUtils, and each one only forwards to
    // the matching extension.
    @JvmStatic fun getFieldData(field: Field) = field.fieldData
    @JvmStatic fun getMinLength(field: Field) = field.minLength
    @JvmStatic fun getMaxLength(field: Field) = field.maxLength
    @JvmStatic fun getNumberOfLines(field: Field) = field.numberOfLines
    @JvmStatic fun getDatePattern(field: Field) = field.datePattern
    @JvmStatic fun getAccessibilityLabelOrTitle(field: Field) = field.accessibilityLabelOrTitle
    @JvmStatic fun getAccessibilityLabelOrName(field: Field) = field.accessibilityLabelOrName
    @JvmStatic fun hasAsyncValidation(field: Field) = field.hasAsyncValidation
    @JvmStatic fun isHeading(field: Field) = field.isHeading
    @JvmStatic fun isRealLinkable(field: Field) = field.isRealLinkable()
    @JvmStatic fun isSystemMessage(field: Field) = field.isSystemMessage()
    @JvmStatic fun containsLinkInTitle(field: Field, link: Link?) = field.containsLinkInTitle(link)
    @JvmStatic fun addToActionData(field: Field, key: String, value: Any?) = field.addToActionData(key, value)
    @JvmStatic fun copy(field: Field) = field.copy()
    @JvmStatic fun allFields(field: Field) = field.allFields()
    @JvmStatic fun allViews(field: Field) = field.allViews()
    @JvmStatic fun all(fields: List<Field>) = fields.all()
    // With no @JvmOverloads, Java callers must pass onlyRootLevel themselves, and the predicate
    // arrives as a Kotlin function object.
    @JvmStatic fun findFieldBy(fields: Collection<Field>, onlyRootLevel: Boolean = true, predicate: (Field) -> Boolean) =
        fields.findFieldBy(onlyRootLevel, predicate)
}
