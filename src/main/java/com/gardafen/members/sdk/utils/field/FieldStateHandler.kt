/*
 * Applies field states to the views that getViews returns. For each non-empty state, it picks the
 * views whose property-aware tags match the state's tags. Each property is first offered to the
 * view itself when the view implements IFieldPropertyAware, and otherwise goes to a default
 * handler looked up by property type. handleDefault is open, so subclasses can change that
 * fallback.
 */
package com.gardafen.members.sdk.utils.field

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.field.FieldState
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.ViewUtils

open class FieldStateHandler(
    private val getViews: () -> Set<View>,
    private val propertyDefaultHandlersProvider: IPropertyDefaultHandlersProvider,
) : IFieldStateHandler {

    /**
     * Same as the primary constructor, with the two arguments in reversed order.
     */
    constructor(
        provider: IPropertyDefaultHandlersProvider,
        getViews: () -> Set<View>,
    ) : this(getViews, provider)

    override fun handleStates(states: List<FieldState>) {
        Logger.TDLogD(this, "Filtering non empty states. States list size ${states.size}.")
        val filteredStates = states.filter { it.isNotEmpty }
        // Returning here means getViews is not called when there is nothing to apply; otherwise it
        // is called once, so every state in the batch works on the same view set.
        if (filteredStates.isEmpty()) return

        val views = getViews()
        Logger.TDLogD(this, "Handling states. States list size: ${states.size}, views list size: ${views.size}.")
        filteredStates.forEach { state ->
            handleStateInternal(views, state)
        }
    }

    override fun handleState(state: FieldState) {
        if (!state.isNotEmpty) return

        val views = getViews()
        Logger.TDLogD(this, "Handling state. Views list size: ${views.size}.")
        handleStateInternal(views, state)
    }

    private fun handleStateInternal(views: Set<View>, state: FieldState) {
        if (!state.isNotEmpty) return

        Logger.TDLogD(this, "Filtering views by Property aware Tag.")
        // A view is kept only if it carries a tag from state.tags. It is also dropped if it is an
        // IErrorHandler that is not currently in error status while skipIfNotErrorStatus is set
        // and validation is handled by the action state.
        val filteredViews = views.filter {
            //in some cases we need to skip update if there is no error in the field
            val skipDueAlternateErrorViewIsNotInErrorStatus =
                (it is IErrorHandler &&
                        state.skipIfNotErrorStatus &&
                        ViewUtils.isValidationHandledByActionState(it)
                        && !it.isErrorStatus())

            ViewUtils.containsPropertyAwareTags(it, fieldProperties = state.tags) &&
                    !skipDueAlternateErrorViewIsNotInErrorStatus
        }
        filteredViews.forEach { view ->
            if (view is IFieldPropertyAware) {
                Logger.TDLogD(this, "Applying properties to IFieldPropertyAware view.")
                // Properties the view rejects (applyProperty returns false) fall back to the
                // default handlers; with properties A and B where only A is applied, only B
                // reaches handleDefault.
                val defaultProperties = mutableListOf<FieldProperty>()
                state.properties.forEach { property ->
                    val isApplied = view.applyProperty(property)
                    if (!isApplied) {
                        defaultProperties.add(property)
                    }
                }
                handleDefault(view, defaultProperties)
            } else {
                handleDefault(view, state.properties)
            }
        }
    }

    protected open fun handleDefault(view: View, properties: List<FieldProperty>) {
        if (properties.isNotEmpty()) {
            Logger.TDLogD(this, "Applying properties with default handlers.")
            properties.forEach { property ->
                val handler = propertyDefaultHandlersProvider.getHandler(property)
                // A property with no registered handler is logged as a warning and skipped.
                if (handler != null) {
                    handler.handle(view, property.value, property.data)
                } else {
                    Logger.TDLogW(this,"Unable to find handler for property")
                }
            }
        }
    }
}
