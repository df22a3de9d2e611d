/*
 * Creates the startup objects the main activity needs and assigns them to its fields and to
 * ApiInstance, as one Operation step. It reads activityRoot, mainLayoutContainer and the
 * dialog_parent view, so the views bound by ViewBindingOperation must be in place first. Any
 * exception ends the step, is logged and yields FAILED. Objects assigned before the throw stay
 * assigned and are not rolled back.
 */
package com.gardafen.members.sdk.startup

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.AuthOverlay
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.BackgroundDownloader
import com.gardafen.members.sdk.utils.DeepLinkUtils
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.MCIndicatorsHelper
import com.gardafen.members.sdk.utils.MenuHandler
import com.gardafen.members.sdk.utils.dialogs.DialogManager
import com.gardafen.members.sdk.utils.operations.Operation
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.palette.PaletteManager
import com.gardafen.members.sdk.utils.palette.cacheable.DbPaletteDataSource
import org.json.JSONObject

/**
 * Holds the activity only to read its views and to write the created objects into it.
 */
internal class DependencyCreationOperation(val mainActivity: MainActivity): Operation() {

    override fun work(): OperationStatus = try {
        //This binds the background download to it's keeper
        ApiInstance.backgroundDownloader = BackgroundDownloader(mainActivity)

        //Create your Managers
        mainActivity.notificationManager =
            mainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The cast throws if the service is missing, and the catch below turns that into FAILED.
        mainActivity.alarmManager = mainActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        //NavigationController - Bind to your screen navigation
        mainActivity.navigationController =
            NavigationController(
                mainActivity,
                mainActivity.mainLayoutContainer
            )

        //Custom managers
        mainActivity.authOverlay = AuthOverlay(mainActivity)
        // The menu handler is attached to the activity root view, so activityRoot must already be
        // bound.
        mainActivity.menuHandler = MenuHandler(
            mainActivity,
            mainActivity.activityRoot
        )
        // Both helpers take only the activity and need none of the bound views.
        mainActivity.locationHandler = LocationHandler(mainActivity)
        mainActivity.mcIndicatorsHelper = MCIndicatorsHelper(mainActivity)

        //Palette manager init
        PaletteManager.init(paletteDataSource = DbPaletteDataSource(ApiInstance.data))

        //Create and assign the instance of the DialogManager
        mainActivity.dialogManager = DialogManager(mainActivity.findViewById(R.id.dialog_parent), mainActivity.mainLayoutContainer)

        //Create and assign the instance of the DeepLinkController
        mainActivity.deepLinkController = object : DeepLinkUtils.DeepLinkController{
            // Each call reads the current value, so later changes to the home screen name or
            // overlay state are seen.
            override fun getHomeScreenName(): String = mainActivity.homeScreenName
            // Reads the navigationController assigned above at call time, not when this object is
            // created.
            override fun isTopViewControllerAuthScreen(): Boolean = mainActivity.navigationController.isAuthOverlay
            override fun isAuthScreenShowing(): Boolean = mainActivity.isAuthOverlayShowing

            // Incoming deep-link actions are passed straight to the activity, along with the
            // logged-in flag.
            override fun onHandleReceivedAction(actionType: String, actionParams: JSONObject, userLoggedIn: Boolean) {
                mainActivity.handleReceivedAction(actionType, actionParams, userLoggedIn)
            }
        }

        //Success!
        OperationStatus.SUCCESS
    } catch (e: Exception) {
        //Failure
        Logger.TDLogE(
            this,
            "Failed to create startup dependencies, error: ${e.message}"
        )
        // Callers see only FAILED, and the exception itself appears only in the log message.
        OperationStatus.FAILED
    }
}
