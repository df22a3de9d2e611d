// Stand-in for the maker's videocallui module (com.gardafen.videocallui): the camera preview is a plain dark
// frame (no camera feed here), laid out with FrameLayout params that views/CameraPreview.kt resizes.
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class CameraPreviewView(context: Context) : FrameLayout(context) {
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.BLACK)
    }
}
