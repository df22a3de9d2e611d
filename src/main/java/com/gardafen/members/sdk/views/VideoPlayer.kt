/*
 * A form field view that plays one video with ExoPlayer, using the first option's value as the URI
 * and the field's data for size, volume, start position, autoplay, replay and on-screen controls.
 * The init block reads the config first, then adds a PlayerView and sizes it, builds and prepares
 * the player, and applies the play settings. Sizing is redone whenever the stream size is reported
 * or the view's own size changes: dp values are scaled by screen density, a wrap-content height is
 * derived from the video's aspect ratio, and a box narrower than the view is placed by its left
 * margin. getFieldValue reports the playback position in seconds, pause only clears
 * play-when-ready, and destroy stops and releases the player.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory.Helpers
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class VideoPlayer(
        context: Context,
        private val field: Field,
) : FrameLayout(context), FieldValueHandler {
    override fun getField(): Field = field

    companion object {
        var TYPE = "videoPlayer"

        /**
         * Builds the view, inserts it into root at index and applies the field's layout params; it
         * always returns true.
         */
        fun create(context: Context, root: ViewGroup, field: Field, index: Int): Boolean {
            val videoPlayer = VideoPlayer(context, field)
            Helpers.addToRootView(videoPlayer, root, index)
            Helpers.applyFieldLayoutParams(context, field)
            return true
        }
    }

    /**
     * Passed to setVolume, so the video is silent unless the field data holds a numeric
     * audioVolume.
     */
    private var audioVolume = 0.0f
    private var playStartSeconds = 0.0f
    private var showControls = false
    private var showControlsTimeoutSeconds = 0.0f
    private var autoPlay = true
    private var autoReplay = true

    /**
     * Box size in dp from the config: a width of -1 means unset (use the view's own width), and a
     * WRAP_CONTENT height means derive it from the video's aspect ratio.
     */
    private var boxWidth = -1
    private var boxHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Stays -1 until onVideoSizeChanged reports the decoded stream size, and every sizing method
     * checks for -1 first.
     */
    private var videoStreamWidth = -1
    private var videoStreamHeight = -1

    private val playerView: PlayerView
    private val player: SimpleExoPlayer

    /**
     * readFieldConfig must run before any sizing or player setup, because those steps read the
     * fields it fills.
     */
    init {
        field.view = this
        readFieldConfig()
        if (field.color.isNotEmpty())
            setBackgroundColor(ColorUtils.colorForColorString(getContext(), field.color))

        playerView = PlayerView(context)
        addView(playerView)
        // addView must come first, so that playerView has default layout params for this method to
        // change.
        applyVideoViewLayoutParams()

        player = SimpleExoPlayer.Builder(context).build()
        player.setVideoTextureView(TextureView(context))
        player.setVolume(audioVolume)
        // The stream size is only known once decoding starts, so the box is sized again at that
        // point.
        player.addVideoListener(object : VideoListener {
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
                videoStreamWidth = width
                videoStreamHeight = height
                applyVideoViewLayoutParams()
                applyLayoutFieldParams()
            }
        })
        playerView.setPlayer(player)

        setPlayList()
        player.setPlayWhenReady(autoPlay)
        // Seconds are converted to milliseconds, e.g. a playStart of 2.5 seeks to 2500 ms.
        player.seekTo((playStartSeconds * 1000.0f).roundToLong())
        player.setRepeatMode(if (autoReplay) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF)
        playerView.setUseController(showControls)
        if (showControls) {
            // For example, a timeout of 1.5 seconds hides the controls after 1500 ms.
            playerView.setControllerShowTimeoutMs((showControlsTimeoutSeconds * 1000.0f).roundToInt())
        }
    }

    fun pause() {
        player?.setPlayWhenReady(false)
    }

    /**
     * stop comes before release, and the player cannot be used after this call.
     */
    fun destroy() {
        player?.stop()
        player?.release()
    }

    /**
     * Each key overrides its default only when present with the expected type: width and height as
     * strings, and a parsed result of -1 is ignored; numbers may be any Number; flags must be
     * Booleans.
     */
    private fun readFieldConfig() {
        Logger.TDLogI(this, "field config: ${field.data}")
        (Misc.fieldDataObject(field, "width") as? String)?.also {
            val width = Misc.parseInt(it)
            if (width != -1)
                boxWidth = width
        }
        (Misc.fieldDataObject(field, "height") as? String)?.also {
            val height = Misc.parseInt(it)
            if (height != -1)
                boxHeight = height
        }
        (Misc.fieldDataObject(field, "audioVolume") as? Number)?.also {
            audioVolume = it.toFloat()
        }
        (Misc.fieldDataObject(field, "autoPlay") as? Boolean)?.also {
            autoPlay = it
        }
        (Misc.fieldDataObject(field, "autoReplay") as? Boolean)?.also {
            autoReplay = it
        }
        (Misc.fieldDataObject(field, "showControls") as? Boolean)?.also {
            showControls = it
        }
        (Misc.fieldDataObject(field, "showControlsTimeout") as? Number)?.also {
            showControlsTimeoutSeconds = it.toFloat()
        }
        (Misc.fieldDataObject(field, "playStart") as? Number)?.also {
            playStartSeconds = it.toFloat()
        }
    }

    private fun density(): Float = context.resources.displayMetrics.density

    /**
     * Starts from the implied width and, once the stream size is known, narrows it when the box is
     * relatively wider than the video; e.g. a 600x200 px box (ratio 3.0) for a 1920x1080 stream
     * (1.78) becomes 200 × 1.78 ≈ 356 px wide.
     */
    private fun boxWidthPX(): Int {
        var boxWidth = impliedBoxWidth()
        if (videoStreamWidth != -1 && videoStreamHeight != -1) {
            val contentBoxRatio = boxWidth / boxHeightPX().toFloat()
            val contentVideoRatio = videoStreamWidth / videoStreamHeight.toFloat()
            if (contentBoxRatio > contentVideoRatio) {
                boxWidth = (boxHeightPX() * contentVideoRatio).roundToInt()
            }
        }
        return boxWidth
    }

    /**
     * A configured width is scaled by density, e.g. 200 dp at density 2.0 gives 400 px; otherwise
     * the measured width is used, or -1 before the first layout, when width is 0.
     */
    private fun impliedBoxWidth(): Int {
        return when {
            boxWidth == -1 -> if (width == 0) -1 else width
            else -> (boxWidth * density()).roundToInt()
        }
    }


    /**
     * A configured height is scaled by density; a wrap-content height becomes the implied width
     * divided by the video's aspect ratio once known, e.g. 400 px / (1920/1080) ≈ 225 px; before
     * that it stays WRAP_CONTENT.
     */
    private fun boxHeightPX(): Int {
        return when {
            boxHeight == ViewGroup.LayoutParams.WRAP_CONTENT -> {
                when {
                    videoStreamWidth != -1 && videoStreamHeight != -1 -> {
                        val aspectRatio = videoStreamWidth.toFloat() / videoStreamHeight.toFloat()
                        (impliedBoxWidth() / aspectRatio).roundToInt()
                    }
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            else -> {
                (boxHeight * density()).roundToInt()
            }
        }
    }

    /**
     * The field's layout params are applied again once the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Helpers.applyFieldLayoutParams(context, field)
    }

    override fun conditionalFieldAction() {}

    /**
     * Any failure, such as an empty option list or a bad URI, is only logged, and the player is
     * then left unprepared.
     */
    private fun setPlayList() {
        try {
            val uri = Uri.parse(field.options[0].value)
            val factory = DefaultDataSourceFactory(context,
                    Util.getUserAgent(context, "gardafen"))
            val mediaSource = ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(uri)
            player.prepare(mediaSource)
        } catch (e: Exception) {
            Logger.TDLogE(this, "No video data for VideoPlayer")
        }
    }

    /**
     * The position in milliseconds is turned into float seconds, e.g. 12345 ms gives 12.345.
     */
    override fun getFieldValue(): Any {
        val videoPositionSeconds = (player.currentPosition / 1000.0f)
        return hashMapOf(
                "position" to videoPositionSeconds
        )
    }

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin(): Int = 0

    /**
     * The view's width is known from here on, so the implied width and the centering can use it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyVideoViewLayoutParams()
        applyLayoutFieldParams()
    }

    /**
     * The height is always set, but the width only when the box fits inside this view; otherwise
     * the player view keeps its default width. The params are reassigned in a posted runnable, so
     * the layout request runs after the current pass.
     */
    private fun applyVideoViewLayoutParams() {
        val videoViewLayoutParams = playerView.layoutParams
        videoViewLayoutParams.height = boxHeightPX()
        if (isContentSmallerThanParent()) {
            videoViewLayoutParams.width = boxWidthPX()
        }
        post {
            playerView.layoutParams = videoViewLayoutParams
        }
    }

    /**
     * True only when a box width is known, this view has been laid out, and the box is no wider
     * than this view.
     */
    private fun isContentSmallerThanParent(): Boolean =
            boxWidthPX() != -1 && width != 0 && boxWidthPX() <= width

    /**
     * The margin is set on the same params object that the posted reassignment in
     * applyVideoViewLayoutParams applies, so callers run that method first. TDFieldOptionLeft puts
     * the box at 0, TDFieldOptionRight at width minus box, and otherwise it is centered; e.g.
     * width 1080 and box 356 give a margin of 362.
     */
    private fun applyLayoutFieldParams() {
        if (!isContentSmallerThanParent()) return
        val videoViewLayoutParams = playerView.layoutParams
        val lp = videoViewLayoutParams as MarginLayoutParams
        when {
            field.params.contains("TDFieldOptionLeft") -> lp.leftMargin = 0
            field.params.contains("TDFieldOptionRight") -> lp.leftMargin = width - boxWidthPX()
            else -> lp.leftMargin = ((width - boxWidthPX()) / 2f).roundToInt()
        }
    }

    override fun onConfigurationChanged() {}
}
