/*
 * Runs a video waiting-room screen. Screen data is parsed into WaitingRoomData, which queues a
 * video permission request. Once the video permission is granted, a patient connector is built
 * through CommClient and started. The start and resume callbacks re-check the permission and run
 * any stored denial action, which pops the screen and shows an error. The parsed data, the
 * connector and the denial action are shared state; dispose clears them and cancels the coroutine
 * scope on stop, pop transition or destroy. Back navigation is held back behind a confirmation
 * alert.
 */
package com.gardafen.members.sdk.controllers.comm

import androidx.lifecycle.LifecycleObserver
import com.gardafen.commclient.CommClient
import com.gardafen.commclient.connectors.patient.IPatientConnector
import com.gardafen.commclient.connectors.patient.IProviderArrivedListener
import com.gardafen.commclient.data.CommClientConfig
import com.gardafen.commclient.data.PatientJoinData
import com.gardafen.members.sdk.controllers.PermissionsViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.comm.WaitingRoomData
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.Constants
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ServiceRequest
import com.gardafen.members.sdk.utils.extensions.ScreenUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.permission.PermissionConsumer
import com.gardafen.permission.PermissionType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WaitingRoomViewController : PermissionsViewController(), PermissionConsumer {

    companion object {
        const val NAME = "WaitingRoomViewController"

        private const val COLOR_GREEN = "green"

        /**
         * These give 20,000 ms and 3,600,000 ms, and they are used only when the matching
         * WaitingRoomData value is 0.
         */
        private val DEFAULT_BACKGROUND_TIMEOUT = TimeUnit.SECONDS.toMillis(20)
        private val DEFAULT_GLOBAL_TIMEOUT = TimeUnit.HOURS.toMillis(1)
    }

//region data
    private var waitingRoomData : WaitingRoomData? = null
    /**
     * This is set only by onPermissionDenied for VIDEO and is run later by onStart and
     * onActivityResumed, not at the moment of denial.
     */
    private var permissionDeniedAction: (() -> Unit)? = null
    private var connector : IPatientConnector? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the others; once dispose cancels this
     * context, the scope stays cancelled.
     */
    private val controllerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
//endregion

//region ViewController lifecycle
    override fun setupScreenWithData(screenData: Screen?) {
        super.setupScreenWithData(screenData)
        screenData?.let { screenData ->
            ScreenUtils.getScreenData(screenData)?.let { data ->
                JsonDeserializableContainer.getOrNull<WaitingRoomData>()
                    ?.fromJsonOrNull(data)?.let {
                        waitingRoomData =  it
                        // The permission request is queued only when the data parses; unparsable
                        // or missing screen data leaves nothing queued and no connector.
                        requests.add(ServiceRequest.PERMISSIONS_VIDEO)
                        performRequests()
                    }
            }
        }
    }

    override fun onStart(activityType: ScreenActivityType, transitionData: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(activityType, transitionData)

        // If the permission is already granted, this reaches onPermissionGranted, which builds the
        // connector when none exists.
        checkVideoPermissions()
        permissionDeniedAction?.invoke()
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        dispose()
    }

    override fun onStop() {
        super.onStop()
        dispose()
    }

    override fun onActivityResumed() {
        checkVideoPermissions()
        permissionDeniedAction?.invoke()
    }

    override fun onActivityDestroyed() {
        super.onActivityDestroyed()
        dispose()
    }
//endregion

//region ViewController
    override fun onBackPressedHandle() = true
//endregion

//region PermissionConsumer
    override fun onPermissionGranted(permissionType: PermissionType) {
        when (permissionType) {
            // This guard keeps repeated grants, one per start or resume, from building a second
            // connector.
            PermissionType.VIDEO -> if (connector == null) {
                waitingRoomData?.let { initConnector(it) }
            }
            else -> {
                // no action
            }
        }
    }

    override fun onPermissionDenied(permissionType: PermissionType) {
        when (permissionType) {
            PermissionType.VIDEO -> permissionDeniedAction = {
                controllerScope.launch {
                    // The pop and the error alert wait 500 ms inside controllerScope, so a dispose
                    // within that time cancels them.
                    delay(500)
                    mainAct.navigationController.popScreen(true, false, null)
                    mainAct.showError(StringUtils.localizedOrEmpty("Required permission denied"))
                }
            }
            else -> {
                // no action
            }
        }
    }
//endregion

//region ViewController events
    override fun backNavigationAllowed(): Boolean {
        mainAct.showAlertView(
            StringUtils.localizedOrEmpty("Are you sure you want to leave?"),
            null,
            null,
            mainAct.getString(android.R.string.cancel),
            listOf(Field().apply {
                title = mainAct.getString(android.R.string.ok)
                color = COLOR_GREEN
                clickActionListener = {
                    mainAct.dismissAlertView(true)
                    navigationController.popScreen(true, false, null)
                }
            }),
            false,
            null
        )
        // Returning false stops the default back handling; the screen pops only through the
        // alert's OK field.
        return false
    }
//endregion

//region private functions
    private fun checkVideoPermissions() = if (
        Misc.arePermissionsGranted(mainAct, Constants.VIDEO_PERMISSIONS)
    ) {
        // Each registered consumer is told VIDEO is granted; nothing is sent when any video
        // permission is still missing.
        getPermissionConsumers().forEach { it.onPermissionGranted(PermissionType.VIDEO) }
    } else { /* no logic */ }

    /**
     * This returns the join Result, or null when the attendee token or the waiting handshake URL
     * is empty.
     */
    private fun initConnector(data: WaitingRoomData) = data
        .takeIf { it.attendeeToken.isNotEmpty() && it.waitingHandshakeUrl.isNotEmpty() }
        ?.run {
            // Timeouts arrive in seconds: a value of 45 becomes 45,000 ms, and 0 falls back to the
            // 20-second default.
            val backgroundTimeout = if (data.backgroundTimeout != 0L) {
                TimeUnit.SECONDS.toMillis(data.backgroundTimeout)
            } else {
                DEFAULT_BACKGROUND_TIMEOUT
            }
            val globalTimeout = if (data.globalTimeout != 0L) {
                TimeUnit.SECONDS.toMillis(data.globalTimeout)
            } else {
                DEFAULT_GLOBAL_TIMEOUT
            }
            val patientJoinData = PatientJoinData(
                data.conferenceId,
                data.attendeeId,
                data.attendeeToken,
                backgroundTimeout,
                globalTimeout
            ) {
                // On timeout only the first timeout action is handled; a null or empty list does
                // nothing.
                data.timeoutActions?.takeIf { it.isNotEmpty() }
                    ?.run { handleAction(first(), null) }
            }
            val createResult = CommClient.createCommClient(
                mainAct,
                config = CommClientConfig(
                    data.waitingHandshakeUrl,
                    data.heartbeatHandshakeUrl
                )
            )
            val joinResult = createResult
                .sessionManager
                .startPatientJoin(patientJoinData)
            // On success the listener is set before startConnector is called, and it exists only
            // when sessionReadyAction is non-null.
            if (joinResult.isSuccess) {
                connector = joinResult.getOrThrow().apply {
                    // This cast throws ClassCastException if the connector implementation is not a
                    // LifecycleObserver.
                    mainAct.lifecycle.addObserver(this as LifecycleObserver)
                    data.sessionReadyAction?.let { onSessionReadyAction ->
                        this.providerArrivedListener = object : IProviderArrivedListener {
                            override fun onProviderArrived() {
                                handleAction(onSessionReadyAction, null)
                            }
                        }
                    }
                    startConnector()
                }
            }
            // A failure is only logged; connector stays null, so the next VIDEO grant tries
            // initConnector again.
            joinResult.exceptionOrNull()?.let {
                Logger.TDLogE(this@WaitingRoomViewController, "initConnector error: ${it.message}")
            }
            joinResult
        }

    /**
     * Dispose can run several times, for example onStop then onActivityDestroyed; the null checks
     * make the later calls skip the connector cleanup.
     */
    private fun dispose() {
        connector?.let {
            it.providerArrivedListener = null
            // The listener is cleared before abort, so no arrival callback reaches handleAction
            // after teardown starts.
            it.abort()
        }
        connector = null
        permissionDeniedAction = null
        controllerScope.coroutineContext.cancel()
    }
//endregion

}
