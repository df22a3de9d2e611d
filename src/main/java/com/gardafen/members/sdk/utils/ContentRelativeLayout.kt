package com.gardafen.members.sdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.gardafen.members.sdk.MainActivity

/**
 * A RelativeLayout that renders a snapshot of its content into the background of a renderer view
 * (the menu background behind the side menu). The snapshot is rebuilt on the next draw after
 * [needsRedraw] is set.
 */
class ContentRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    @JvmField
    var needsRedraw = true

    private var rendererView: View? = null
    private var activity: MainActivity? = null

    fun setContentRendererView(view: View?, activity: MainActivity) {
        rendererView = view
        this.activity = activity
        needsRedraw = true
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val target = rendererView ?: return
        if (!needsRedraw || width <= 0 || height <= 0) return
        needsRedraw = false
        val snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        super.dispatchDraw(Canvas(snapshot))
        target.background = BitmapDrawable((activity ?: context).resources, snapshot)
    }
}
