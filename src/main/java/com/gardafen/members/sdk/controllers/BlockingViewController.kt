/*
 * Shows a blocking startup screen while background downloads run, and mirrors BackgroundDownloader
 * status into a status message, a spinner and a retry button. setupScreenWithData finds those
 * views by field name, then subscribes to status changes and posts each UI update through
 * mainAct.handler. When offline, a connectivity broadcast receiver is registered so that a
 * returning network triggers a retry, and retryInProgress stops repeated events from stacking
 * retries. On READY, init state is saved to preferences and the blocking screen is removed.
 */
package com.gardafen.members.sdk.controllers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.AutoTestUtils
import com.gardafen.members.sdk.utils.BackgroundDownloader
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.Spinner
import com.gardafen.members.sdk.views.TDTextView
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.JvmField

/**
 * These English texts are passed through getLocalizedString before they are displayed.
 */
const val MESSAGE_OFFLINE =
    "The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again."
const val MESSAGE_IN_PROGRESS =
    "Please wait while the application is initializing..."
const val MESSAGE_ERROR =
    "There has been an error initializing application. Please make sure this device is connected to the internet and try again."
const val MESSAGE_TRY_AGAIN =
    "Try Again"

internal class BlockingViewController : BaseViewController() {

    /**
     * The views stay null unless the screen has a field of that name with the expected view type.
     * Every use is null-safe, so a missing field just drops that part of the UI.
     */
    private var statusMessage: TextView? = null
    private var spinner: Spinner? = null
    private var retryButton: CallToActionButton? = null
    private var envInfoTextView: TDTextView? = null
    /**
     * This is true from performRetry until its delayed download restart runs, about one second
     * later.
     */
    private var retryInProgress = false
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isNetworkAvailable = Misc.isNetworkAvailable(context)
            Logger.TDLogI(this, "connectivity change event, isNetworkAvailable $isNetworkAvailable")

            // Connectivity broadcasts can arrive repeatedly, so a retry starts only when the
            // network is up and no retry is already pending.
            if (isNetworkAvailable && !retryInProgress)
                performRetry()
        }
    }

    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)

        Field.getFieldByName(screen.fields, "statusMessage")?.let { field ->
            (field.view as? TextView)?.let {
                statusMessage = it
                setMessageInProgress()
            }
        }

        Field.getFieldByName(screen.fields, "retryButton")?.let { field ->
            (field.view as? CallToActionButton)?.let {
                // The retry button starts hidden and appears only on NO_CONNECTION or ERROR.
                it.visibility = View.INVISIBLE
                retryButton = it
            }

            // The retry listener is attached even when the view is not a CallToActionButton.
            field.setOnActionListener { performRetry() }
        }

        val field = Field.getFieldByName(screen.fields, "spinner")
        spinner = field?.view as? Spinner

        // Statuses not listed below are ignored.
        ApiInstance.backgroundDownloader.setOnStatusChangedListener { status ->
            Logger.TDLogI(this@BlockingViewController, "status changed: $status")

            when (status) {
                BackgroundDownloader.Status.NO_CONNECTION -> mainAct.handler.post { setStatusOffline() }

                BackgroundDownloader.Status.IN_PROGRESS ->
                    mainAct.handler.post { setStatusInProgress() }

                BackgroundDownloader.Status.READY -> mainAct.handler.post { setStatusReady() }

                BackgroundDownloader.Status.ERROR -> mainAct.handler.post { setStatusError() }
                else -> {}
            }
        }

        val logo = fields["gardafenLogo"]

        // Enable server switcher control if we are on non-production environment
        if (logo !== null && !activity.resources.getBoolean(R.bool.isProduction)) {
            // Returning true consumes every touch on the logo.
            logo.setOnTouchListener { _, motionEvent ->
                serverSwitcherControlTouchEvent(motionEvent)
                true
            }
        }

        // Add environment info and switch button
        if (ApiInstance.isAutomatedTesting) {
            // The integer arguments are child positions. Child 0 is then read back as the
            // environment info view, and the result is null if it is not a TDTextView.
            AutoTestUtils.addEnvironmentInfoView(this, 0)
            AutoTestUtils.addSwitchServerButton(this, 1)
            AutoTestUtils.addAppVersionView(this, 2)
            envInfoTextView = screenItemsContainer.getChildAt(0) as? TDTextView
        }
    }

    override fun onStart(activityType: ScreenActivityType, map: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(activityType, map)
        if (ApiInstance.isAutomatedTesting) {
            // The text is refreshed from GardafenAPI.tasBaseUrl each time the screen starts.
            envInfoTextView?.let { txtView ->
                txtView.text = GardafenAPI.tasBaseUrl
            }
        }
    }

    /**
     * The UI switches to the in-progress state at once. After 1000 ms the flag is cleared and
     * mainAct.backgroundDownloadTasks() runs, and its status callbacks decide the next UI state.
     */
    private fun performRetry() {
        showSpinner() // show spinner
        hideRetryButton() // hide retry button
        setMessageInProgress() // message: initializing
        retryInProgress = true

        mainAct.handler.postDelayed({
            retryInProgress = false
            mainAct.backgroundDownloadTasks()
        }, 1000) // pause a second before retrying
    }

    private fun setStatusOffline() {
        hideSpinner() // hide spinner
        showRetryButton() // show retry button
        statusMessage?.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_OFFLINE) // message: network offline

        // register for connectivity updates
        mainAct.registerReceiver(
            connectivityReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
    }

    private fun setStatusInProgress() {
        setMessageInProgress() // message: initializing
        hideRetryButton() // hide retry button
        showSpinner() // show spinner
    }

    private fun setMessageInProgress() {
        statusMessage?.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_IN_PROGRESS)
    }

    private fun setStatusReady() {
        // unregisterReceiver throws if the receiver was never registered, for example when READY
        // arrives without an earlier offline status, so the exception is ignored.
        try {
            // unregister connectivity receiver
            mainAct.unregisterReceiver(connectivityReceiver)
        } catch (e: Exception) {
        }

        // This takes the first configured locale and lowercases it with Locale.ENGLISH so the
        // result does not depend on the device locale. For example, "en_US" becomes "en_us".
        val selectedLocale = activity.resources.configuration.locales[0].toString()
            .lowercase(Locale.ENGLISH)
        GardafenSdkPreferences.getInstance().apply {
            isAppInited = true // app has been inited since this point
            appInitLocale = selectedLocale // save current locale
            appInitTimestamp = System.currentTimeMillis() // save current timestamp
        }

        mainAct.hideBlockingScreen() // remove blocking view and continue app flow
    }

    private fun showSpinner() {
        spinner?.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        spinner?.visibility = View.INVISIBLE
    }

    private fun showRetryButton() {
        retryButton?.let {
            it.visibility = View.VISIBLE
            val label = ApiInstance.activityHelper.getLocalizedString(MESSAGE_TRY_AGAIN)
            it.label.text = label
        }
    }

    private fun hideRetryButton() {
        retryButton?.visibility = View.INVISIBLE
    }

    /**
     * Unlike the offline state, no connectivity receiver is registered here, so a retry comes only
     * from the button.
     */
    private fun setStatusError() {
        hideSpinner() // hide spinner
        showRetryButton() // show retry button
        statusMessage?.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_ERROR) // message: sync error, try again
    }

    companion object {
        @JvmField
        var NAME = "BlockingViewController"
    }
}
