/*
 * Shows a completion screen that advances by itself: on start it registers the device for push
 * when a boolean resource enables it, clears the shared Kinsa data, and posts delayedAction to run
 * 1500 ms later. onPause and onStop remove that runnable, so the screen does not advance once it
 * leaves view.
 */
package com.gardafen.members.sdk.controllers.shared;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;

import java.util.HashMap;

public final class AllSetViewController extends BaseViewController
{
	public static final String NAME = "AllSetViewController";
	
	@Override
	public void onPause()
	{
		mainAct.getHandler().removeCallbacks(delayedAction);
	}
	
	@Override
	public void onStop()
	{
		mainAct.getHandler().removeCallbacks(delayedAction);
	}
	
	@Override
	public void onStart(@NonNull ScreenActivityType stateType, @Nullable HashMap<ScreenTransitionDataKey, Object> data)
	{
		super.onStart(stateType, data);
		if(MainActivity.mainActivity.getResources().getBoolean(com.gardafen.members.sdk.R.bool.enablePushNotifications))
			ApiInstance.activityHelper.registerDeviceInfoForPush();
		
		// clear out any kinsa data
		KinsaViewController.kinsaData = null;
		
		// delay 1.5 seconds before going to next screen
		mainAct.getHandler().postDelayed(delayedAction, 1500);
	}
	
	/**
	 * Kept in a field so the same instance that was posted can be removed again, because
	 * removeCallbacks matches by reference.
	 */
	private Runnable delayedAction = new Runnable()
	{
		@Override
		public void run()
		{
			screenActionRequested();
		}
	};
}
