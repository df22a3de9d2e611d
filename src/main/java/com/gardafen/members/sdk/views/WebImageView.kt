/*
 * Displays an image from a URL or a drawable resource, with a centered spinner while a URL loads
 * and an optional title text behind the image that shows when no image is on screen. The Field
 * constructor turns the field's layout, params, padding and title into LinearLayout params, circle
 * or rounded clipping, a border, a background color and the image source, and sets field.view to
 * this view. onMeasure picks a square or aspect-ratio height, onLayout recomputes the border
 * rectangle and onDraw strokes it over the children. Loading runs through
 * startActivityIndicatorView and stopActivityIndicatorView, which switch the spinner and the text
 * alpha.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.annotation.Dp
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.AndroidSizeUtils
import com.gardafen.members.sdk.utils.extensions.ContextUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.TextViewUtils
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt
import kotlin.properties.Delegates

@SuppressLint("ViewConstructor")
class WebImageView : FrameLayout, FieldValueHandler, IndicatorViewActions {

  private val imageView = ImageView(context)
  private var spinner = ProgressSpinner(context)
  private var textView: TextView? = null
  private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Inset by half the stroke width so the stroke stays inside the view; while empty, onDraw draws
   * no border.
   */
  private var borderRect = RectF()
  private var listener: ImageLoadingListener? = null
  /**
   * Width divided by height; when non-null and the view is not a circle, onMeasure derives the
   * height from the measured width.
   */
  private var aspectRatio: Float? = null
  private var tdField: Field? = null
  /**
   * In pixels; used both for the rounded outline and for the border's corner radius.
   */
  private var cornerRadius = 0f
  /**
   * Setting true installs the circle outline and clipping; setting false later leaves them in
   * place. Also changes measuring to a square and the border to an oval.
   */
  var isCircleShape: Boolean by Delegates.observable(false) { _, _, newValue ->
    if (newValue) {
      outlineProvider = ViewUtils.CIRCLE_OUTLINE_PROVIDER
      clipToOutline = true
    }
  }

  /**
   * Passes through to the inner image view, which addImage starts at CENTER_CROP.
   */
  var scaleType: ImageView.ScaleType
    get() = imageView.scaleType
    set(value) {
      imageView.scaleType = value
    }

  /**
   * With no Field here, the spinner falls back to the brand primary color. setWillNotDraw(false)
   * is needed because a FrameLayout skips onDraw by default, and the border is drawn there.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    isCircleShape = true
    init()
    setWillNotDraw(false)
  }

  constructor(context: Context, field: Field) : super(context) {
    tdField = field
    // tdField is set before init so that addSpinner can read the field's colors.
    field.view = this
    init()

    // A click listener is added only when the field has an action.
    if (field.action != null) setOnClickListener {
      field.clickActionListener?.onFieldClicked(field)
    }

    // Runs before any measuring and sets aspectRatio, which onMeasure uses.
    applyLayoutParams(field)

    cornerRadius = field.layout?.cornerRadius?.let { NumberUtils.dpToPx(it) } ?: 0f
    // The circle option takes precedence over the corner radius for clipping, though cornerRadius
    // stays set.
    if (field.params?.contains("TDFieldOptionIsCircleShape") == true) {
      isCircleShape = true
    } else if (cornerRadius > 0f) {
      outlineProvider = ViewUtils.createRoundedOutlineProvider(cornerRadius)
      clipToOutline = true
    }

    field.layout?.apply {
      BorderStyle.fromLayoutOrNull(this)?.let {
        setBorder(it)
      }
      backgroundColor?.let {
        // A background string that does not parse to a color is ignored.
        StringUtils.colorOrNull(it, context)?.let(::setBackgroundColor)
      }
    }

    field.title?.takeIf { it.isNotEmpty() }?.let {
      initTextViewIfNeeded()
      textView?.text = it
    }

    // An empty image string loads nothing; the resource-name option resolves a drawable id by
    // name, otherwise the string is loaded as a URL.
    field.image.takeIf { it.isNotEmpty() }?.let {
      if (field.params?.contains("TDFieldOptionImageByResourceName") == true) {
        loadStaticImage(ContextUtils.getDrawableIdByName(context, it))
      } else {
        loadImageWithUrl(
          imageUrl = it,
          isPublicUrl = field.params?.contains("TDFieldOptionIsPublicUrl") == true
        )
      }
    }

    setWillNotDraw(false)
    field.accessibilityLabel?.takeIf { it.isNotEmpty() }?.let {
      imageView.contentDescription = it
    }
  }

  /**
   * The image is added before the spinner so the spinner draws on top; the title text is later
   * inserted at index 0, below the image.
   */
  private fun init() {
    addImage()
    addSpinner()
    borderPaint.style = Paint.Style.STROKE
  }

  private fun addImage() {
    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    addView(imageView)
  }

  private fun addSpinner() {
    spinner.visibility = View.GONE
    val spinnerSize = resources.getDimensionPixelSize(R.dimen.gardafen_general_spinner_size)
    val layoutParams = LayoutParams(spinnerSize, spinnerSize)
    layoutParams.gravity = Gravity.CENTER
    // Uses the field's text color if it parses, otherwise the layout's border color, otherwise the
    // brand primary color.
    val color = tdField?.let {
      it.textColor?.let { color -> StringUtils.colorOrNull(color, context) }
        ?: it.layout?.borderColor
    } ?: ColorUtils.brandPrimaryColor(context)
    spinner.color = color
    addView(spinner, layoutParams)
  }

  private fun initTextViewIfNeeded() {
    // Added at index 0 so the image covers it; the text is hidden and shown through alpha, not
    // visibility.
    if (textView == null) textView = createTextView().also { addView(it, 0) }
  }

  private fun createTextView(): TextView {
    val textView = TextView(context)
    // -1 as a color int is opaque white, used when no text color parses.
    val color = tdField?.let { it.textColor?.let { color -> StringUtils.colorOrNull(color, textView.context) } }
      ?: -1
    val textAlign = tdField?.layout?.textAlign ?: TextAlign.CENTER
    val typography = tdField?.layout?.let { TextTypography.fromLayoutOrNull(it) } ?: Typography.Button.BOLD
    textView.setTextColor(color)
    TextViewUtils.setTextAlign(textView, textAlign)
    TextViewUtils.setTypography(textView, typography)
    textView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    return textView
  }

  private fun applyLayoutParams(field: Field) {
    // aspectRatio prefers the layout value and otherwise comes from the legacy size, e.g. 100,50
    // gives 2.0; a zero legacy width gives no ratio.
    var size = parseLegacySize(field)
    aspectRatio = field.layout?.aspectRatio
      ?: size?.let { if (it.width == 0) null else it.width.toFloat() / it.height }

    val layoutParams: LinearLayout.LayoutParams
    val margin: Int
    // Edge-to-edge means full width, zero height and no margin, leaving the height to onMeasure.
    if (field.params?.contains("TDFieldOptionEdgeToEdge") == true) {
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
      margin = 0
    } else {
      // An explicit size needs both width and height in DP; otherwise the legacy size is used,
      // then EMPTY_SIZE.
      size = field.layout?.let {
        val width = it.width?.takeIf { it.type == SizeType.DP }?.value
          ?.let { NumberUtils.dpToPx(it).roundToInt() }
        val height = it.height?.takeIf { it.type == SizeType.DP }?.value
          ?.let { NumberUtils.dpToPx(it).roundToInt() }
        if (width != null && height != null) Size(width, height)
        else null
      } ?: size ?: AndroidSizeUtils.EMPTY_SIZE
      layoutParams = LinearLayout.LayoutParams(size.width, size.height)
      margin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
    }

    // If both options are present, Left wins; the margin only applies on that side, and without
    // either option the view is centered.
    if (field.params?.contains("TDFieldOptionLeft") == true) {
      layoutParams.leftMargin = margin + NumberUtils.dpToPx(field.padding.left).roundToInt()
      layoutParams.gravity = Gravity.START
    } else if (field.params?.contains("TDFieldOptionRight") == true) {
      layoutParams.rightMargin = margin + NumberUtils.dpToPx(field.padding.right).roundToInt()
      layoutParams.gravity = Gravity.END
    } else {
      layoutParams.gravity = Gravity.CENTER_HORIZONTAL
    }

    // The padding is converted from dp, but field.topMargin is added unconverted.
    layoutParams.topMargin =
      NumberUtils.dpToPx(field.padding.top).roundToInt() + field.topMargin
    layoutParams.bottomMargin = NumberUtils.dpToPx(field.padding.bottom).roundToInt()
    setLayoutParams(layoutParams)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val aspectRatio = aspectRatio
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    // Edge-to-edge circles use the width spec for both dimensions, giving a square as wide as the
    // parent allows.
    if (isCircleShape && tdField?.params?.contains("TDFieldOptionEdgeToEdge") == true) {
      super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    } else if (isCircleShape) {
      // E.g. 300 wide and 200 high gives an exact 200 by 200 square.
      val minSize = minOf(width, height)
      val measureSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY)
      super.onMeasure(measureSpec, measureSpec)
    } else if (aspectRatio != null) {
      // E.g. a width of 300 with a ratio of 1.5 gives an exact height of 200, whatever the height
      // spec was.
      val heightMeasureSpec =
        MeasureSpec.makeMeasureSpec((width / aspectRatio).roundToInt(), MeasureSpec.EXACTLY)
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // The border rectangle depends on width and height, so it is rebuilt after every layout.
    updateBorderRect()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (!borderRect.isEmpty) {
      if (isCircleShape) {
        canvas.drawOval(borderRect, borderPaint)
      } else {
        // Shrinks the radius by half the stroke so the stroke's outer edge follows the clipped
        // corner, e.g. 16 px and a 4 px stroke give 14.
        val radius = (cornerRadius - borderPaint.strokeWidth * 0.5f).coerceAtLeast(0f)
        canvas.drawRoundRect(borderRect, radius, radius, borderPaint)
      }
    }
  }

  private fun updateBorderRect() {
    if (borderPaint.strokeWidth <= 0f) {
      borderRect.setEmpty()
    } else {
      // E.g. a 4 px stroke on 100 by 100 gives the rect 2,2,98,98.
      val inset = borderPaint.strokeWidth * 0.5f
      borderRect.set(inset, inset, width - inset, height - inset)
    }
  }

  @JvmOverloads
  fun loadImageWithUrl(
    imageUrl: String?,
    onFailListener: OnFailListener? = null,
    isPublicUrl: Boolean,
  ) {
    Logger.TDLogI(this, " loading image for url: $imageUrl isPublic:$isPublicUrl")
    // A null or empty URL only notifies onFailListener: no spinner and no ImageLoadingListener
    // call.
    if (imageUrl.isNullOrEmpty()) onFailListener?.onFailure() else {
      startActivityIndicatorView()
      ImageLoader.loadImage(context, imageUrl, imageView,
        object : OnCompleteListener {
          override fun onImageLoaded(bitmap: Bitmap?) {
            // Stopping the indicator sets the text alpha to 1, so the text is hidden only after
            // it.
            stopActivityIndicatorView()
            listener?.onImageLoaded()
            textView?.alpha = 0f /* hide text when the image is loaded. */
          }

          override fun onFailure() {
            stopActivityIndicatorView()
            onFailListener?.onFailure()
          }
        }, isPublicUrl)
    }
  }

  /**
   * Sets the resource at once with no spinner and without notifying ImageLoadingListener.
   */
  fun loadStaticImage(@DrawableRes imageId: Int) {
    imageView.setImageResource(imageId)
    textView?.alpha = 0f
  }

  fun setOnImageLoadedListener(listener: ImageLoadingListener?) {
    this.listener = listener
  }

  /**
   * Height comes first in the arguments; the view needs layout params already, or this throws.
   */
  fun setSize(height: Int, width: Int) {
    val layoutParams: ViewGroup.LayoutParams? =
      getLayoutParams() ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
    layoutParams!!.width = width
    layoutParams.height = height
    setLayoutParams(layoutParams)
  }

  /**
   * Sets border style on view.
   * @param colorString the color hex value as a string.
   * @param borderThickness the thickness of border in dp(density pixels)
   */
  @JvmOverloads
  fun setBorder(colorString: String?, @Dp borderThickness: Int = 1) {
    // The thickness is in dp and becomes a pixel stroke, rounded, in the private overload.
    setBorder(
      ColorUtils.colorForColorString(context, colorString),
      borderThickness.toFloat()
    )
  }

  /**
   * Sets border style on view.
   * @param color the int value color.
   * @param borderThickness the float value of thickness of border in dp(density pixels)
   */
  private fun setBorder(@ColorInt color: Int, @Dp borderThickness: Float) {
    setBorder(BorderStyle(NumberUtils.dpToPx(borderThickness).roundToInt(), color))
  }

  private fun setBorder(style: BorderStyle) {
    borderPaint.color = style.color
    borderPaint.strokeWidth = style.thickness.toFloat()
    // Before layout, width and height are 0, so the rect comes out empty until onLayout recomputes
    // it.
    updateBorderRect()
  }

  /**
   * Sets the text to be shown in text view.
   * @param text the text to be shown
   * @param backgroundColor sets the background color of image view
   */
  fun setText(text: String, backgroundColor: Int) {
    // Creates the text view on first use; the text stays visible until an image loads.
    setBackgroundColor(backgroundColor)
    initTextViewIfNeeded()
    textView?.text = text
  }

  override fun startActivityIndicatorView() {
    textView?.alpha = 0f /* hide text during the process loading the image. */
    spinner.visibility = View.VISIBLE
    // Hides the text, shows the spinner and announces a localized loading message for
    // accessibility.
    announceForAccessibility(StringUtils.localized("Loading."))
  }

  override fun stopActivityIndicatorView() {
    spinner.visibility = View.GONE
    // Restores the text on both success and failure; a successful URL load hides it again
    // afterwards.
    textView?.alpha = 1f /* when the image fail to load, text will be shown. */
  }

  /**
   * Called only after a successful URL load, not for static images.
   */
  interface ImageLoadingListener {
    fun onImageLoaded()
  }

  companion object {
    const val TYPE = "webImage"

    /**
     * Always returns true; extra layout params from the field are applied only when the root is a
     * ConstraintLayout.
     */
    fun create(context: Context, root: ViewGroup, field: Field, index: Int): Boolean {
      val imageView = WebImageView(context, field)

      UIFactory.Helpers.apply {
        addToRootView(imageView, root, index)

        if (root is ConstraintLayout) applyFieldLayoutParams(context, field)
      }

      return true
    }
  }

  private fun parseLegacySize(field: Field): Size? {
    return try {
      // Removes all but digits and commas and converts each part from dp, e.g. "[120, 80]" gives
      // 120 and 80 dp. Fewer than two numbers or a bad part is logged and gives null, and extra
      // numbers are ignored.
      val pts = field.text.replace("[^0-9,]".toRegex(), "").split(',').map { pt ->
        NumberUtils.dpToPx(pt.toInt())
      }

      Size(pts[0], pts[1])
    } catch (e: Exception) {
      Logger.TDLogE(field, "Size parse exception. Message=${e.message}")
      null
    }
  }

  /**
   * The view holds no value: setting is ignored, getting gives null, and its bottom margin counts
   * as 0.
   */
  override fun getField(): Field? = tdField

  override fun getBottomMargin(): Int = 0

  override fun conditionalFieldAction() {}

  override fun setFieldValue(value: Any?) {}

  override fun getFieldValue(): Any? = null

  override fun onConfigurationChanged() {
    //do nothing
  }
}
