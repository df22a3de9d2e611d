/*
 * Mimics a floating action button: a fixed-size `FrameLayout` anchored bottom-end that stacks a
 * centred icon over a hidden progress spinner. `create` first copies the `FAB_FIELD` JSON into the
 * `Field`, then builds the view, appends it to the root and wires clicks to the field action. The
 * button starts fully transparent until `fadeIn` is called. The indicator start and stop calls
 * swap icon and spinner with alpha fades and spoken announcements. `moveView` slides the button
 * vertically, and the constructor registers the view on `field.view`.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.BottomElevationCalculator
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.accessibility.FloatingActionButtonAccessibilityDelegate
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import java.math.BigDecimal
import org.json.JSONObject

/**
 * [FrameLayout] wrapping an [ImageView] and a [ProgressSpinner] which imitates a FAB with spinner state
 *
 * @property context the [Context] containing the parent controller and layout inflater of UI elements
 * @property field the [Field] object containing the properties necessary to construct the view and its layout
 */
@SuppressLint("ViewConstructor")
class FloatingActionButton constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int, private val field: Field
) : FrameLayout(context, attrs, defStyleAttr), IndicatorViewActions, BottomElevationCalculator.ElevationCallback {
    companion object Factory {
        const val TYPE = "FAB"
        /**
         * Key in `field.data` whose JSONObject value holds the button's name, image, action,
         * accessibility label and margins.
         */
        const val FAB_FIELD = "FAB_FIELD"

        /**
         * `parseData` must run before the constructor, because construction reads `field.image`,
         * the margins map and accessibility data. Returns true unconditionally.
         */
        fun create(
            activity: MainActivity,
            rootView: ViewGroup,
            field: Field,
            controllerActions: IFieldControllerActions) : Boolean {
            // When the entry is missing or is not a JSONObject, parsing is skipped and the field
            // is used as it is.
            val fabData = field.data?.get(FAB_FIELD) as? JSONObject
            fabData?.let {
                parseData(field, it)
            }
            val fab = FloatingActionButton(activity, field)
            // Inserting at `childCount` appends the button as the last child, so it draws above
            // its siblings.
            UIFactory.addToRootView(fab, rootView, rootView.childCount)

            // Clicks do nothing unless the field has an action. When it does, any open dialog is
            // dismissed before the action is dispatched.
            fab.setOnClickListener {
                field.action?.let { action ->
                    activity.dismissDialog()
                    controllerActions.handleAction(action, field)
                }
            }

            // Keeps the button invisible until `fadeIn()` animates alpha to 1.
            fab.alpha = 0f

            return true
        }

        /**
         * Mutates `field` in place and returns the same instance.
         */
        private fun parseData(field: Field, json: JSONObject): Field {
            field.name = json.optString("name", "")
            field.image = json.optString("image")
            field.action = ScreenParser.parseAction(json.optJSONObject("action"))

            // Null when there is no accessibility object; an empty string when the object lacks a
            // label.
            field.accessibilityLabel = json.optJSONObject("accessibility")?.optString("label")

            val marginsObject = json.optJSONObject("data")?.optJSONObject("margins")
            // `optDouble` gives NaN for a missing or non-numeric entry, which becomes null here.
            // For example, `"right": 24` becomes 24.0f and is later converted from dp.
            val marginRight = marginsObject?.optDouble("right")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            val marginBottom = marginsObject?.optDouble("bottom")?.takeUnless { it.isNaN() }?.let { BigDecimal.valueOf(it).toFloat() }
            // Both keys are always written, possibly with null values, in the shape
            // `setupLayoutParams` expects.
            field.data["margins"] = mapOf("right" to marginRight, "bottom" to marginBottom)

            return field
        }
    }

    constructor(context: Context, field: Field) : this(context, null, 0, field)
    constructor(context: Context, attrs: AttributeSet?, field: Field) : this(context, attrs, 0, field)

    private val spinner: ProgressSpinner
    private val imageView: ImageView

    /**
     * Layout params are set first. The spinner is added before the image, so the image is the
     * upper child, and only one of the two is visible at a time.
     */
    init {
        setupLayoutParams()

        spinner = ProgressSpinner(context)
        setUpSpinner(spinner)

        imageView = ImageView(context)
        setUpImage(imageView)

        setUpAccessibility()

        field.view = this
    }

    override fun startActivityIndicatorView() {
        showSpinner()
    }

    override fun stopActivityIndicatorView() {
        hideSpinner()
    }

    /**
     * Animates to an absolute Y translation. A null duration keeps the animator's default.
     */
    override fun moveView(y: Float, duration: Long?) {
        val animation = animate().translationY(y)
        duration?.let { animation.duration = it }
        animation.start()
    }

    fun fadeIn() = fadeInView(this)

    fun fadeOut() = fadeOutView(this)

    /**
     * The spinner starts at alpha 0 so it visibly fades in. The icon is hidden at once, and a
     * localised "Loading" message is announced.
     */
    private fun showSpinner() {
        imageView.visibility = View.GONE
        spinner.alpha = 0f
        spinner.visibility = View.VISIBLE

        fadeInView(spinner)
        fadeOutView(imageView)
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Loading"))
    }

    /**
     * Reverses `showSpinner`: the spinner is hidden at once, the icon fades in from 0, and a
     * localised "Stop loading" message is announced.
     */
    private fun hideSpinner() {
        spinner.visibility = View.GONE
        imageView.alpha = 0f
        imageView.visibility = View.VISIBLE

        fadeInView(imageView)
        fadeOutView(spinner)
        announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Stop loading"))
    }

    fun setImage(@DrawableRes resourceId: Int) {
        imageView.setImageResource(resourceId)
    }

    /**
     * Makes the button focusable and reported to accessibility services, with a delegate built
     * from the field.
     */
    private fun setUpAccessibility() {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, FloatingActionButtonAccessibilityDelegate(this, field))
    }

    /**
     * Both fade helpers use the default `ViewPropertyAnimator` duration.
     */
    private fun fadeInView(view: View) {
        view.animate().alpha(1f).start()
    }

    private fun fadeOutView(view: View) {
        view.animate().alpha(0f).start()
    }

    /**
     * Sizes the icon to a `gardafen_fab_size` square centred in the frame. A zero resource id,
     * meaning the image name did not resolve, falls back to `health_assistant`.
     */
    private fun setUpImage(imageView: ImageView): ImageView {
        addView(imageView)
        val fabSize = imageView.context.resources.getDimension(R.dimen.gardafen_fab_size).toInt()

        val iconSize = Gravity.CENTER
        val resParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        resParams.height = fabSize
        resParams.width = fabSize
        resParams.gravity = iconSize

        imageView.layoutParams = resParams
        imageView.visibility = View.VISIBLE

        val imageResourceId = Misc.getImageResourceId(imageView.context, field.image)

        if (imageResourceId != 0) {
            imageView.setImageResource(imageResourceId)
        } else {
            imageView.setImageResource(R.drawable.health_assistant)
        }

        return imageView
    }

    /**
     * Sizes the spinner to a `gardafen_spinner_size` square centred in the frame. It starts `GONE`
     * until `showSpinner` reveals it.
     */
    private fun setUpSpinner(spinner: ProgressSpinner): ProgressSpinner {
        addView(spinner)
        val spinnerSize = spinner.context.resources.getDimension(R.dimen.gardafen_spinner_size).toInt()

        val spinnerGravity = Gravity.CENTER
        val spinnerParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        spinnerParams.height = spinnerSize
        spinnerParams.width = spinnerSize
        spinnerParams.gravity = spinnerGravity

        spinner.layoutParams = spinnerParams
        spinner.visibility = View.GONE

        return spinner
    }

    /**
     * The button is a square with both sides equal to `gardafen_fab_size`. Margin values from the
     * map are in dp and converted to pixels. The "right" margin is applied as `marginEnd`.
     */
    private fun setupLayoutParams() {
        val height = context.resources.getDimension(R.dimen.gardafen_fab_size).toInt()
        var marginRight = context.resources.getDimension(R.dimen.gardafen_fab_margin).toInt()
        var marginBottom = marginRight
        // Expects the "margins" map that parseData stores; each missing or null entry falls back
        // to gardafen_fab_margin.
        val margins = field.data?.get("margins") as? Map<String, Float?>

        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            this.height = height
            this.width = height
            this.marginEnd = margins?.get("right")?.let {
                DimensionUtils.dpToPx(context, it)
            } ?: marginRight
            this.bottomMargin = margins?.get("bottom")?.let {
                DimensionUtils.dpToPx(context, it)
            } ?: marginBottom
            this.gravity = Gravity.END.or(Gravity.BOTTOM)
        }
    }
}
