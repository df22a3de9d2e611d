package com.gardafen.members.sdk.utils

import android.graphics.Path
import android.graphics.RectF

object PathBuildingUtil {


    /**
     * Build a path that is like a rect minus the top corners
     * @param canvasWidth - The width of the entire canvas
     * @param canvasHeight - the height of the entire canvas
     * @param pathInset - relative inset of the path
     * @param pathCornerRadius - the corner radius of the path not considering the inset
     * @return A path object to be drawn later onto a canvas
     */

    @JvmStatic
    fun buildPathNoTopCorners(
        canvasWidth: Int,
        canvasHeight: Int,
        pathInset: Float,
        pathCornerRadius: Float
    ): Path {
        // For example, a radius of 8 gives an arc box 16 wide, which fits in the inset rect only
        // if both sides are at least 16 + 2*inset.
        val pathCornerDiameter = 2 * pathCornerRadius
        val path = Path()
        path.moveTo(pathInset, pathInset)
        path.lineTo(canvasWidth - pathInset, pathInset)
        // Arc angles start at 0 on the +x axis and go clockwise, so a start of 360 with a sweep of
        // 90 draws the bottom-right corner.
        path.arcTo(
            RectF(
                canvasWidth - pathInset - pathCornerDiameter,
                canvasHeight - pathInset - pathCornerDiameter,
                (canvasWidth - pathInset),
                (canvasHeight - pathInset)
            ), 360f, 90f
        )
        path.arcTo(
            RectF(
                pathInset,
                canvasHeight - pathInset - pathCornerDiameter,
                pathInset + pathCornerDiameter,
                canvasHeight - pathInset
            ), 90f, 90f
        )
        // The path ends at y 0 and not at the inset, and it is left open, so the top edge runs to
        // the canvas border.
        path.lineTo(pathInset, 0f)
        return path
    }

    /**
     * Build a path that is like a rect without rounded corners
     * @param canvasWidth - The width of the entire canvas
     * @param canvasHeight - the height of the entire canvas
     * @param pathInset - relative inset of the path
     * @return A path object to be drawn later onto a canvas
     */

    @JvmStatic
    fun buildPathNoCorners(
        canvasWidth: Int,
        canvasHeight: Int,
        pathInset: Float
    ): Path {
        val path = Path()
        path.moveTo(pathInset, pathInset)
        path.lineTo(canvasWidth - pathInset, pathInset)
        path.lineTo(canvasWidth - pathInset, canvasHeight - pathInset)
        path.lineTo(pathInset, canvasHeight - pathInset)
        // Closing the path draws the left edge back to the start point.
        path.close()
        return path
    }

    /**
     * Build a path that is like a rect minus the bottom corners
     * @param canvasWidth - The width of the entire canvas
     * @param canvasHeight - the height of the entire canvas
     * @param pathInset - relative inset of the path
     * @param pathCornerRadius - the corner radius of the path not considering the inset
     * @return A path object to be drawn later onto a canvas
     */
    @JvmStatic
    fun buildPathNoBotCorners(
        canvasWidth: Int,
        canvasHeight: Int,
        pathInset: Float,
        pathCornerRadius: Float
    ): Path {
        val pathCornerDiameter = 2 * pathCornerRadius
        val path = Path()
        // The start x is the radius without the inset, so when the inset is not zero the first
        // segment is slightly off the arc's tangent point.
        path.moveTo(pathCornerRadius, pathInset)
        // The start angle of 270 with a sweep of 90 draws the top-right corner, from the top edge
        // down to the right edge.
        path.arcTo(
            RectF(
                canvasWidth - pathInset - pathCornerDiameter,
                pathInset,
                (canvasWidth - pathInset),
                pathInset + pathCornerDiameter
            ), 270f, 90f
        )
        path.lineTo(canvasWidth - pathInset, canvasHeight - pathInset)
        path.lineTo(pathInset, canvasHeight - pathInset)
        // The start angle of 180 with a sweep of 90 draws the top-left corner back toward the
        // start; the path is not closed.
        path.arcTo(
            RectF(
                pathInset,
                pathInset,
                pathInset + pathCornerDiameter,
                pathInset + pathCornerDiameter
            ), 180f, 90f
        )
        return path
    }

    /**
     * Build a path that is like a rounded rect
     * @param canvasWidth - The width of the entire canvas
     * @param canvasHeight - the height of the entire canvas
     * @param pathInset - relative inset of the path
     * @param pathCornerRadius - the corner radius of the path not considering the inset
     * @return A path object to be drawn later onto a canvas
     */

    @JvmStatic
    fun buildDefaultPath(
        canvasWidth: Int,
        canvasHeight: Int,
        pathInset: Float,
        pathCornerRadius: Float
    ): Path {
        val pathCornerDiameter = 2 * pathCornerRadius
        val path = Path()
        // The four arcs run clockwise from the top-right corner, and each arcTo draws a straight
        // line from the end of the last arc.
        path.moveTo(pathCornerRadius, pathInset)
        path.arcTo(
            RectF(
                canvasWidth - pathInset - pathCornerDiameter,
                pathInset,
                (canvasWidth - pathInset),
                pathInset + pathCornerDiameter
            ), 270f, 90f
        )
        path.arcTo(
            RectF(
                canvasWidth - pathInset - pathCornerDiameter,
                canvasHeight - pathInset - pathCornerDiameter,
                (canvasWidth - pathInset),
                (canvasHeight - pathInset)
            ), 360f, 90f
        )
        path.arcTo(
            RectF(
                pathInset,
                canvasHeight - pathInset - pathCornerDiameter,
                pathInset + pathCornerDiameter,
                canvasHeight - pathInset
            ), 90f, 90f
        )
        // The path is left open, so the last gap back to the start point closes only when the path
        // is filled.
        path.arcTo(
            RectF(
                pathInset,
                pathInset,
                pathInset + pathCornerDiameter,
                pathInset + pathCornerDiameter
            ), 180f, 90f
        )
        return path
    }



}
