/*
 * Turns Field descriptions into Android views and places them. createFieldView picks a creator by
 * field.type, then styles the resulting view, registers it with the BaseViewController, wires
 * click handling and applies the hidden and accessibility options. The Helpers companion inserts
 * views into a parent: directly, into a fraction-sized alignment row, or into a two-slot
 * RelativeLayout row tagged with CONTAINER_VALUE, and it turns field padding into margins.
 * Container children are laid out through a ConstraintSet: every child is created first, then
 * given default, size, alignment and anchor constraints that are applied in one step.
 * resolveScreenLayout reorders the screen's top-level field views to follow the baseline layout's
 * main section.
 */
package com.gardafen.members.sdk.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.FormRatingWithButtons
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.Section
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.FormFields
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.members.sdk.utils.factory.MessageViewFactory
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.AuthenticatedWebView
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CameraPreview
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.ContainerCarousel
import com.gardafen.members.sdk.views.ContainerSpacer
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.CustomCarousel
import com.gardafen.members.sdk.views.DecoratorView
import com.gardafen.members.sdk.views.Divider
import com.gardafen.members.sdk.views.FloatingActionButton
import com.gardafen.members.sdk.views.FlowView
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormBullet
import com.gardafen.members.sdk.views.FormCellWithCheck
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple
import com.gardafen.members.sdk.views.FormCellWithSubtitle
import com.gardafen.members.sdk.views.FormCellWithSwitch
import com.gardafen.members.sdk.views.FormCheckboxContainer
import com.gardafen.members.sdk.views.FormDateTimePickerContainer
import com.gardafen.members.sdk.views.FormImagePreview
import com.gardafen.members.sdk.views.FormPhotoPicker
import com.gardafen.members.sdk.views.FormPhotoTaker
import com.gardafen.members.sdk.views.FormRadioButtons
import com.gardafen.members.sdk.views.FormSlider
import com.gardafen.members.sdk.views.FormSortedList
import com.gardafen.members.sdk.views.FormSurvey
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabelContainer
import com.gardafen.members.sdk.views.FormTextViewContainer
import com.gardafen.members.sdk.views.HTMLTextField
import com.gardafen.members.sdk.views.IconButton
import com.gardafen.members.sdk.views.ListView
import com.gardafen.members.sdk.views.LoveGardafenView
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.MenuButton
import com.gardafen.members.sdk.views.PersonThumbnailView
import com.gardafen.members.sdk.views.SegmentedControlField
import com.gardafen.members.sdk.views.SettingsButton
import com.gardafen.members.sdk.views.SleepTrackerProgressBar
import com.gardafen.members.sdk.views.Spinner
import com.gardafen.members.sdk.views.SuggestionChips
import com.gardafen.members.sdk.views.SystemServiceMessage
import com.gardafen.members.sdk.views.TDImage
import com.gardafen.members.sdk.views.TabBar
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.VideoPlayer
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.WebViewField
import com.gardafen.members.sdk.views.borderedpanel.BorderedPanelView
import com.gardafen.members.sdk.views.calendar.FormCalendarPicker
import com.gardafen.members.sdk.views.calendar.TimeSlotCalendarPicker
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.members.sdk.views.timepicker.TimePickerWheel
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Tag value put under R.id.container_key on single-line RelativeLayout rows. addFieldWithParams
 * only checks that this tag is non-null when deciding whether a later view may join such a row.
 */
const val CONTAINER_VALUE = 1100

/**
 * Applies only the Layout properties that are non-null, so any unset property keeps the view's
 * current value.
 */
fun setFontStyle(fieldView: View, layout: Layout) {
    // The text target is the view itself when it is a TextView, otherwise a CallToActionButton's
    // label. Any other view returns without changes.
    val textView: TextView = fieldView as? TextView
        ?: (fieldView as? CallToActionButton)?.label
        ?: return

    layout.font?.let {
        textView.typeface = it.toTypeface()
    }

    layout.fontSize?.let { fontSize ->
        if (layout.fontSizeMax != null) {
            // A maximum smaller than the base size is raised to the base size. That makes maxRatio
            // 1 and stops any growth above the base size.
            val fontSizeMax = layout.fontSizeMax!!.takeIf { it >= fontSize } ?: fontSize

            val displayMetrics = textView.context.resources.displayMetrics

            val maxRatio = fontSizeMax / fontSize

            // scaledDensity / density is the user's font scale. For example, fontSize 16,
            // fontSizeMax 20, density 2 and scaledDensity 3 give maxRatio 1.25 and textScale 1.5,
            // so 1.25 is used and the size becomes 16 * 2 * 1.25 = 40 px.
            val textScale = displayMetrics.scaledDensity / displayMetrics.density

            // Cap the system font scale so the text never grows beyond fontSizeMax
            val ratioToApply = if (textScale > maxRatio) maxRatio else textScale

            // Pixels are set directly, so the system does not apply its font scale a second time.
            // A font scale below 1 still shrinks the text, since only the upper bound is capped.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * displayMetrics.density * ratioToApply)
        } else {
            // With no maximum the size is given in sp, which follows the system font scale without
            // any limit.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        }
    }

    layout.textAlign?.let {
        // Gravity.LEFT and RIGHT are absolute, not start/end, so they do not flip for
        // right-to-left text. Any other TextAlign value leaves the gravity unchanged.
        val align = when (it) {
            TextAlign.LEFT -> Gravity.LEFT
            TextAlign.RIGHT -> Gravity.RIGHT
            TextAlign.CENTER -> Gravity.CENTER
            else -> return@let
        }
        textView.gravity = align
    }

    layout.letterSpacing?.let {
        // TextView letter spacing is measured in ems, so this value is relative to the text size.
        textView.letterSpacing = it
    }

    layout.lineHeight?.let {
        // The line height is given in dp and converted to whole pixels before TextViewCompat sets
        // it.
        val lineHeightInPixels = NumberUtils.dpToPx(it).roundToInt()
        TextViewCompat.setLineHeight(textView, lineHeightInPixels)
    }
}

/**
 * Creates and lays out field views for one MainActivity and one BaseViewController. The controller
 * receives the created views, applies saved values and handles click actions.
 */
class UIFactory constructor(val activity: MainActivity, val viewController: BaseViewController) : IUIFactory {
    /**
     * The same controller object, seen through IFieldControllerActions, is passed to the creators
     * that take that interface.
     */
    private val controllerActions: IFieldControllerActions = viewController

    /**
     * Returns the creator's report of whether the view became a direct child of root. A view that
     * addFieldWithParams puts into an existing row reports false even though it is shown.
     */
    override fun createFieldView(root: ViewGroup, insertAt: Int?, field: Field): Boolean {
        // A null position becomes -1, which ViewGroup.addView treats as appending at the end.
        val index = insertAt ?: -1
        var isAddedToRootView = false

        // Dropdown-conditional fields lose their vertical padding. The top margin is recomputed
        // just below, so only the padding change lasts.
        if (field.params.contains("DropdownConditional") ||
            field.params.contains("DropdownConditionalSwitch")) {
            field.padding.top = 0F
            field.padding.bottom = 0F
            field.topMargin = 0
        }

        // The top margin comes from FormFields.getFieldTopMargin for this root unless vertical
        // padding is skipped.
        if (field.params?.contains("TDFieldOptionSkipVerticalPadding") == true) {
            field.topMargin = 0
        } else {
            field.topMargin = FormFields.getFieldTopMargin(root)
        }

        // Dispatches on field.type. An unmatched type creates nothing and leaves isAddedToRootView
        // false. Most creators receive index, but the systemServiceMessage and FAB creators are
        // called without it.
        when (field.type) {
            "callToActionButton" -> isAddedToRootView = CallToActionButton.create(activity, root, field, index)
            "formTextField" -> isAddedToRootView = FormTextFieldContainer.create(activity, root, field, index, viewController)
            // Text and bar fields are built in this class: "text" goes through textField and "bar"
            // through getBarView, which always reports true.
            TEXT_TYPE -> isAddedToRootView = textField(field, root, index)
            FormTextLabelContainer.TYPE -> isAddedToRootView = FormTextLabelContainer.create(activity, root, field, index, controllerActions)
            FormCheckboxContainer.TYPE -> isAddedToRootView = FormCheckboxContainer.create(activity, root, field, index, controllerActions)
            FormRadioButtons.TYPE -> isAddedToRootView = FormRadioButtons.create(activity, root, field, index, controllerActions)
            FooterIconButton.TYPE -> isAddedToRootView = FooterIconButton.create(activity, root, field, index)
            FormBullet.TYPE -> isAddedToRootView = FormBullet.create(activity, root, field, index)
            "photoPicker" -> isAddedToRootView = FormPhotoPicker.create(activity, root, field, index, viewController)
            FormTextViewContainer.TYPE -> isAddedToRootView = FormTextViewContainer.create(activity, root, field, index)
            "formImage" -> isAddedToRootView = FormImagePreview.create(activity, root, field, index)
            FormSurvey.TYPE -> isAddedToRootView = FormSurvey.create(activity, root, field, index)
            FormRatingWithButtons.TYPE -> isAddedToRootView = FormRatingWithButtons.create(activity, root, field, index, controllerActions)
            FormCellWithSubtitle.TYPE -> isAddedToRootView = FormCellWithSubtitle.create(activity, root, field, index)
            FormCellWithSwitch.TYPE -> isAddedToRootView = FormCellWithSwitch.create(activity, root, field, index)
            FormCellWithCheck.TYPE -> isAddedToRootView = FormCellWithCheck.create(activity, root, field, index)
            FormCellWithCheckMultiple.TYPE -> isAddedToRootView = FormCellWithCheckMultiple.create(activity, root, field, index, viewController)
            BAR_TYPE -> isAddedToRootView = getBarView(field, root, index)
            CustomButton.TYPE -> isAddedToRootView = CustomButton.create(activity, root, field, index)
            CustomCarousel.TYPE -> isAddedToRootView = CustomCarousel.create(activity, root, field, index)
            "webImage" -> isAddedToRootView = WebImageView.create(activity, root, field, index)
            "image" -> isAddedToRootView = TDImage.create(activity, root, field, index, viewController)
            LoveGardafenView.TYPE -> isAddedToRootView = LoveGardafenView.create(activity, root, field, index)
            SettingsButton.TYPE -> isAddedToRootView = SettingsButton.create(activity, root, field, index)
            HTMLTextField.TYPE -> isAddedToRootView = HTMLTextField.create(activity, root, field, index)
            "mapViewField" -> isAddedToRootView = MapViewField.create(activity, root, field, index)
            WebViewField.TYPE -> isAddedToRootView = WebViewField.create(activity, root, field, index, viewController)
            "authenticatedWebView" -> isAddedToRootView = AuthenticatedWebView.create(activity, root, field, index, viewController)
            FormSlider.TYPE -> isAddedToRootView = FormSlider.create(activity, root, field, index)
            "segmentControlField" -> isAddedToRootView = SegmentedControlField.create(activity, root, field, index)
            FormDateTimePickerContainer.TYPE -> isAddedToRootView = FormDateTimePickerContainer.create(activity, root, field, index, viewController)
            FormPhotoTaker.TYPE -> isAddedToRootView = FormPhotoTaker.create(activity, root, field, index)
            FormSortedList.TYPE -> isAddedToRootView = FormSortedList.create(activity, root, field, index, viewController)
            TabBar.TYPE -> isAddedToRootView = TabBar.create(activity, root, field, index, controllerActions)
            Divider.TYPE -> isAddedToRootView = Divider.create(activity, root, field, index)
            MenuButton.TYPE -> isAddedToRootView = MenuButton.create(activity, root, field, index)
            ListView.TYPE -> isAddedToRootView = ListView.create(activity, root, field, index, controllerActions)
            IconButton.TYPE -> isAddedToRootView = IconButton.create(activity, root, field, index)
            ChatBubble.TYPE -> isAddedToRootView = ChatBubble.create(activity, root, field, index, controllerActions)
            "messageRoomBubble" -> isAddedToRootView = MessageViewFactory.createMessageBubble(activity, root, field, index, viewController)
            "suggestionChips" -> isAddedToRootView = SuggestionChips.create(activity, root, field, index, controllerActions)
            FormCalendarPicker.TYPE -> isAddedToRootView = FormCalendarPicker.create(activity, root, field, index, controllerActions)
            TimeSlotCalendarPicker.TYPE -> isAddedToRootView = TimeSlotCalendarPicker.create(activity, root, field, index, controllerActions)
            Spinner.TYPE -> isAddedToRootView = Spinner.create(activity, root, field, index, controllerActions)
            "dateDelimiter" -> isAddedToRootView = DateDelimiterView.create(activity, root, field, index, controllerActions)
            "unread_message" -> isAddedToRootView = UnreadMessageView.create(activity, root, field, index)
            "personThumbnail" -> isAddedToRootView = PersonThumbnailView.create(activity, root, field, index)
            "borderedPanel" -> isAddedToRootView = BorderedPanelView.create(activity, root, field, index, controllerActions)
            "container" -> isAddedToRootView = Container.create(activity, root, field, index, this)
            "containerSpacer" -> isAddedToRootView = ContainerSpacer.create(activity, root, field, index)
            // Container carousels, like containers and flows, receive this factory so that their
            // own children are created through createFieldView.
            ContainerCarousel.TYPE -> isAddedToRootView = ContainerCarousel.create(activity, root, field, index, this)
            "systemServiceMessage" -> isAddedToRootView = SystemServiceMessage.Factory.create(activity, root, field)
            VideoPlayer.TYPE -> isAddedToRootView = VideoPlayer.create(activity, root, field, index)
            "sleep_tracker_progress_bar" -> isAddedToRootView = SleepTrackerProgressBar.create(activity, root, field, index)
            "FAB" -> isAddedToRootView = FloatingActionButton.Factory.create(activity, root, field, controllerActions)
            "decoratorView" -> isAddedToRootView = DecoratorView.create(activity, root, field, index)
            "cameraPreview" -> isAddedToRootView = CameraPreview.create(activity, root, field, index)
            "flow" -> isAddedToRootView = FlowView.create(activity, root, field, index, this)
            "timePicker" -> isAddedToRootView = TimePickerWheel.create(activity, root, field, index)
        }

        // Everything in this block needs the created view, so it is skipped when the creator left
        // field.view null. Keyboard dismissal further down still runs.
        field.view?.run {
            // A generated id is needed for ConstraintSet rules and for anchors that refer to this
            // view by id.
            if (id == View.NO_ID) {
                id = View.generateViewId()
            }
            field.layout?.run {
                // Text settings apply only to TextViews and CallToActionButtons, the two kinds
                // that setFontStyle can resolve.
                if (isTextField(field.view)) {
                    setFontStyle(field.view, this)
                }
                // A plain background colour is set only when the corner radius is null or 0 and
                // the field is neither a settings button nor a container. Those cases are not
                // coloured here.
                if (backgroundColor != null && (cornerRadius == null || cornerRadius == 0F) && field.type != SettingsButton.TYPE && field.type != "container") {
                    field.view.setBackgroundColor(ColorUtils.colorForColorString(activity, field.layout?.backgroundColor))
                }
            }
            // Saved values are applied after styling, once the view exists and has its id.
            viewController.applySavedValueToFieldView(field)
            // In automated testing the content description becomes "_", then the type with its
            // first letter upper-cased, then "_", then the name. For example, type "formSlider"
            // and name "age" give "_FormSlider_age". The length check ensures that substring(1) is
            // not empty.
            if (ApiInstance.isAutomatedTesting && field.name != null &&
                field.type != null && field.type.length >= 2 &&
                field.type != "callToActionButton" &&
                !field.type.contains("settingsButton") &&
                !field.type.contains("footerIconButton") &&
                !(field.type.contains("formTextField") &&
                        field.options.size > 0)
            )
                field.view.contentDescription =
                    "_" + field.type.substring(0, 1).uppercase() + field.type.substring(1) + "_" + field.name
            // Only fields whose parent is neither a Container nor a ContainerCarousel are
            // registered by name with the controller. A nested field's view is therefore not put
            // into viewController.fields here.
            if (root !is Container && root !is ContainerCarousel) {
                viewController.fields[field.name] = field.view
            }
            // Click wiring has three tiers: the field's own action, else the screen action for a
            // callToActionButton, else the action-event states alone. Each listener reports
            // ON_CLICK_EVENT before handling any action, and the states are read again at click
            // time.
            if (field.action?.type?.isNotEmpty() == true) {
                field.setOnActionListener {
                    viewController.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT,
                        FieldActionEventUtil.getActionEventStates(field))
                    viewController.handleAction(field.action, field)
                }
            } else if (field.type == "callToActionButton" && viewController.screenData.action != null) {
                Logger.TDLogI(this@UIFactory,
                    " setting screen action, type: " + viewController.screenData.action.type + " : " +
                            viewController.screenData.action.value + " for button: " + field.name)
                field.setOnActionListener {
                    viewController.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT,
                        FieldActionEventUtil.getActionEventStates(field))
                    viewController.handleAction(viewController.screenData.action, field)
                }
            } else if (FieldActionEventUtil.getActionEventStates(field) != null) {
                field.setOnActionListener {
                    viewController.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT,
                        FieldActionEventUtil.getActionEventStates(field))
                }
            }
            // Property-aware tags are attached only when FieldActionEventUtil returns some.
            FieldActionEventUtil.getTags(field)?.run {
                ViewUtils.setFieldPropertyAwareTags(field.view, this)
            }
            // The templated field type may arrive as a JSON object, read through the String
            // deserializer from JsonDeserializableContainer, or as a plain string. Any other
            // shape, or a failed read, leaves the tag unset.
            Misc.fieldDataObject(field, "templated_field_type")?.run {
                val templatedFieldType = if (this is JSONObject) {
                    JsonDeserializableContainer[String::class]?.fromJsonOrNull(this)
                } else this as? String
                templatedFieldType?.let {
                    field.view.setTag(R.id.gardafen_templated_view_type_tag, it)
                }
            }
            if (field.params?.contains("TDFieldOptionIsNotAccessible") == true) {
                AccessibilityUtils.hideDescendantsFromAccessibility(field.view)
            }
            // Hidden fields become GONE and take no space. This happens after all other setup, so
            // hidden fields are still registered and wired.
            if (field.params?.contains("TDFieldOptionHidden") == true) {
                field.view.visibility = View.GONE
            }
        }
        // Runs whether or not a view was created.
        if (field.params.contains("TDFieldOptionDismissKeyboard")) {
            Misc.hideSoftKeyboard(activity)
        }
        return isAddedToRootView
    }

    /**
     * Static helpers for placing views. The two type constants are the field.type strings handled
     * by textField and getBarView.
     */
    companion object Helpers {
        const val BAR_TYPE = "bar"
        const val TEXT_TYPE = "text"

        /**
         * Turns the field's dp padding into margins on the view's existing MarginLayoutParams.
         * Views with any other kind of params are left alone.
         */
        fun applyFieldLayoutParams(context: Context, field: Field) {
            if (field.view.layoutParams !is ViewGroup.MarginLayoutParams) return

            val view = field.view
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            // Footers, edge-to-edge fields and views inside a ConstraintLayout get no outer
            // horizontal margin.
            val outerPadding = if (field.isFooter() ||
                field.params.contains("TDFieldOptionEdgeToEdge") ||
                layoutParams is ConstraintLayout.LayoutParams
            ) {
                0
            } else {
                context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
            }
            val topMargin = field.topMargin
            val density = context.resources.displayMetrics.density
            // For example, left padding 8, density 2 and an outer margin of 32 px give a left
            // margin of 8 * 2 + 32 = 48 px. field.topMargin is already in pixels and is added as
            // is, and the bottom margin gets no outer margin.
            layoutParams.setMargins((field.padding.left * density).roundToInt() + outerPadding, (field.padding.top * density).roundToInt() + topMargin, outerPadding + (field.padding.right * density).roundToInt(), (field.padding.bottom * density).roundToInt())
            // Assigning the params back makes the view request a new layout with the new margins.
            field.view.layoutParams = layoutParams
        }

        /**
         * Adds the field's padding and top margin on top of the margins already set, so a second
         * call on the same view adds them again. Uses ApiInstance.density rather than a Context.
         */
        private fun applyPaddingToFieldView(view: View, field: Field) {
            if (view.layoutParams !is ViewGroup.MarginLayoutParams) return
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(layoutParams.leftMargin + (field.padding.left * ApiInstance.density).roundToInt(),
                layoutParams.topMargin + (field.padding.top * ApiInstance.density).roundToInt() + field.topMargin,
                layoutParams.rightMargin + (field.padding.right * ApiInstance.density).roundToInt(),
                layoutParams.bottomMargin + (field.padding.bottom * ApiInstance.density).roundToInt())
        }

        /**
         * Places the view in one of three ways and stores in field.addedToRoot whether it became a
         * direct child of viewGroup.
         */
        fun addFieldWithParams(context: Context, viewGroup: ViewGroup, insertAt: Int, view: View, field: Field): Boolean {
            var isAddedToRootView = false
            // index always equals insertAt, and -1 means append.
            val index = if (insertAt != -1) insertAt else -1

            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }

            if (field.isFractionSized()) {
                // lastAlignmentContainer is asked about the child just before the insert point, or
                // the last child when appending. When the second value of its result is true, the
                // view joins that row.
                val pair = lastAlignmentContainer(viewGroup, if (insertAt == -1) viewGroup.childCount - 1 else insertAt - 1, field)
                val alignmentContainer = pair.first
                if (pair.second) {
                    alignmentContainer?.addViewToRow(view, field)
                } else {
                    // Otherwise a new FieldsAlignmentContainer row is started at the requested
                    // position, and this counts as added to root.
                    FieldsAlignmentContainer(context).startFractionSizedRow(viewGroup, insertAt, index, view, field)
                    isAddedToRootView = true
                }
            } else if (field.params.contains("TDFieldOptionSingleLine")) {
                // A single-line field starts a new RelativeLayout row, aligned to the bottom and
                // tagged so that a following field can join it beside this one.
                val relativeLayout = RelativeLayout(context)
                relativeLayout.gravity = Gravity.BOTTOM
                relativeLayout.setTag(R.id.container_key, CONTAINER_VALUE)
                // Footer rows get no margin params, so the padding step below finds no
                // MarginLayoutParams and adds nothing.
                if (!field.isFooter()) {
                    val marginLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                    val margin = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                    marginLayoutParams.rightMargin = margin
                    marginLayoutParams.leftMargin = margin
                    marginLayoutParams.topMargin = FormFields.getFieldTopMargin(viewGroup)
                    relativeLayout.layoutParams = marginLayoutParams
                }
                applyPaddingToFieldView(relativeLayout, field)
                // The row, not the view, becomes the direct child, yet isAddedToRootView stays
                // false in this branch.
                viewGroup.addView(relativeLayout, index)
                var relativeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                if (view.layoutParams is RelativeLayout.LayoutParams) {
                    relativeParams = view.layoutParams as RelativeLayout.LayoutParams
                }
                // The view keeps any RelativeLayout params it already had but always gets a 10 dp
                // right margin, e.g. 30 px at density 3.
                relativeParams.rightMargin = Math.round(ApiInstance.density * 10F)
                view.layoutParams = relativeParams
                relativeLayout.addView(view)
            } else {
                // A plain field joins the last child of viewGroup when that child is a tagged
                // RelativeLayout with fewer than two children. The check always looks at the last
                // child, even when insertAt names another position.
                if (viewGroup.childCount - 1 != -1 && viewGroup.getChildAt(viewGroup.childCount - 1).getTag(R.id.container_key) != null && viewGroup.getChildAt(viewGroup.childCount - 1) is RelativeLayout &&
                    (viewGroup.getChildAt(viewGroup.childCount - 1) as RelativeLayout).childCount < 2
                ) {
                    val lastChild = viewGroup.getChildAt(viewGroup.childCount - 1)
                    val relativeLayout = lastChild as RelativeLayout
                    if (relativeLayout.childCount != 0 && !field.params.contains("TDFieldOptionRight")) {
                        // The row's first child gets a fixed id. RelativeLayout resolves RIGHT_OF
                        // among its own children, so every row can reuse that id. With
                        // TDFieldOptionRight the view keeps its own params instead of being placed
                        // right of the first child.
                        relativeLayout.getChildAt(0).id = R.id.container_first_view
                        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.container_first_view)
                        view.layoutParams = layoutParams
                    }
                    relativeLayout.addView(view)
                } else {
                    viewGroup.addView(view, index)
                    isAddedToRootView = true
                }
            }
            // Records the same result that is returned, so later code can read it from the field.
            field.addedToRoot = isAddedToRootView
            return isAddedToRootView
        }

        /**
         * Inserts the view with no margin or row handling, giving it an id first if it has none.
         */
        fun addToRootView(fieldView: View, viewGroup: ViewGroup, insertAt: Int) {
            if (fieldView.id == View.NO_ID) {
                fieldView.id = View.generateViewId()
            }
            viewGroup.addView(fieldView, insertAt)
        }
    }

    private fun isTextField(view: View): Boolean {
        return view is TextView || view is CallToActionButton
    }

    /**
     * Builds a bar. With an image, the result is a horizontal LinearLayout holding a tinted image
     * and the bar. Without one, the bar alone gets the field's left, top and right padding added
     * to its margins. Always returns true.
     */
    private fun getBarView(field: Field, viewGroup: ViewGroup, insertAt: Int): Boolean {
        val view: View
        if (field.image.isNotEmpty()) {
            view = LinearLayout(activity).also {
                it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                it.gravity = Gravity.CENTER_VERTICAL
                // If no image view is found for the field, the LinearLayout is added empty.
                FormFields.getBarImageViewForResourceName(activity, field)?.let { imageView ->
                    (imageView.layoutParams as LinearLayout.LayoutParams).leftMargin =
                        activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_side_padding)
                    imageView.setColorFilter(ColorUtils.colorForColorString(activity, field.color))
                    it.addView(imageView)
                    val innerView = getInnerBarView(field)
                    // The cast holds because getInnerBarView always sets
                    // LinearLayout.LayoutParams. The bar's vertical margins are dropped when it
                    // sits next to the image.
                    val innerParams = innerView.layoutParams as LinearLayout.LayoutParams
                    innerParams.bottomMargin = 0
                    innerParams.topMargin = 0
                    it.addView(innerView)
                }
            }
        } else {
            view = getInnerBarView(field)
            val layoutParams = view.layoutParams as LinearLayout.LayoutParams
            // The bottom margin is reset to 0 rather than padded.
            layoutParams.setMargins(
                layoutParams.leftMargin + Math.round(field.padding.left * ApiInstance.density),
                layoutParams.topMargin + Math.round(field.padding.top * ApiInstance.density),
                layoutParams.rightMargin + Math.round(field.padding.right * ApiInstance.density),
                0)
        }
        // The margins set above are kept, because addToRootView only inserts the view.
        Helpers.addToRootView(view, viewGroup, insertAt)
        return true
    }

    /**
     * The bar is full width with a fixed height taken from a dimension. It has side margins from
     * another dimension plus field.topMargin on top, and its colour is set only when field.color
     * is non-empty.
     */
    private fun getInnerBarView(field: Field): View {
        val view = View(activity)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_field_height))
        val sideMargin = activity.resources.getDimensionPixelSize(R.dimen.gardafen_bar_side_padding)
        lp.setMargins(sideMargin, field.topMargin, sideMargin, 0)
        view.layoutParams = lp
        if (field.color.isNotEmpty()) {
            view.setBackgroundColor(ColorUtils.colorForColorString(activity, field.color))
        }
        return view
    }

    /**
     * Rebuilds the screen's top-level order from the baseline layout's main section, but only when
     * the current order differs from it.
     */
    override fun resolveScreenLayout() {
        if (viewController.screenData.params.contains("TDScreenOptionIgnoreScreenLayout")) {
            // Leave the items where they are currently positioned
            return
        }
        val screenItemsContainer = viewController.screenItemsContainer
        // Without a baseline section nothing moves.
        val baselineSection = getBaselineSection(this)
        baselineSection?.let { section ->
            val observedViews = fieldsObservedOrder(screenItemsContainer)
            // Only field names are compared, and views are matched back to sections by name.
            val fieldsObservedOrder = observedViews.map { it.first }
            val sectionOrderedExisting = section.fields.filter {
                fieldsObservedOrder.contains(it)
            }
            // For example, views observed as [b, a] and section fields [a, b, c] give [a, b]. That
            // differs, so the container is rebuilt as a then b, and c is skipped because it has no
            // view.
            val shouldRearrange = sectionOrderedExisting != fieldsObservedOrder
            Logger.TDLogI(this,
                "shouldRearrange on width(${viewController.width}) change: $shouldRearrange, section fields: ${section.fields}")

            if (shouldRearrange) {
                // After removeAllViews only views named in the section come back. Children that
                // are not FieldValueHandlers, or whose field is missing from the section, are
                // dropped.
                screenItemsContainer.removeAllViews()
                section.fields.forEach {
                    // firstOrNull takes the first view with a given name, so a second view with
                    // the same name is not re-added.
                    val view = observedViews.firstOrNull { p -> it == p.first }?.second
                    view?.run {
                        // Views that fail to re-attach are skipped
                        try {
                            screenItemsContainer.addView(this)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the first screen layout with minWidth 0 even if it has no main section; a later layout
     * with minWidth 0 is not tried.
     */
    private fun getBaselineSection(factory: UIFactory): Section? {
        return factory.viewController.screenData.screenLayouts.firstOrNull { it.minWidth == 0 }?.let { it.sections.firstOrNull { section -> section.name == "main" } }
    }

    /**
     * Lists only direct children, in child order, as name-to-view pairs. Children that are not
     * FieldValueHandlers, or whose field is null, are left out.
     */
    private fun fieldsObservedOrder(group: ViewGroup): ArrayList<Pair<String, View>> {
        val ft = ArrayList<Pair<String, View>>()
        for (idx in 0 until group.childCount) {
            val child = group.getChildAt(idx)
            if (child is FieldValueHandler) {
                val handlerField = child.field
                if (handlerField != null) {
                    ft.add(handlerField.name to child)
                }
            }
        }
        return ft
    }

    // Containers
    fun setContainerLayout(container: Container, field: Field, containerFields: List<Field>) {
        // All children are created before any constraint is set, so every child already has a view
        // id when an anchor refers to a sibling later in the list. The container gets a freshly
        // generated id on each call.
        container.id = View.generateViewId()
        containerFields.forEach {
            createFieldView(container, null, it)
        }
        // The click overlay is added after the children, so it sits above them in both drawing and
        // touch order.
        setContainerClickHandler(field, container)

        // With TDFieldOptionFocusForWrapperOnly, each child's descendants are hidden from
        // accessibility and focus stays on the wrapper.
        val hideChildrenFromAccessibility = field.params?.contains("TDFieldOptionFocusForWrapperOnly") == true
        containerFields.forEach { childField ->
            val view = childField.view ?: return@forEach
            // Defaults come first so that the size, alignment and anchor steps below can override
            // them.
            applyChildDefaultConstraints(view.id, container.constraintSet)
            if (hideChildrenFromAccessibility)
                AccessibilityUtils.hideDescendantsFromAccessibility(view)
            // Size is set before alignment and anchors. The anchorLeft/Right rules later switch
            // the width to match-constraint, and the anchorTop/Bottom rules reset the height,
            // replacing any explicit size.
            childField.layout?.let { lt ->
                lt.width?.let { size ->
                    setChildWidth(size, view.id, container.constraintSet)
                }
                lt.height?.let { size ->
                    setChildHeight(size, view.id, container.constraintSet)
                }
                // Anchors name sibling fields and are looked up only among this container's
                // fields.
                setFieldLayout(lt, view, container.constraintSet) {
                    Field.getFieldByName(containerFields, it)
                }
                // Margins are copied into the constraint set because applyTo below writes the
                // set's margins onto the children's layout params.
                setFieldMargins(view, container.constraintSet, childField)
                // Sets field visibility
                if (!lt.visible) {
                    view.visibility = View.INVISIBLE
                    container.constraintSet.setVisibility(view.id, View.INVISIBLE)
                }
                if (childField.params?.contains("TDFieldOptionHidden") == true) {
                    view.visibility = View.GONE
                    container.constraintSet.setVisibility(view.id, View.GONE)
                }
            }
        }

        // All collected constraints take effect here in a single pass.
        container.constraintSet.applyTo(container)
    }

    /**
     * Adds a full-size overlay when the container has an action, click action-event states or a
     * non-blank accessibility label. Only actions get a click listener, so a label alone yields an
     * overlay without one.
     */
    private fun setContainerClickHandler(containerField: Field, container: Container) {
        val hasActions = containerField.action != null || FieldActionEventUtil.getHasClickActionEventStates(containerField)
        val hasAccessibilityLabel = containerField.accessibilityLabel?.isNotBlank() == true

        if (hasActions || hasAccessibilityLabel) {
            val id = View.generateViewId()
            val containerView = View(activity).apply {
                this.id = id
                container.addView(this)
                // The overlay carries the menu-button background and a tag that marks it as the
                // container's click view.
                setBackgroundResource(R.drawable.gardafen_menu_button)
                setTag(R.id.gardafen_is_container_click_view, true)
            }
            // MATCH_CONSTRAINT with all four edges tied to the parent makes the overlay cover the
            // whole container.
            container.constraintSet.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
            container.constraintSet.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
            container.constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            container.constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            container.constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            container.constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            if (hasActions) {
                containerView.setOnClickListener {
                    // The click is forwarded to the field's clickActionListener, if one is set.
                    containerField.clickActionListener?.onFieldClicked(containerField)
                }
            }
            // The accessibility delegate is set whether or not there is a click listener.
            ViewCompat.setAccessibilityDelegate(containerView, ContainerAccessibilityDelegate(containerView, containerField, null, container))
        } else if (containerField.params.contains("TDFieldOptionDisableClickThrough")) {
            // Without an overlay, TDFieldOptionDisableClickThrough makes the container itself
            // clickable, so touches stop at it. It also removes the container from accessibility.
            container.isClickable = true
            container.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * A zero margin is skipped, leaving whatever the set already holds for that side.
     */
    private fun setFieldMargins(view: View, constraintSet: ConstraintSet, containerField: Field) {
        if (view.layoutParams !is ViewGroup.MarginLayoutParams) return
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        if (layoutParams.leftMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.LEFT, layoutParams.leftMargin)
        }
        if (layoutParams.rightMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.RIGHT, layoutParams.rightMargin)
        }
        if (layoutParams.topMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.TOP, layoutParams.topMargin)
        }
        if (layoutParams.bottomMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.BOTTOM, layoutParams.bottomMargin)
        }
    }

    /**
     * Pins every child to the container's top-left corner until later steps change that.
     */
    private fun applyChildDefaultConstraints(viewId: Int, constraintSet: ConstraintSet) {
        constraintSet.constrainDefaultWidth(viewId, 1) // wrap content
        constraintSet.constrainDefaultHeight(viewId, 1) // wrap content
        constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
    }

    /**
     * DP values are scaled by density, e.g. 48 at density 2.625 gives 126 px. PARENT stretches the
     * view between the top and bottom edges, PERCENT 50 gives half the parent's height, and other
     * size types change nothing.
     */
    private fun setChildHeight(size: Size, viewId: Int, constraintSet: ConstraintSet) {
        when (size.type) {
            SizeType.DP -> {
                constraintSet.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                constraintSet.constrainHeight(viewId, (density() * size.value).roundToInt())
            }
            SizeType.PARENT -> {
                constraintSet.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                constraintSet.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            SizeType.PERCENT -> {
                constraintSet.constrainDefaultHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainPercentHeight(viewId, size.value / 100F)
            }
            else -> {}
        }
    }

    /**
     * Same rules as setChildHeight, applied to the width and the left and right edges.
     */
    private fun setChildWidth(size: Size, viewId: Int, constraintSet: ConstraintSet) {
        when (size.type) {
            SizeType.DP -> {
                constraintSet.constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                constraintSet.constrainWidth(viewId, (density() * size.value).roundToInt())
            }
            SizeType.PARENT -> {
                constraintSet.constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                constraintSet.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            SizeType.PERCENT -> {
                constraintSet.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainPercentWidth(viewId, size.value / 100F)
            }
            else -> {}
        }
    }

    private fun density(): Float {
        return activity.resources.displayMetrics.density
    }

    /**
     * Skipped when the width already spans the parent. CENTER ties both edges to the parent, which
     * centres the view at the default bias. LEFT and RIGHT clear the opposite edge.
     */
    private fun setAlignXParent(layout: Layout, viewId: Int, constraintSet: ConstraintSet) {
        if (layout.alignXParent == null) return
        if (layout.width?.type == SizeType.PARENT) return

        when (layout.alignXParent) {
            AlignXParent.LEFT -> {
                constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.clear(viewId, ConstraintSet.RIGHT)
            }
            AlignXParent.CENTER -> {
                constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            AlignXParent.RIGHT -> {
                constraintSet.clear(viewId, ConstraintSet.LEFT)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            else -> {}
        }
    }

    /**
     * Vertical counterpart of setAlignXParent, skipped for parent-height views. TOP and BOTTOM
     * clear the opposite edge, and CENTER ties both.
     */
    private fun setAlignYParent(layout: Layout, viewId: Int, constraintSet: ConstraintSet) {
        if (layout.alignYParent == null) return
        if (layout.height?.type == SizeType.PARENT) return

        when (layout.alignYParent) {
            AlignYParent.BOTTOM -> {
                constraintSet.clear(viewId, ConstraintSet.TOP)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            AlignYParent.CENTER -> {
                constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            AlignYParent.TOP -> {
                constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.clear(viewId, ConstraintSet.BOTTOM)
            }
            else -> {}
        }
    }

    /**
     * Acts only when an alignment is set, the width is not PARENT and anchorXTo names a field that
     * getField finds. Both horizontal constraints are then cleared and replaced. LEFTWARD puts the
     * view's right edge on the target's left edge, placing the view to its left, and RIGHTWARD
     * does the reverse. An unknown target keeps the earlier constraints.
     */
    private fun setAnchorX(layout: Layout, viewId: Int, constraintSet: ConstraintSet, getField: (String?) -> Field?) {
        val anchorXAlign = layout.anchorXAlign ?: return
        val layoutWidth = layout.width
        if (layoutWidth?.type == SizeType.PARENT) {
            return
        }
        getField(layout.anchorXTo)?.let { targetField ->
            val targetFieldViewId = targetField.view.id
            constraintSet.clear(viewId, ConstraintSet.LEFT)
            constraintSet.clear(viewId, ConstraintSet.RIGHT)
            when (anchorXAlign) {
                AnchorXAlign.LEFT -> {
                    constraintSet.connect(viewId, ConstraintSet.LEFT, targetFieldViewId, ConstraintSet.LEFT)
                }
                AnchorXAlign.LEFTWARD -> {
                    constraintSet.connect(viewId, ConstraintSet.RIGHT, targetFieldViewId, ConstraintSet.LEFT)
                }
                AnchorXAlign.RIGHT -> {
                    constraintSet.connect(viewId, ConstraintSet.RIGHT, targetFieldViewId, ConstraintSet.RIGHT)
                }
                AnchorXAlign.RIGHTWARD -> {
                    constraintSet.connect(viewId, ConstraintSet.LEFT, targetFieldViewId, ConstraintSet.RIGHT)
                }
                AnchorXAlign.CENTER -> {
                    constraintSet.connect(viewId, ConstraintSet.LEFT, targetFieldViewId, ConstraintSet.LEFT)
                    constraintSet.connect(viewId, ConstraintSet.RIGHT, targetFieldViewId, ConstraintSet.RIGHT)
                }
                else -> {}
            }
        }
    }

    /**
     * Vertical counterpart of setAnchorX. ABOVE and BELOW place the view beside the target, TOP,
     * BOTTOM and CENTER align edges, and BASELINE lines up the text baselines. An unknown target
     * keeps the earlier constraints.
     */
    private fun setAnchorY(layout: Layout, viewId: Int, constraintSet: ConstraintSet, getField: (String?) -> Field?) {
        val anchorYAlign = layout.anchorYAlign ?: return
        val layoutHeight = layout.height
        if (layoutHeight?.type == SizeType.PARENT) {
            return
        }
        getField(layout.anchorYTo)?.let { targetField ->
            val targetFieldViewId = targetField.view.id
            constraintSet.clear(viewId, ConstraintSet.TOP)
            constraintSet.clear(viewId, ConstraintSet.BOTTOM)
            when (anchorYAlign) {
                AnchorYAlign.ABOVE -> {
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, targetFieldViewId, ConstraintSet.TOP)
                }
                AnchorYAlign.BASELINE -> {
                    constraintSet.connect(viewId, ConstraintSet.BASELINE, targetFieldViewId, ConstraintSet.BASELINE)
                }
                AnchorYAlign.BELOW -> {
                    constraintSet.connect(viewId, ConstraintSet.TOP, targetFieldViewId, ConstraintSet.BOTTOM)
                }
                AnchorYAlign.BOTTOM -> {
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, targetFieldViewId, ConstraintSet.BOTTOM)
                }
                AnchorYAlign.TOP -> {
                    constraintSet.connect(viewId, ConstraintSet.TOP, targetFieldViewId, ConstraintSet.TOP)
                }
                AnchorYAlign.CENTER -> {
                    constraintSet.connect(viewId, ConstraintSet.TOP, targetFieldViewId, ConstraintSet.TOP)
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, targetFieldViewId, ConstraintSet.BOTTOM)
                }
                else -> {}
            }
        }
    }

    /**
     * A match-constraint width stretches the view between whatever left and right anchors it gets.
     */
    private fun setWidthConstrain(constraintSet: ConstraintSet, viewId: Int) {
        constraintSet.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
    }

    /**
     * Edge-to-edge anchors. Only anchorLeftToLeft and anchorRightToRight accept the literal
     * "parent", and setting both to "parent" spans the container's width.
     */
    private fun setAnchorLeftRight(layout: Layout, viewId: Int, constraintSet: ConstraintSet, getField: (String?) -> Field?) {
        layout.anchorLeftToLeft?.let {
            if (it == "parent") {
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            } else {
                getField(it)?.let { targetField ->
                    setWidthConstrain(constraintSet, viewId)
                    constraintSet.connect(viewId, ConstraintSet.LEFT, targetField.view.id, ConstraintSet.LEFT)
                }
            }
        }

        layout.anchorLeftToRight?.let {
            getField(it)?.let { targetField ->
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.LEFT, targetField.view.id, ConstraintSet.RIGHT)
            }
        }

        layout.anchorRightToRight?.let {
            if (it == "parent") {
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            } else {
                // Here the width switches before the lookup, so it changes even when no field of
                // that name is found.
                setWidthConstrain(constraintSet, viewId)
                getField(it)?.let { targetField ->
                    constraintSet.connect(viewId, ConstraintSet.RIGHT, targetField.view.id, ConstraintSet.RIGHT)
                }
            }
        }

        layout.anchorRightToLeft?.let {
            getField(it)?.let { targetField ->
                setWidthConstrain(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, targetField.view.id, ConstraintSet.LEFT)
            }
        }
    }

    /**
     * Vertical counterpart using setHeightConstrain. For the non-parent TopToTop and
     * BottomToBottom cases, the height is reset before the target lookup.
     */
    private fun setAnchorTopBottom(layout: Layout, view: View, constraintSet: ConstraintSet, getField: (String?) -> Field?) {
        val viewId = view.id
        layout.anchorTopToTop?.let {
            if (it == "parent") {
                setHeightConstrain(constraintSet, viewId, view)
                constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            } else {
                setHeightConstrain(constraintSet, viewId, view)
                getField(it)?.let { targetField ->
                    constraintSet.connect(viewId, ConstraintSet.TOP, targetField.view.id, ConstraintSet.TOP)
                }
            }
        }

        layout.anchorTopToBottom?.let {
            getField(it)?.let { targetField ->
                setHeightConstrain(constraintSet, viewId, view)
                constraintSet.connect(viewId, ConstraintSet.TOP, targetField.view.id, ConstraintSet.BOTTOM)
            }
        }

        layout.anchorBottomToBottom?.let {
            if (it == "parent") {
                setHeightConstrain(constraintSet, viewId, view)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                setHeightConstrain(constraintSet, viewId, view)
                getField(it)?.let { targetField ->
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, targetField.view.id, ConstraintSet.BOTTOM)
                }
            }
        }

        layout.anchorBottomToTop?.let {
            getField(it)?.let { targetField ->
                setHeightConstrain(constraintSet, viewId, view)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, targetField.view.id, ConstraintSet.TOP)
            }
        }
    }

    /**
     * Anchored views wrap their content, except ContainerSpacer, which stretches between its
     * anchors.
     */
    private fun setHeightConstrain(constraintSet: ConstraintSet, viewId: Int, view: View) {
        constraintSet.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
        constraintSet.constrainHeight(viewId, if (view is ContainerSpacer) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT)
    }

    /**
     * Puts the view below the lowest of several fields by means of a bottom barrier. Names that
     * match no field are left out of the barrier.
     */
    private fun setBelowMultiple(layout: Layout, viewId: Int, constraintSet: ConstraintSet, getField: (String?) -> Field?) {
        layout.belowMultiple?.let { belowIds ->
            val barrierIds = ArrayList<Int>()
            belowIds.forEach {
                getField(it)?.let { belowView ->
                    barrierIds += belowView.view.id
                }
            }
            // A new barrier id is generated on every call.
            val barrierId = View.generateViewId()
            constraintSet.createBarrier(barrierId, Barrier.BOTTOM, 0, *barrierIds.toIntArray())
            constraintSet.connect(viewId, ConstraintSet.TOP, barrierId, ConstraintSet.BOTTOM)
        }
    }

    /**
     * Order matters here. Parent alignment comes first, then the anchors that may clear and
     * replace it. setBelowMultiple runs last, so its top connection wins over any earlier top
     * anchor.
     */
    private fun setFieldLayout(layout: Layout, view: View, constraintSet: ConstraintSet, getField: (String?) -> Field?) {
        setAlignXParent(layout, view.id, constraintSet)
        setAlignYParent(layout, view.id, constraintSet)
        setAnchorX(layout, view.id, constraintSet, getField)
        setAnchorY(layout, view.id, constraintSet, getField)
        setAnchorLeftRight(layout, view.id, constraintSet, getField)
        setAnchorTopBottom(layout, view, constraintSet, getField)
        setBelowMultiple(layout, view.id, constraintSet, getField)
    }

    /**
     * Builds a text label, a FormTextLabelTextView without an image or a FormTextLabel with one,
     * and places it through addFieldWithParams.
     */
    private fun textField(field: Field, viewGroup: ViewGroup, insertAt: Int): Boolean {
        if (field.title.isEmpty()){
            // An empty title becomes a single space before the label is built.
            field.title = " "
        }
        return if (field.image.isEmpty()) {
            val fieldLabelTextView = FormTextLabelTextView(activity, field, controllerActions)
            Helpers.addFieldWithParams(activity, viewGroup, insertAt, fieldLabelTextView, field)
        } else {
            val fieldLabelTextView = FormTextLabel(activity, field)
            Helpers.addFieldWithParams(activity, viewGroup, insertAt, fieldLabelTextView, field)
        }.also {
            // Margins are reworked only when the label became a direct child of viewGroup.
            if (it) {
                val screenTitle = viewController.screenData.title
                val hasScreenTitle = screenTitle.isNotEmpty()
                val screenItemsContainer = viewController.screenItemsContainer
                // When the label went into the screen container, a childCount of 1 means it is
                // that container's only child, i.e. the first field on the screen.
                val topMarginTop = !field.isFooter() && screenItemsContainer?.childCount == 1
                // The top margin is 0 with TDFieldOptionSkipVerticalPadding, inside a Container,
                // or for the first non-footer field on a screen without a title. Otherwise it is
                // 12 dp, e.g. 36 px at density 3.
                if (field.params?.contains("TDFieldOptionSkipVerticalPadding") == true || viewGroup is Container || (!hasScreenTitle && topMarginTop)) {
                    field.topMargin = 0
                } else {
                    field.topMargin = (ApiInstance.density * 12F).roundToInt()
                }
                // This replaces the top margin chosen in createFieldView and applies padding and
                // outer margins through applyFieldLayoutParams.
                Helpers.applyFieldLayoutParams(activity, field)
            }
        }
    }
}
