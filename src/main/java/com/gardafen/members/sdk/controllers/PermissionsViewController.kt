/*
 * Guides the user through the permissions and device services a screen lists as required, one at a
 * time. setupScreenWithData fills requests from the screen data's "required" array and wires the
 * "requestServicesButton" to performRequests. performRequests passes the first pending request to
 * its execute with this controller as handler. When a permission is granted or a service enabled,
 * goToNext drops that request and moves on. Once the list is empty, the screen action fires.
 * Denials only notify consumers. The onboarding flag is set on start and cleared when the screen
 * is popped.
 */
package com.gardafen.members.sdk.controllers

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import androidx.compose.runtime.internal.StabilityInferred
import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.Constants
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ServiceRequest
import com.gardafen.members.sdk.utils.ServiceRequestHandler
import com.gardafen.permission.PermissionConsumer
import com.gardafen.permission.PermissionType
import org.json.JSONArray

@StabilityInferred(parameters = 0)
internal open class PermissionsViewController : BaseViewController(), ServiceRequestHandler {
    /**
     * Constants, variables, collection getters, accessors
     */

    companion object {
        const val NAME = "PermissionsViewController"

        protected const val PERMISSION_REQUEST_CODE_LOCATION = 12345
        protected const val PERMISSION_REQUEST_CODE_VIDEO = 56789

        protected const val SERVICE_REQUEST_CODE_LOCATION = 357418
        protected const val SERVICE_REQUEST_CODE_BLUETOOTH = 1
    }

    /**
     * Pending requests in list order; the first is the one being executed. A key listed twice is
     * added twice, and remove drops one occurrence, so it must succeed twice.
     */
    protected val requests =
        mutableListOf<ServiceRequest>()
    /**
     * The request awaiting a result; the location callback and the bluetooth receiver check it,
     * and goToNext clears it.
     */
    private var requestCurrent: ServiceRequest? = null

    /**
     * Recomputed on each result, from every field in the screen, nested ones included via
     * FieldUtils.all, plus every controller in the navigation stack.
     */
    protected fun getPermissionConsumers(): List<PermissionConsumer> =
        FieldUtils.all(screenData.fields).plus(navigationController.controllers).filterIsInstance<PermissionConsumer>()

    // Location:
    @SuppressLint("NewApi")
    override fun requestPermissionLocation(request: ServiceRequest) {
        Logger.TDLogI(this, "requesting permission: location")

        requestCurrent = request

        // The callback is replaced on each request, so only the latest one sees results; only the
        // first grant result is checked.
        mainAct.setOnRequestPermissionResultCallback { requestCode, _, grantResults ->
            if ((requestCode == PERMISSION_REQUEST_CODE_LOCATION) && (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)) {
                Logger.TDLogI(this, "location permission granted")
                getPermissionConsumers().forEach { it.onPermissionGranted(PermissionType.LOCATION) }
                requestCurrent?.let { goToNext(it) }
            } else {
                getPermissionConsumers().forEach { it.onPermissionDenied(PermissionType.LOCATION) }
            }
        }

        mainAct.requestPermissions(
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
            PERMISSION_REQUEST_CODE_LOCATION
        )
    }

    override fun requestPermissionsVideo(request: ServiceRequest) {
        Logger.TDLogI(this, "requesting permissions: video")
        requestCurrent = request

        mainAct.setOnRequestPermissionResultCallback { requestCode, _, grantResults ->
            if ((requestCode == PERMISSION_REQUEST_CODE_VIDEO) && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Logger.TDLogI(this, "Video permissions granted")
                getPermissionConsumers().forEach { it.onPermissionGranted(PermissionType.VIDEO) }
                requestCurrent?.let { goToNext(it) }
            } else {
                getPermissionConsumers().forEach { it.onPermissionDenied(PermissionType.VIDEO) }
            }
        }

        mainAct.requestPermissions(
            Constants.VIDEO_PERMISSIONS.toTypedArray(),
            PERMISSION_REQUEST_CODE_VIDEO
        )
    }


    override fun goToNext(request: ServiceRequest) {
        // Removing the request and then calling performRequests loops the sequence; with the list
        // empty, screenActionRequested runs.
        requests.remove(request)
        requestCurrent = null

        performRequests()
    }

    // Bluetooth:
    override fun requestServiceBluetooth(request: ServiceRequest) {
        Logger.TDLogI(this, "requesting service: bluetooth")

        requestCurrent = request

        // The receiver is registered before the enable prompt so the state change is not missed,
        // and it unregisters itself only after seeing bluetooth enabled.
        activity.registerReceiver(
            bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        // The result of this prompt is not read here; progress depends only on the broadcast.
        activity.startActivityForResult(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
            SERVICE_REQUEST_CODE_BLUETOOTH
        )
    }

    // Location:
    override fun requestServiceLocation(request: ServiceRequest, e: java.lang.Exception) {
        // For any other exception, no callback is set and the request stays pending.
        if (e is ResolvableApiException) {
            Logger.TDLogI(this, "requesting service: location")

            requestCurrent = request

            try {
                mainAct.setActivityResultCallback { requestCode, resultCode, _ ->
                    if ((requestCode == SERVICE_REQUEST_CODE_LOCATION) && (resultCode == Activity.RESULT_OK && requestCurrent == ServiceRequest.SERVICE_LOCATION)) {
                        Logger.TDLogI(this, "location services enabled")
                        requestCurrent?.let { goToNext(it) }
                    }
                }
                // A SendIntentException is swallowed and the request stays current.
                e.startResolutionForResult(mainAct, SERVICE_REQUEST_CODE_LOCATION)
            } catch (sendEx: IntentSender.SendIntentException) {
                // Ignore the error.
            }
        }
    }

    override fun setupScreenWithData(screen: Screen?) {
        super.setupScreenWithData(screen)
        setRequests()

        val buttonField = Field.getFieldByName(screenData.fields, "requestServicesButton")
        // Each press starts or resumes the sequence, so after a denial the same first request is
        // tried again.
        buttonField?.clickActionListener = { performRequests() }
    }

    protected fun performRequests() {
        if (requests.isNotEmpty()) {
            val request = requests.first()
            request.execute(this, activity)
        } else {
            screenActionRequested()
        }
    }

    private fun setRequests() {
        // Anything but a JSONArray leaves the list empty, so a press goes straight to
        // screenActionRequested.
        when (val array = Misc.screenDataObject(screenData, "required")) {
            is JSONArray -> {
                Logger.TDLogI(this, "required: $array")

                // Non-string entries and strings that match no ServiceRequest key add nothing.
                JSON.toList(array).forEach { key ->
                    if (key is String) {
                        (ServiceRequest.values().find { it.key == key })?.let { request ->
                            requests.add(request)
                        }
                    }
                }
            }
            else -> {
                return
            }
        }
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        // Leaving by pop clears the onboarding flag set in onStart.
        mainAct.setUserOnboarding(false)
    }

    override fun onStart(
        activityType: ScreenActivityType,
        transitionData: HashMap<ScreenTransitionDataKey, Any>?
    ) {
        super.onStart(activityType, transitionData)
        mainAct.setUserOnboarding(true)
    }

    /**
     * Receivers
     */

    // Bluetooth:
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Needs a state-change broadcast, a pending bluetooth request and the adapter already
            // enabled; other transitions leave the receiver registered and the request pending.
            if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED &&
                (requestCurrent == ServiceRequest.SERVICE_BLUETOOTH) &&
                Misc.isBluetoothEnabled()
            ) {
                Logger.TDLogI(this, "bluetooth service enabled")
                activity.unregisterReceiver(this)
                requestCurrent?.let { goToNext(it) }
            }
        }
    }

    /**
     * Receivers end
     */
}
