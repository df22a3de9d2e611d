/*
 * Uploads a fixed table of 32 pixels as a 1x32 OpenGL ES 2.0 texture and returns its handle, and
 * also holds a degrees-to-radians constant. The GL calls need a current context on the calling
 * thread, and the new texture is still bound to GL_TEXTURE_2D when the function returns.
 */
package com.gardafen.graphics

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.IntBuffer

/** multiplier converting degrees to radians */
internal const val DEGREES_TO_RADIANS = 0.017453292f

/**
 * creates a 1x32 texture holding a gaussian falloff.
 * @param magFilter magnification filter passed to `glTexParameteri`.
 * @return texture handle
 */
internal fun createGaussianFilter(magFilter: Int): Int {

    // Only one texture name is generated, and the caller owns the handle from index 0 and is
    // responsible for deleting it.
    val glFilter_handles = IntArray(1)
    GLES20.glGenTextures(1, glFilter_handles, 0)
    val glFilter_handle: Int = glFilter_handles[0]

    val bitmap = Bitmap.createBitmap(1, 32, Bitmap.Config.ARGB_8888)
    // The array holds one ARGB value per pixel of the 1x32 bitmap, written in order from the top
    // row down.
    bitmap.copyPixelsFromBuffer(
        IntBuffer.wrap(
        intArrayOf(
            0xFE000000.toInt(), 0xFE000000.toInt(), 0xFC000000.toInt(), 0xFB000000.toInt(), 0xFA000000.toInt(), 0xF9000000.toInt(), 0xF7000000.toInt(), 0xF4000000.toInt(),
            0xF1000000.toInt(), 0xED000000.toInt(), 0xE8000000.toInt(), 0xE3000000.toInt(), 0xDC000000.toInt(), 0xD4000000.toInt(), 0xCC000000.toInt(), 0xC3000000.toInt(),
            0xB9000000.toInt(), 0xAD000000.toInt(), 0xA1000000.toInt(), 0x93000000.toInt(), 0x84000000.toInt(), 0x75000000, 0x66000000, 0x57000000,
            0x49000000, 0x3A000000, 0x2D000000, 0x21000000, 0x16000000, 0x0D000000, 0x07000000, 0x02000000
        ))
    )

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glFilter_handle)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
    // Clamping on both axes keeps samples near either end from wrapping around into the opposite
    // end.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

    // texImage2D copies the pixels into the texture, so the bitmap can be recycled right after the
    // upload.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    bitmap.recycle()

    return glFilter_handle
}
