/*
 * Supplies camera frames to an OpenTok BaseVideoCapturer using the Camera2 API, with camera work
 * run on one HandlerThread. Construction picks a camera of the wanted facing and posts its open. A
 * successful open caches the camera's characteristics, creates a YUV ImageReader near 1280x720 and
 * starts a capture session with a repeating request at a chosen frame rate range. Each frame's
 * rotation combines the sensor orientation with the display rotation, which a display listener
 * keeps current, and the frame goes to provideBufferFramePlanar. Pause, resume, swap and cycle
 * post stop and open steps to the camera handler, and stopCurrentCamera tears down through the
 * close runnables stored during open and session setup.
 */
package com.gardafen.members.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.media.ImageReader.OnImageAvailableListener
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.util.SparseIntArray
import android.view.Display
import android.view.Surface
import androidx.core.content.ContextCompat
import com.opentok.android.BaseVideoCapturer
import java.util.Collections
import kotlin.math.abs

/**
 * Implements the OpenTok capturer and its camera-switch interface. The constructor starts the
 * camera thread and queues the first camera open, so frames can reach provideBufferFramePlanar
 * before startCapture is called.
 */
@Suppress("TooGenericExceptionCaught", "EmptyFunctionBlock")
internal class VideoCapturer(context: Context) : BaseVideoCapturer(), BaseVideoCapturer.CaptureSwitch {

    private val displayManager: DisplayManager =
        ContextCompat.getSystemService(context, DisplayManager::class.java)
            ?: throw IllegalStateException(
                "No system service found for type ${DisplayManager::class}"
            )
    /**
     * Frame rotation is derived from this default display only; the listener registered in init
     * refreshes displayOrientation when this display's rotation changes.
     */
    private val display: Display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
    private val displayId: Int = display.displayId
    /**
     * Degrees from rotationTable (0, 90, 180 or 270), read by the frame listener on the camera
     * thread for every frame.
     */
    private var displayOrientation = obtainDisplayOrientation(display)

    private val cameraManager: CameraManager =
        ContextCompat.getSystemService(context, CameraManager::class.java)
            ?: throw IllegalStateException(
                "No system service found for type ${CameraManager::class}"
            )

    /**
     * Camera open callbacks, session callbacks, image callbacks and the posted stops and opens all
     * run on this thread, which keeps those steps in posting order without locks.
     */
    private val cameraThread: HandlerThread = HandlerThread(CAMERA_THREAD_NAME)
    private val cameraHandler: Handler

    private val displayListener: OnDisplayChangedListener

    /**
     * Set after a successful open and cleared by stopCurrentCamera; while null, frames are treated
     * as back-facing with sensor orientation 0.
     */
    @Volatile
    private var cameraCharacteristics: CameraInfoCache? = null

    // camera frame preferred size parameters
    @Volatile
    private var cameraSize: Size? = null

    // callbacks
    private var closeCameraCallback: Runnable? = null
    /**
     * Stops and closes the active session. It is set when a session is configured and is run
     * before the device is closed in stopCurrentCamera.
     */
    private var closeCaptureSessionCallback: Runnable? = null

    // Counts stop requests. Used only on the camera thread, so an open that completes after a
    // stop can be closed.
    private var openRequest = 0

    // current camera parameters
    @Volatile
    private var currentCameraId: String? = null

    /**
     * Facing of the current camera choice, starting as front. selectFirstCamera may adopt another
     * facing, and getNextCameraId flips it between front and back.
     */
    private var lensFacing = CameraCharacteristics.LENS_FACING_FRONT

    /**
     * True once a capture session is configured, and false again after the session closes or the
     * device disconnects or errors.
     */
    @Volatile
    private var isCapturingStarted = false

    /**
     * Runs after every field above is initialized, which matters because selectFirstCamera reads
     * lensFacing. The handler needs the thread started first because it takes the thread's looper.
     */
    init {
        cameraThread.start()
        cameraHandler = Handler(cameraThread.looper)

        // init state and callbacks
        displayListener = object : OnDisplayChangedListener {
            override fun onDisplayChanged(displayId: Int) {
                if (displayId == this@VideoCapturer.displayId) {
                    // A rotation change is picked up by the next frame, since each frame
                    // recomputes its rotation from this field.
                    displayOrientation = obtainDisplayOrientation(display)
                }
            }
        }
        // A null handler delivers display events on the looper of the thread that constructs this
        // object.
        displayManager.registerDisplayListener(displayListener, null)

        val firstCameraId = selectFirstCamera()
        // The ID is found on the calling thread, but the open is posted so it runs on the camera
        // thread like all later stops and opens.
        cameraHandler.post { initOpenCamera(firstCameraId) }
    }

    override fun init() {}

    /**
     * Capture is already started by the constructor, so this returns 1 without touching the
     * camera.
     */
    override fun startCapture() = 1

    override fun stopCapture(): Int {
        // Posting keeps the stop ordered after any open already queued on the camera thread.
        cameraHandler.post { stopCurrentCamera() }
        return 1
    }

    /**
     * Waits for the camera thread to finish its queued work, then stops listening for display
     * changes.
     */
    override fun destroy() {
        // cleanup the thread
        stopCameraThread()

        displayManager.unregisterDisplayListener(displayListener)
    }

    override fun isCaptureStarted() = isCapturingStarted

    override fun getCaptureSettings(): BaseVideoCapturer.CaptureSettings =
        BaseVideoCapturer.CaptureSettings().apply {
            fps = DESIRED_FPS
            // Reports 0x0 until the first ImageReader is created, and again after a disconnect or
            // error clears cameraSize.
            width = cameraSize?.width ?: 0
            height = cameraSize?.height ?: 0
            format = 1
            expectedDelay = 0
            mirrorInLocalRender = isFrontFacing()
        }

    override fun onPause() {
        cameraHandler.post { stopCurrentCamera() }
    }

    override fun onResume() {
        // currentCameraId survives stopCurrentCamera, so resume reopens the same camera; after a
        // disconnect or error clears it, camera 0 is used.
        cameraHandler.post { openCamera((currentCameraId ?: DEFAULT_CAMERA_ID).toString()) }
    }

    override fun cycleCamera() {
        // Camera IDs are strings; this converts to Int because swapCamera takes an Int and turns
        // it back into a string. If no camera of the opposite facing exists, the current ID comes
        // back, and if that is null, camera 0 is used.
        val cameraId = getNextCameraId(cameraManager, currentCameraId)?.toInt()

        swapCamera(cameraId ?: DEFAULT_CAMERA_ID)
    }

    /**
     * Falls back to 0 when no camera has opened yet or after a disconnect or error.
     */
    override fun getCameraIndex(): Int = currentCameraId?.toInt() ?: DEFAULT_CAMERA_ID

    override fun swapCamera(cameraId: Int) {
        // Stop and open run in one posted block, so nothing else on the camera thread can run
        // between closing the old camera and requesting the new one.
        cameraHandler.post {
            stopCurrentCamera()
            openCamera(cameraId.toString())
        }
    }

    companion object {
        // camera format parameters
        private const val IMAGE_FORMAT = ImageFormat.YUV_420_888
        private const val DESIRED_FPS = 30

        private const val DEFAULT_CAMERA_ID = 0

        // camera thread parameters
        private const val CAMERA_THREAD_NAME =
            "com.gardafen.rtcclient.session.tokbox.VideoCapturer-Camera-Thread"

        /**
         * Maps Surface rotation constants to degrees; a key that is not present reads as 0 from a
         * SparseIntArray.
         */
        private val rotationTable = SparseIntArray(4).apply {
            append(Surface.ROTATION_0, 0)
            append(Surface.ROTATION_90, 90)
            append(Surface.ROTATION_180, 180)
            append(Surface.ROTATION_270, 270)
        }
    }

    private fun calculateCamRotation(
        isFrontFacing: Boolean,
        displayOrientation: Int,
        sensorOrientation: Int
    ): Int {
        // Example, back camera with sensor 90 and display 270: (90 - 270 + 360) % 360 = 180.
        // Front camera with sensor 270 and display 90: (270 + 90 + 360) % 360 = 0. The +360
        // keeps the value non-negative before the modulo.
        return if (!isFrontFacing) {
            // back-facing
            (sensorOrientation - displayOrientation + 360) % 360
        } else {
            // front-facing
            (sensorOrientation + displayOrientation + 360) % 360
        }
    }

    private fun obtainDisplayOrientation(display: Display): Int = rotationTable[display.rotation]

    private fun initOpenCamera(firstCameraId: String?) {
        // selectFirstCamera returns null when there are no cameras or the query throws; camera "0"
        // is then tried.
        val cameraId = firstCameraId ?: DEFAULT_CAMERA_ID.toString()

        openCamera(cameraId)
    }

    /**
     * A failed open is dropped here, so after onError no retry happens until the next swap or
     * resume. Any exception while reading characteristics or setting up the session is swallowed
     * the same way.
     */
    private fun handleCameraOpenResult(result: Result<CameraDevice>) {
        if (result.isSuccess) {
            try {
                result.getOrThrow().also { cameraDevice ->
                    val cameraId = cameraDevice.id
                    currentCameraId = cameraId
                    val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)

                    // Cached before startCaptureSession because the frame observer and the request
                    // template both read isFrontFacing from this cache.
                    this.cameraCharacteristics = CameraInfoCache(cameraCharacteristics)

                    startCaptureSession(cameraDevice, cameraId)
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    private fun startCaptureSession(cameraDevice: CameraDevice, cameraId: String) {
        val imageReader = createImageReader(cameraId).apply {
            // Records the size actually chosen, which getCaptureSettings reports to OpenTok.
            cameraSize = Size(width, height)

            // Facing is fixed when the observer is made, so each frame uses the facing of the
            // camera that opened this reader.
            setOnImageAvailableListener(
                createFrameObserver(isFrontFacing()),
                cameraHandler
            )
        }

        createCaptureSession(cameraDevice, imageReader.surface, cameraHandler) { result ->
            handleCreateCaptureSessionResult(result, cameraDevice, imageReader.surface)
        }
    }

    private fun isFrontFacing(): Boolean = cameraCharacteristics?.isFrontFacing == true

    private fun handleCreateCaptureSessionResult(
        result: Result<CameraCaptureSession>,
        cameraDevice: CameraDevice,
        surface: Surface
    ) {
        if (result.isSuccess) {
            // The close runnable is stored before the repeating request is set, so
            // stopCurrentCamera can close the session even if the request throws.
            val session = result.getOrThrow().also { session ->
                isCapturingStarted = true

                closeCaptureSessionCallback = createCloseCaptureSessionRunnable(session)
            }
            val camId = cameraDevice.id

            try {
                // selectCameraFpsRange is evaluated inside the try, so its exceptions land in the
                // catch too. No capture callback is passed; frames are read only through the
                // ImageReader.
                session.setRepeatingRequest(
                    createCaptureRequest(
                        cameraDevice,
                        surface,
                        selectCameraFpsRange(camId)
                    ),
                    null,
                    cameraHandler
                )
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    private fun createCloseCaptureSessionRunnable(session: CameraCaptureSession) = Runnable {
        try {
            // stopRepeating throws if the session or device is already closed, as after a
            // disconnect; the catch lets close still run.
            session.stopRepeating()
        } catch (e: CameraAccessException) {
            // ignore
        } catch (e: IllegalArgumentException) {
            // ignore
        }
        session.close()

        isCapturingStarted = false

        closeCaptureSessionCallback = null
    }

    /**
     * Front cameras get a preview template tuned for faces, and others get a record template; both
     * target only the ImageReader surface with the chosen FPS range.
     */
    private fun createCaptureRequest(
        cameraDevice: CameraDevice,
        surface: Surface,
        fpsRange: Range<Int>?
    ) = (
        if (isFrontFacing()) {
            createFrontCameraCaptureRequest(cameraDevice, surface, fpsRange)
        } else {
            createCaptureRequestForNonFrontCamera(cameraDevice, surface, fpsRange)
        }
        ).build()

    private fun createCaptureRequestForNonFrontCamera(
        cameraDevice: CameraDevice,
        surface: Surface,
        fpsRange: Range<Int>?
    ) = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
        addTarget(surface)
        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
    }

    private fun createFrontCameraCaptureRequest(
        cameraDevice: CameraDevice,
        surface: Surface,
        fpsRange: Range<Int>?
    ) = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
        addTarget(surface)
        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        set(
            CaptureRequest.CONTROL_SCENE_MODE,
            CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY
        )
        set(CaptureRequest.JPEG_ORIENTATION, 180)
    }

    /**
     * Adapts the Camera2 session callback to a Result so the caller handles both outcomes in one
     * function; a failed configure carries a bare RuntimeException.
     */
    private fun createCaptureSession(
        cameraDevice: CameraDevice,
        surface: Surface,
        handler: Handler,
        sessionReadyCallback: (Result<CameraCaptureSession>) -> Unit
    ) {
        cameraDevice.createCaptureSession(
            listOf(surface),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    sessionReadyCallback.invoke(Result.success(session))
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    sessionReadyCallback.invoke(Result.failure(RuntimeException()))
                }
            },
            handler
        )
    }

    /**
     * acquireNextImage may return null when no image is pending, which isFrameDataAbsent treats as
     * an absent frame.
     */
    private fun createFrameObserver(isFrontFacing: Boolean): OnImageAvailableListener =
        OnImageAvailableListener { reader ->
            val image = reader.acquireNextImage()
            try {
                if (isFrameDataAbsent(image)) return@OnImageAvailableListener

                val sensorOrientation = obtainSensorOrientation()
                val camRotation = calculateCamRotation(
                    isFrontFacing,
                    displayOrientation,
                    sensorOrientation
                )

                processFrame(image, isFrontFacing, camRotation)
            } catch (e: Exception) {
                // ignore
            } finally {
                // Closing each image returns its buffer to the reader, which holds at most 3, so
                // acquiring would fail once three were held. The finally block also runs after the
                // early return and after swallowed exceptions.
                image?.close()
            }
        }

    /**
     * For YUV_420_888 the three planes are Y, U and V. Each stride is passed because chroma pixel
     * stride can be 1 or 2 depending on the device, so the consumer cannot assume a packed layout.
     */
    private fun processFrame(image: Image, isFrontFacing: Boolean, camRotation: Int) {
        provideBufferFramePlanar(
            image.planes[0].buffer,
            image.planes[1].buffer,
            image.planes[2].buffer,
            image.planes[0].pixelStride,
            image.planes[0].rowStride,
            image.planes[1].pixelStride,
            image.planes[1].rowStride,
            image.planes[2].pixelStride,
            image.planes[2].rowStride,
            image.width,
            image.height,
            camRotation,
            isFrontFacing
        )
    }

    /**
     * Returns 0 while the cache is cleared, as for frames arriving after stopCurrentCamera.
     */
    private fun obtainSensorOrientation(): Int = cameraCharacteristics?.sensorOrientation ?: 0

    /**
     * Checks the image and, among the first three planes, each one that exists for a missing
     * buffer.
     */
    private fun isFrameDataAbsent(image: Image?) =
        (image == null) || (image.planes.isNotEmpty() && image.planes[0]?.buffer == null) ||
            (image.planes.size > 1 && image.planes[1]?.buffer == null) ||
            (image.planes.size > 2 && image.planes[2]?.buffer == null)

    private fun createImageReader(cameraId: String): ImageReader {
        val requestedFrameSize = Size(1280, 720)
        // Picks the supported YUV size closest to 1280x720, and the reader keeps at most 3 images
        // for the frame observer.
        val imageSize = selectPreferredSize(
            cameraId,
            requestedFrameSize.width,
            requestedFrameSize.height
        )
        val imageReader = ImageReader.newInstance(
            imageSize.width,
            imageSize.height,
            IMAGE_FORMAT,
            3
        )

        return imageReader
    }

    /**
     * Requires the CAMERA permission to be granted beforehand. A SecurityException or any other
     * failure from openCamera is swallowed, so no callback follows.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(
        cameraId: String,
        cameraOpenCallback: (Result<CameraDevice>) -> Unit
    ) {
        try {
            cameraManager.openCamera(
                cameraId,
                createCameraStateCallback(cameraOpenCallback),
                cameraHandler
            )
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun openCamera(cameraId: String) {
        openCamera(cameraId, ::handleCameraOpenResult)
    }

    private fun createCameraStateCallback(cameraOpenCallback: (Result<CameraDevice>) -> Unit) =
        object : CameraDevice.StateCallback() {
            // Snapshot of the stop counter at the moment the open is requested on the camera
            // thread. Example: an open made while openRequest is 2 is followed by
            // stopCurrentCamera raising it to 3 before onOpened; 2 != 3, so the late device is
            // closed instead of used.
            private val request = openRequest

            override fun onOpened(camera: CameraDevice) {
                if (request != openRequest) {
                    camera.close()
                    return
                }
                // stopCurrentCamera runs this to close the device; it clears itself so a second
                // stop does nothing.
                closeCameraCallback = Runnable {
                    camera.close()
                    closeCameraCallback = null
                }
                cameraOpenCallback.invoke(Result.success(camera))
            }

            // Closes the device and resets the state read by other threads, but reports nothing to
            // cameraOpenCallback.
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()

                currentCameraId = null
                isCapturingStarted = false
                cameraSize = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()

                currentCameraId = null
                isCapturingStarted = false
                cameraSize = null

                // handleCameraOpenResult ignores failures, so this only ends the open attempt.
                cameraOpenCallback.invoke(Result.failure(RuntimeException()))
            }
        }

    /**
     * Uses two passes. The first returns the first listed camera whose facing equals lensFacing,
     * skipping cameras with no LENS_FACING value. Failing that, it takes the first listed camera
     * and adopts its facing so getNextCameraId toggles from the right side.
     */
    private fun selectFirstCamera(): String? {
        try {
            cameraManager.cameraIdList.let { cameraList ->
                cameraList.forEach { cameraId ->
                    val cameraChars = cameraManager.getCameraCharacteristics(cameraId)
                    val currentLensFacing: Int? = cameraChars.get(CameraCharacteristics.LENS_FACING)

                    if (currentLensFacing != null) {
                        if (currentLensFacing == lensFacing) {
                            return cameraId
                        }
                    }
                }

                val cameraId = cameraList.firstOrNull()

                if (cameraId != null) {
                    val cameraChars = cameraManager.getCameraCharacteristics(cameraId)
                    lensFacing = cameraChars.get(CameraCharacteristics.LENS_FACING) ?: lensFacing

                    return cameraId
                }
            }
        } catch (e: CameraAccessException) {
            // ignore
        } catch (e: IllegalArgumentException) {
            // ignore
        }
        // Reached on an empty camera list or a failed query.
        return null
    }

    private fun stopCurrentCamera() {
        openRequest++
        closeCaptureSessionCallback?.run()
        closeCaptureSessionCallback = null
        // The session is closed before its device.
        closeCameraCallback?.run()
        closeCameraCallback = null

        // Clearing the cache makes isFrontFacing false and sensor orientation 0 until the next
        // open succeeds.
        cameraCharacteristics = null
    }

    private fun stopCameraThread() {
        // quitSafely lets messages already due run before the looper exits, and join blocks until
        // the thread ends; an interrupt ends the wait early.
        cameraThread.quitSafely()
        try {
            cameraThread.join()
        } catch (e: InterruptedException) {
            // ignore
        }
    }

    /**
     * Chooses the advertised AE range with the smallest lower bound plus distance of its upper
     * bound from 30. Example: [15,30] scores 15, [7,30] scores 7 and [24,24] scores 30, so [7,30]
     * wins. Returns null if the ID is not listed, leaving the FPS range key null in the request.
     */
    private fun selectCameraFpsRange(cameraId: String): Range<Int>? {
        cameraManager.cameraIdList.forEach { camId ->
            if (camId == cameraId) {
                val characteristics = cameraManager.getCameraCharacteristics(camId)
                val availableFpsRanges = ArrayList<Range<Int>>()
                Collections.addAll(
                    availableFpsRanges,
                    *characteristics.get(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
                    )!!
                )

                val fpsRange = Collections.min(
                    availableFpsRanges,
                    object : Comparator<Range<Int>> {

                        override fun compare(lhs: Range<Int>, rhs: Range<Int>): Int {
                            return calcError(lhs) - calcError(rhs)
                        }

                        private fun calcError(range: Range<Int>): Int {
                            return range.lower + abs(range.upper - DESIRED_FPS)
                        }
                    }
                )

                return fpsRange
            }
        }

        return null
    }

    /**
     * Distance is |dw| + |dh| from the requested size. Example for 1280x720: 1920x1080 scores 1000
     * and 640x480 scores 880, so 640x480 wins when 1280x720 itself, scoring 0, is absent. A
     * missing configuration map throws from the !!.
     */
    private fun selectPreferredSize(camId: String, width: Int, height: Int): Size {
        val characteristics = cameraManager.getCameraCharacteristics(camId)

        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

        val preferredSize: Size
        map.outputFormats

        val availableSize = ArrayList<Size>()
        Collections.addAll(availableSize, *map.getOutputSizes(IMAGE_FORMAT))

        preferredSize = Collections.min(
            availableSize
        ) { lhs, rhs ->
            val lDiff = abs(lhs.width - width) + abs(lhs.height - height)
            val rDiff = abs(rhs.width - width) + abs(rhs.height - height)

            lDiff - rDiff
        }

        return preferredSize
    }

    /**
     * Keeps cameras that advertise the BACKWARD_COMPATIBLE capability, dropping devices such as
     * depth-only cameras that cannot serve ordinary YUV streams.
     */
    private fun filterAppropriateCameras(
        cameraIds: Array<String>,
        manager: CameraManager
    ): List<String> {
        val list = ArrayList<String>()
        cameraIds.forEach {
            val chars = manager.getCameraCharacteristics(it)
            if (isCompatible(chars)) {
                list.add(it)
            }
        }
        return list
    }

    private fun isCompatible(info: CameraCharacteristics): Boolean {
        val caps = info.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        return caps?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) == true
    }

    private fun filterCameraIdsFacing(
        list: List<String>,
        manager: CameraManager,
        facing: Int
    ): List<String> {
        val filteredList = ArrayList<String>()
        list.forEach {
            val chars = manager.getCameraCharacteristics(it)
            val currentFacing = chars.get(CameraCharacteristics.LENS_FACING)
            if (currentFacing != null && currentFacing == facing) {
                filteredList.add(it)
            }
        }
        return filteredList
    }

    /**
     * Toggles lensFacing and returns the first compatible camera of the opposite facing. If that
     * side has none, or lensFacing is neither front nor back, lensFacing is unchanged and
     * currentCameraId comes back as given.
     */
    private fun getNextCameraId(manager: CameraManager, currentCameraId: String? = null): String? {
        val cameraIds = manager.cameraIdList

        val compatibleCameras = filterAppropriateCameras(cameraIds, manager)
        val frontFacingCamera = filterCameraIdsFacing(
            compatibleCameras,
            manager,
            CameraCharacteristics.LENS_FACING_FRONT
        )
        val backFacingCamera =
            filterCameraIdsFacing(compatibleCameras, manager, CameraCharacteristics.LENS_FACING_BACK)
        var nextCameraId = currentCameraId

        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT &&
            backFacingCamera.isNotEmpty()
        ) {
            lensFacing = CameraCharacteristics.LENS_FACING_BACK
            nextCameraId = backFacingCamera.first()
        } else if (lensFacing == CameraCharacteristics.LENS_FACING_BACK &&
            frontFacingCamera.isNotEmpty()
        ) {
            lensFacing = CameraCharacteristics.LENS_FACING_FRONT
            nextCameraId = frontFacingCamera.first()
        }

        return nextCameraId
    }

    /**
     * Reads facing and sensor orientation once per opened camera, so the frame path does not query
     * CameraCharacteristics for each image.
     */
    private class CameraInfoCache(info: CameraCharacteristics) {

        private var info: CameraCharacteristics? = null

        var isFrontFacing: Boolean =
            info.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

        operator fun <T> get(key: CameraCharacteristics.Key<T>?): T? = info?.get(key)

        /**
         * Throws on a missing SENSOR_ORIENTATION during construction inside
         * handleCameraOpenResult's try, so no session starts for that camera.
         */
        val sensorOrientation: Int = info.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
    }
}
