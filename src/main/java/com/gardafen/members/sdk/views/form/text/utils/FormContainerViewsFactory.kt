/*
 * Most icons come from createIcon, which gives each one a freshly generated id, CENTER_INSIDE
 * scaling and a 24dp square with an 8dp start margin, centred vertically for a horizontal
 * LinearLayout. Each factory method then sets its own drawable, description and starting
 * visibility. setUpAutomationHelpers labels any view for tests, but only while automated testing
 * is on, and the top-level form lets Java callers pass the view as an argument.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.views.DoneIcon
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils

/**
 * Builds the small views of a form field container: the left icon, the status container at its
 * end and the icons that go in it. Every icon starts hidden except the picker icons.
 */
object FormContainerViewsFactory {
    /**
     * Icon side and gap in dp, converted to pixels where they are used.
     */
    private const val ICON_SIZE_DP = 24
    private const val ICON_MARGIN_DP = 8

    /**
     * A horizontal row at the end of the field holding the status icons.
     */
    fun createStatusContainer(mainAct: Context, resources: Resources): ViewGroup =
        LinearLayout(mainAct).apply {
            // generateViewId gives each call a fresh id that does not clash with ids defined in
            // resources.
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Converts 8dp with the given resources' density, and toInt truncates. For example, 8
            // × 2.0 = 16px, while 8 × 1.33 = 10.64 becomes 10px.
            val margin = (ICON_MARGIN_DP * resources.displayMetrics.density).toInt()
            setPadding(0, 0, margin, 0)
        }

    /**
     * Hidden until a drawable is set on it (FormTextFieldContainer.setLeftIconDrawable).
     */
    fun createLeftIcon(context: Context): ImageView = createIcon(context, 0).apply {
        // Wrap content replaces the 24dp square set by createIcon, so the left icon takes the size
        // of its drawable.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_VERTICAL }
        visibility = View.GONE
    }

    fun createSpinner(context: Context): ProgressSpinner = ProgressSpinner(context).apply {
        layoutParams = iconParams()
        visibility = View.GONE
    }

    fun createCalendarView(context: Context): ImageView =
        createIcon(context, android.R.drawable.ic_menu_my_calendar).apply { visibility = View.GONE }

    fun createTimePickerIcon(context: Context): ImageView =
        createIcon(context, android.R.drawable.ic_menu_recent_history).apply { visibility = View.GONE }

    /**
     * An eye for fields with a show/hide password button, otherwise a clear button; shown once
     * there is text.
     */
    fun createCloseButton(context: Context, field: Field?): ImageView {
        val isPassword = field?.params?.contains("TDFieldOptionShowHidePassword") == true ||
            field?.params?.contains("TDFieldOptionShowPasswordButton") == true
        // One view serves both roles; only its drawable and description differ.
        return createIcon(context, if (isPassword) R.drawable.ic_show_password_pulse else R.drawable.ic_pulse_close_default).apply {
            contentDescription = (if (isPassword) "Show/Hide password." else "Clear text").localized()
            visibility = View.GONE
        }
    }

    /**
     * The only icon left visible when created.
     */
    fun createDownArrow(context: Context): ImageView = createIcon(context, R.drawable.icn_carrot_down)

    fun createIconDone(context: Context): DoneIcon = DoneIcon(context).apply {
        id = View.generateViewId()
        setImageResource(R.drawable.icn_ok)
        layoutParams = iconParams()
        visibility = View.GONE
    }

    fun createLockedView(context: Context): ImageView =
        createIcon(context, R.drawable.icn_lock).apply { visibility = View.GONE }

    fun createAsyncValidationErrorIcon(context: Context): ImageView =
        createIcon(context, R.drawable.icn_error).apply {
            contentDescription = "Validation Failed.".localized()
            visibility = View.GONE
        }

    private fun createIcon(context: Context, resId: Int) = ImageView(context).apply {
        id = View.generateViewId()
        // resId 0 means no drawable, as for the left icon.
        if (resId != 0) setImageResource(resId)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        layoutParams = iconParams()
    }

    /**
     * Built fresh for each view, so changing one icon's params never affects another icon.
     */
    private fun iconParams() = LinearLayout.LayoutParams(NumberUtils.dpToPx(ICON_SIZE_DP), NumberUtils.dpToPx(ICON_SIZE_DP)).apply {
        gravity = Gravity.CENTER_VERTICAL
        marginStart = NumberUtils.dpToPx(ICON_MARGIN_DP)
    }
}

/**
 * Under automated testing, names this view after its class and field ("_TextInputFormContainerView_email")
 * so tests can find it.
 */
fun View.setUpAutomationHelpers(field: Field) {
    // When automated testing is on, this overwrites any description set by the factory, such as
    // "Clear text"; otherwise it leaves the description alone.
    if (ApiInstance.isAutomatedTesting) {
        contentDescription = "_" + javaClass.simpleName + "_" + field.name
    }
}

/**
 * JvmName gives this form a separate name on the JVM, because the extension above also takes a
 * View and a Field there.
 */
@JvmName("setUpAutomationHelpersOf")
fun setUpAutomationHelpers(view: View, field: Field) = view.setUpAutomationHelpers(field)
