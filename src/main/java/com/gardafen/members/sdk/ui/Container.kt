/*
 * Container is a ConstraintLayout that groups the child views of one form field, collects their
 * values into a map keyed by each child field's name, and hands a map back out to those children.
 * On construction it registers itself as the field's view and passes any field layout to
 * LayoutAwareDelegate, which draws under and over the children and supplies the corner radius and
 * bottom offset for the rounded clip applied to every child. The shade and spinner overlays are
 * built on first use and positioned through the shared constraintSet. create() adds the container
 * to the root, clones its constraints, then has UIFactory lay out the first field layout's
 * container fields.
 */
package com.gardafen.members.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.DefaultErrorHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.layout.ILayoutAware
import com.gardafen.members.sdk.utils.layout.LayoutAwareDelegate
import com.gardafen.members.sdk.views.Spinner
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import java.util.HashMap

class Container(
    context: Context,
    private val tdField: Field) : ConstraintLayout(context), FieldValueHandler, IndicatorViewActions, ILayoutAware, IErrorHandler by DefaultErrorHandler() {

    /**
     * Shared by create(), which clones the container's constraints into it, and by both overlays,
     * which add their own constraints and apply the whole set back to the container.
     */
    val constraintSet = ConstraintSet()

    /**
     * Built on the first start or stop of the indicator. It is a fixed square of Spinner.sizePx,
     * centred by tying all four edges to the parent.
     */
    private val progressSpinner: ProgressSpinner by lazy {
        ProgressSpinner(context).apply {
            id = View.generateViewId()
            this@Container.addView(this)
            constraintSet.run {
                constrainWidth(id, Spinner.sizePx(context))
                constrainHeight(id, Spinner.sizePx(context))
                connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                applyTo(this@Container)
            }
        }
    }

    /**
     * Width and height of 0 with both opposite edges tied to the parent make the shade fill the
     * container. startActivityIndicatorView reads the shade before the spinner, so the shade is
     * added first and the spinner draws above it.
     */
    private val progressShade: View by lazy {
        View(context).apply {
            id = View.generateViewId()
            setBackgroundColor(0xdfffffff.toInt())
            // Inside apply, this is the new View, which has no addView, so the call adds it to the
            // Container.
            addView(this)
            constraintSet.run {
                constrainWidth(id, 0)
                constrainHeight(id, 0)
                connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                applyTo(this@Container)
            }
        }
    }

    private val clippingRect = RectF()
    private val clippingPath = Path()
    private val layoutAwareDelegate = LayoutAwareDelegate(this)

    init {
        tdField.view = this
        // Turns on drawing for this ViewGroup so that dispatchDraw paints the delegate's layers.
        setWillNotDraw(false)
        tdField.layout?.let {
            applyLayout(it)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setClippingRect()
        layoutAwareDelegate.invalidateSize()
    }

    private fun setClippingRect() {
        // Uses the RectF set operator as (left, top, right, bottom). For example, width 300,
        // height 200 and bottomOffset 8 give the rect 0, 0, 300, 192.
        clippingRect[0f, 0f, width.toFloat()] = height.toFloat() - layoutAwareDelegate.bottomOffset
        clippingPath.reset()
        clippingPath.addRoundRect(clippingRect, layoutAwareDelegate.cornerRadius, layoutAwareDelegate.cornerRadius, Path.Direction.CW)
    }

    override fun dispatchDraw(canvas: Canvas) {
        layoutAwareDelegate.drawLayoutUnder(canvas)
        super.dispatchDraw(canvas)
        layoutAwareDelegate.drawLayoutOver(canvas)
    }

    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        // The path stays empty until the first size change, so children are not clipped before
        // then.
        if (!clippingPath.isEmpty) {
            canvas.clipPath(clippingPath)
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun getBottomMargin() = 0

    /**
     * Only children that have both a field and a non-null value are kept, and null means none
     * qualified. For example, a child "a" with value 1 and a child "b" with no value give {a=1}.
     * If two children share a field name, the later one wins.
     */
    override fun getFieldValue(): HashMap<String, Any>? {
        val fieldValueChildren = children.filterIsInstance<FieldValueHandler>()
            .filter {
                it.field != null && it.fieldValue != null
            }.toList()

        if (fieldValueChildren.isEmpty()) {
            return null
        }

        val value = HashMap<String, Any>()
        fieldValueChildren.forEach {
            val key = it.field.name
            val childValue = it.fieldValue ?: return@forEach
            value[key] = childValue
        }

        return value
    }

    override fun getField(): Field {
        return tdField
    }

    /**
     * Anything other than a HashMap is ignored. A child whose field name is missing from the map
     * keeps its value, while a key mapped to null passes null to that child.
     */
    override fun setFieldValue(value: Any?) {
        if (value !is HashMap<*, *>)
            return

        val map = value as HashMap<String, Any?>

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !is FieldValueHandler)
                continue

            child.run {

                if (field == null)
                    return@run

                if (!map.containsKey(field.name))
                    return@run

                val setValue = map[field.name]

                setFieldValue(setValue)
            }
        }

    }

    override fun conditionalFieldAction() {

    }

    /**
     * Only children that are FieldValueHandler receive the change.
     */
    override fun onConfigurationChanged() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !is FieldValueHandler)
                continue

            child.onConfigurationChanged()
        }
    }

    override fun setLayerType(layerType: Int, paint: Paint?) {
        var type = layerType
        // With a drop shadow on API levels below 28, whatever layer type is requested is replaced
        // by software.
        if (layoutAwareDelegate.hasDropShadow && Build.VERSION.SDK_INT < 28) {
            type = LAYER_TYPE_SOFTWARE
        }

        super.setLayerType(type, paint)
    }

    override fun startActivityIndicatorView() {
        progressShade.visibility = View.VISIBLE
        progressSpinner.visibility = View.VISIBLE
    }

    override fun stopActivityIndicatorView() {
        progressShade.visibility = View.GONE
        progressSpinner.visibility = View.GONE
    }

    override fun applyLayout(layout: Layout, applyExtrinsic: Boolean) {
        layoutAwareDelegate.applyLayout(layout, applyExtrinsic)
    }

    companion object {

        const val TYPE = "container"

        /**
         * Always returns true, even when building the inner layout fails and is only logged.
         */
        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            lastViewId: Int,
            uiFactory: UIFactory
        ): Boolean {

            Container(context, field).also { container ->

                UIFactory.Helpers.addToRootView(container, root, lastViewId)
                // The clone comes after the container joins the root and before setContainerLayout
                // adds the inner fields.
                container.constraintSet.clone(container)

                UIFactory.Helpers.applyFieldLayoutParams(context, field)

                try {
                    // Index 0 throws if fieldLayouts is empty. The catch below logs that failure
                    // and continues.
                    var containerFields = field.fieldLayouts[0].containerFields

                    uiFactory.setContainerLayout(container, field, containerFields)

                } catch (exception: Exception) {
                    Logger.TDLogE(this, "setContainerLayout error: " + exception.message)
                }
            }

            return true

        }

    }

}
