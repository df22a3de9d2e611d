package com.gardafen.members.sdk.controllers

import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntRange
import androidx.core.view.allViews
import androidx.core.view.iterator
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.NavigationDirection
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.field.FieldStateHandler
import com.gardafen.members.sdk.utils.field.IFieldStateHandler
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.TemplatedListFactory
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.pagination.IPaginationHelper
import org.json.JSONObject

/**
 * A sub-class of BaseViewController for displaying lists of informations.
 * Lists can optionally be paginated if enough data is available.
 */
open class TemplatedListViewController : BaseViewController(), ITemplatedListViewController {
    companion object {
        /** Class name */
        const val NAME = "TemplatedListViewController"

        private const val ON_TEMPLATED_LIST_ITEM_SELECTED_SELECTOR = "onTemplatedListItemSelected"
        private const val NEXT_PAGINATION_PAGE_SELECTOR = "nextPaginationPage"
        private const val PREVIOUS_PAGINATION_PAGE_SELECTOR = "previousPaginationPage"
    }

    /**
     * Key identifying the templated fields and Views that belong to this controller.
     */
    override val fieldKey = "default"
    override val dataKey = "default"

    /**
     * Cached [TemplatedList]
     */
    protected var cachedTemplatedList: TemplatedList? = null
        private set

    /**
     * Cached [IPaginationHelper]
     */
    protected var paginationHelper: IPaginationHelper? = null
        private set

    private var templateBuilder: ITemplatedFieldBuilder? = null

    /**
     * Templates must be built and their fields inserted before the base setup runs, so the base
     * class creates Views for the templated fields too.
     */
    override fun setupScreenWithData(screen: Screen?) {
        screen ?: return

        // Construct templated list data
        setupTemplates(screen)

        // Populate screen's fields with initial data
        populateFieldsWithTemplatedFields(screen)

        // Populate current screen data and initialize field views holders.
        super.setupScreenWithData(screen)
    }

    private fun setupTemplates(screen: Screen) {
        // The list data may arrive as raw JSON or as an already built TemplatedList; anything
        // else, or a failed conversion, leaves the screen without templates.
        val templatedList = when (val templatedListData = Misc.screenDataObject(screen, "templated_list")) {
            is JSONObject -> {
                // Use [TemplatedList] deserializer.
                runCatching {
                    JsonDeserializableContainer.jsonDeserializableMap[TemplatedList::class]
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializable::class.simpleName}] found for class ${TemplatedList::class}. " +
                                "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                        )
                }.onFailure {
                    // A missing deserializer is logged and treated as null, so the code falls back
                    // to a direct cast rather than failing the screen setup.
                    Logger.TDLogE(JsonDeserializableContainer, it.message)
                }.getOrNull()?.fromJsonOrNull(templatedListData) as TemplatedList?
                    // Deserializer is not found, cast JSONObject directly (works if JSONObject is of some subtype of [TemplatedList]).
                    ?: templatedListData as? TemplatedList
            }
            is TemplatedList -> templatedListData
            else -> null
        } ?: return

        val templatedListFactory = TemplatedListFactory
        val templateBuilder = templatedListFactory.provideTemplateBuilder(templatedList, this, ::convert)
        // The list and builder are cached before the pagination helper is created, so they are in
        // place when the helper is built from the builder.
        this.cachedTemplatedList = templatedList
        this.templateBuilder = templateBuilder
        this.paginationHelper = templatedListFactory.providePaginationHelper(screen, templateBuilder, this)
    }

    /**
     * Adds a list of fields containing list items to the screen
     * @param[screen] Screen displaying the data
     */
    private fun populateFieldsWithTemplatedFields(screen: Screen) {
        val fieldsInsertIndex = getTemplatedFieldsInsertionIndex(screen)
        // With no pagination helper the range is null; with no builder, nothing is inserted.
        val templatedFields = templateBuilder?.build(paginationHelper?.currentItemsRange) ?: emptyList()
        // Runs before the base setup, so the insertion index depends only on the anchor position,
        // not on any Views.
        screen.fields?.addAll(fieldsInsertIndex, templatedFields)
    }

    /**
     * Finds the insertion index for the templated fields
     * @param[screen] Screen displaying the data
     */
    @IntRange(from = 0)
    protected open fun getTemplatedFieldsInsertionIndex(screen: Screen): Int {
        // An anchor field that isn't found falls through to appending at the end; BELOW shifts the
        // index past the anchor, so an anchor at index 2 gives 3, otherwise 2.
        cachedTemplatedList?.position?.let { position ->
            val index = screen.fields.indexOfFirst { position.fieldName == it.name }
            if (index != -1) {
                return index + if (position.alignment == TemplatedList.Position.Alignment.BELOW) 1 else 0
            }
        }
        return screen.fields.size
    }

    /**
     * Finds the insertion index for the container UI views
     * @param[screen] Screen displaying the data
     */
    @IntRange(from = 0)
    protected open fun getTemplatedViewsInsertionIndex(screen: Screen): Int? {
        val fieldInsertIndex = getTemplatedFieldsInsertionIndex(screen)
        // Reads the field now sitting at the insertion index, so this must run before the new
        // fields are inserted; an index equal to the field count has no field and yields no view
        // index.
        return screen.fields.getOrNull(fieldInsertIndex)?.view?.let { view ->
            screenItemsContainer?.indexOfChild(view)?.takeIf { it >= 0 }
        }
    }

    /**
     * Creates Views for all templated fields
     * @param[startIndex] Views insertion starting index
     * @param[templatedFields] Templated fields
     */
    private fun createViewsForTemplatedFields(startIndex: Int, templatedFields: List<Field>) {
        val templatedFieldsContainer = screenItemsContainer ?: return
        templatedFields.forEachIndexed { index, field ->
            createViewForTemplatedField(templatedFieldsContainer, startIndex + index, field)
        }
    }

    /**
     * Creates View for templated field
     * @param[targetView] Field View insertion target container
     * @param[viewIndex] Field View insertion index
     * @param[field] Templated field
     */
    private fun createViewForTemplatedField(targetView: ViewGroup, viewIndex: Int, field: Field) {
        // A cached View still attached to a window cannot be added to a second parent, so a fresh
        // View is created instead; only detached cached Views are reused.
        getTemplatedCachedViewFor(field)?.takeIf { !it.isAttachedToWindow }?.let { targetView.addView(it, viewIndex) } ?: createViewForField(targetView, viewIndex, field)
    }

    /**
     * Returns cached View for [field] or null
     * @param[field] Templated field
     */
    protected open fun getTemplatedCachedViewFor(field: Field): View? = fields[field.name]

    override fun createFieldStateHandler(): IFieldStateHandler {
        val stateHandlersProvider = createDefaultStateHandlersProvider()

        // Provide other content Views to be serialized/deserialized
        return FieldStateHandler(stateHandlersProvider, ::provideViewsForFieldStateHandler)
    }

    /**
     * Provides **all** views whose states the field state handler saves and restores.
     */
    protected open fun provideViewsForFieldStateHandler(): MutableSet<View> {
        // A set is used so a View reached both through a screen field and through the cached
        // fields is saved and restored only once.
        return HashSet<View>().apply {
            addAll(screenData.fields.flatMap { field -> FieldUtils.allViews(field) })
            addAll(fields.values.flatMap { views -> views.allViews })
        }
    }

    private fun removeTemplatedFields() {
        screenData?.fields?.removeAll { field ->
            val templatedFieldType = Misc.fieldDataObject(field, "templated_field_type")
            val templatedFieldKey = when (templatedFieldType) {
                is JSONObject -> {
                    runCatching {
                        JsonDeserializableContainer.jsonDeserializableMap[String::class]
                            ?: throw IllegalStateException(
                                "No [${JsonDeserializable::class.simpleName}] found for class ${String::class}. " +
                                    "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                            )
                    }.onFailure {
                        Logger.TDLogE(JsonDeserializableContainer, it.message)
                    }.getOrNull()?.fromJsonOrNull(templatedFieldType) as String?
                        ?: templatedFieldType as? String
                }
                is String -> templatedFieldType
                else -> null
            }
            // Only fields whose templated type resolves to this controller's field key are
            // dropped; fields with no type, or one that fails to resolve, are kept.
            templatedFieldKey == fieldKey
        }
    }

    private fun removeTemplatedViews() {
        val container = screenItemsContainer ?: return
        val iterator = container.iterator()
        // Drop every View tagged with this controller's field key
        iterator.forEachRemaining { view ->
            if ((view.getTag(R.id.gardafen_templated_view_type_tag) as? String) == fieldKey) {
                // Removal goes through the iterator so the container is not changed under the
                // loop; calling removeView directly here would skip the following child.
                iterator.remove()
            }
        }
    }

    override fun replaceTemplatedFields(fields: List<Field>) {
        // Remove existing templated fields and Views
        removeTemplatedFields()
        // Templated fields and their tagged Views are both removed first, so the insertion indexes
        // below are computed against the screen without the old page.
        removeTemplatedViews()

        // Insert [fields] in screen's fields
        val fieldsIndex = getTemplatedFieldsInsertionIndex(screen)
        // Taken before the new fields are added so it refers to the first field after the removed
        // block; with no such View the new Views start at the end of the container.
        val viewsIndex = getTemplatedViewsInsertionIndex(screen) ?: screenItemsContainer?.childCount ?: -1
        screen.fields.addAll(fieldsIndex, fields)

        // Update UI views
        createViewsForTemplatedFields(viewsIndex, fields)
    }


    /**
     * Override to handle custom selectors
     */
    override fun invokeSelector(action: Action?, field: Field?) {
        when (action?.value) {
            ON_TEMPLATED_LIST_ITEM_SELECTED_SELECTOR -> handleListItemClick(field)
            NEXT_PAGINATION_PAGE_SELECTOR -> handlePaginationSelector(NavigationDirection.FORWARD)
            PREVIOUS_PAGINATION_PAGE_SELECTOR -> handlePaginationSelector(NavigationDirection.BACKWARD)
            else -> super.invokeSelector(action, field)
        }
    }

    private fun handlePaginationSelector(direction: NavigationDirection) {
        // Without a pagination helper the selector does nothing; the result says whether the page
        // actually changed.
        val screenIsChanged = paginationHelper?.let { paginationHelper ->
            when (direction) {
                NavigationDirection.FORWARD -> paginationHelper.nextPage()
                NavigationDirection.BACKWARD -> paginationHelper.previousPage()
            }
        } ?: return

        if (screenIsChanged) {
            // Scroll to the top of the page
            rootScrollView.post {
                rootScrollView.smoothScrollTo(0, 0)
            }
        }
    }

    protected open fun handleListItemClick(field: Field?) = populateSelectedDataWith(field)
    private fun populateSelectedDataWith(field: Field?) {
        field ?: return
        // Only JSON data models are accepted; a missing model or one without url_request_data
        // leaves the selected data unchanged.
        val dataModelKey = Misc.fieldDataObject(field, "templated_field_data_model_key")
        val templatedListFieldData = when (dataModelKey) {
                is JSONObject -> {
                    runCatching {
                        JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                            ?: throw IllegalStateException(
                                "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                                    "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                            )
                    }.onFailure {
                        Logger.TDLogE(JsonDeserializableContainer, it.message)
                    }.getOrNull()?.fromJsonOrNull(dataModelKey) as JSONObject?
                        ?: dataModelKey as? JSONObject
                }
                else -> null
            } ?: return

        templatedListFieldData.optJSONObject("url_request_data")?.also { selectedDataGraph ->
                selectedData.clear()
                selectedData["url_request_data"] = selectedDataGraph
            }
    }

    /**
     * Hook for adjusting a templated item field from its data model; does nothing by default.
     */
    protected open fun convert(dataModel: JSONObject, itemField: JSONObject, index: Int, total: Int) {
    }
}
