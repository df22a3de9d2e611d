/*
 * Assembles the collaborators for a templated list. It always creates a field builder bound to the
 * controller's data and field keys. A pagination helper is created only when the screen's data
 * holds a pagination model under PAGINATION_KEY, and it comes paired with a PaginationControl for
 * the same screen. The model may arrive as raw JSON, which is parsed through the deserializer
 * registered for TemplatedListPagination, or as an already typed object. With no usable model the
 * caller gets null instead of a helper.
 */
package com.gardafen.members.sdk.utils.template

import com.gardafen.members.sdk.controllers.ITemplatedListViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.builder.TemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.pagination.IPaginationHelper
import com.gardafen.members.sdk.utils.template.pagination.PaginationControl
import com.gardafen.members.sdk.utils.template.pagination.TemplatedListPaginationHelper
import org.json.JSONObject

object TemplatedListFactory {
    fun provideTemplateBuilder(
        templatedList: TemplatedList,
        controller: ITemplatedListViewController,
        convertBlock: ((dataObj: JSONObject, templateObj: JSONObject, index: Int, itemCount: Int) -> Unit)?
    ): ITemplatedFieldBuilder {
        return TemplatedFieldBuilder(
            templatedList = templatedList,
            dataKey = controller.dataKey,
            fieldKey = controller.fieldKey,
            convertBlock = convertBlock
        )
    }

    fun providePaginationHelper(
        screen: Screen,
        templateBuilder: ITemplatedFieldBuilder,
        delegate: ITemplatedListViewController
    ): IPaginationHelper? {
        // No PaginationControl is built and null is returned when the screen has no usable
        // pagination model.
        val paginationModel = providePaginationModel(screen) ?: return null
        val paginationControl = providePaginationControl(
            screen = screen,
            paginationModel = paginationModel
        )
        // Constructing the helper immediately sets the control's visibility, page label and
        // buttons, but it does not build any fields until its page is assigned.
        return TemplatedListPaginationHelper(
            fieldBuilder = templateBuilder,
            paginationModel = paginationModel,
            paginationControl = paginationControl,
            controller = delegate
        )
    }

    private fun providePaginationModel(screen: Screen): TemplatedListPagination? {
        // The value may be a JSONObject, an already typed model, something else, or nothing, and
        // each case is handled below.
        val paginationModel = Misc.screenDataObject(screen, PAGINATION_KEY)
        // JSON data is parsed with the deserializer registered for TemplatedListPagination
        return if (paginationModel is JSONObject) {
            val container = JsonDeserializableContainer
            // A missing registry entry or a failed cast is caught here, logged against the
            // container, and turned into a null deserializer instead of propagating.
            val deserializable = runCatching {
                container.jsonDeserializableMap[TemplatedListPagination::class] as JsonDeserializable<*>?
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class " +
                            "${TemplatedListPagination::class}. It should be added manually to " +
                            "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                    )
            }.onFailure { Logger.TDLogE(container, it.message) }.getOrNull()
            // If the deserializer is absent or yields null, the cast fallback is tried, and a null
            // result leads providePaginationHelper to return null.
            deserializable?.fromJsonOrNull(paginationModel) as TemplatedListPagination?
                ?: paginationModel as? TemplatedListPagination
        } else {
            // Non-JSON values are used only if they already are TemplatedListPagination, so any
            // other type or a missing key gives null.
            paginationModel as? TemplatedListPagination
        }
    }

    private fun providePaginationControl(
        screen: Screen,
        paginationModel: TemplatedListPagination
    ): PaginationControl {
        return PaginationControl(
            screen = screen,
            pagination = paginationModel
        )
    }

    private const val PAGINATION_KEY = "pagination"
}
