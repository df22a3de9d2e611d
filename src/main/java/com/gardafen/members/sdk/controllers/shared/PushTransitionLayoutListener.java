/*
 * Runs a push transition from the screen below the top of the controller stack to the top one,
 * once the new screen's root view reports a layout change. On layout it records the scroll bounds
 * of both controllers and fetches the entering views. Once those views exist, it unregisters
 * itself, hides the root and posts the animation to the main handler. The posted runnable gathers
 * the exiting views and prepares NavigationController. It then locks scrolling, notifies both
 * controllers and animates a value from 0 to 100 that NavigationController reads on each frame.
 * When the animation ends, it completes the push and stops the sender's indicator.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.utils.IndicatorViewActions;

import java.util.HashMap;

class PushTransitionLayoutListener implements View.OnLayoutChangeListener
{
	final NavigationController navigationController;
	final View screenRootView;
	final BaseViewController toController;
	final Runnable onComplete;
	/**
	 * An untyped map handed unchanged to completePushScreen when the animation ends.
	 */
	final HashMap forwardedParams;
	/**
	 * May be null. When present, its activity indicator is stopped after the push completes.
	 */
	final IndicatorViewActions sender;

	PushTransitionLayoutListener(NavigationController navigationController,
			View screenRootView,
			BaseViewController toController,
			Runnable onComplete,
			HashMap forwardedParams,
			IndicatorViewActions sender)
	{
		this.navigationController = navigationController;
		this.screenRootView = screenRootView;
		this.toController = toController;
		this.onComplete = onComplete;
		this.forwardedParams = forwardedParams;
		this.sender = sender;
	}

	/**
	 * Assumes at least two controllers on the stack: the top one is the entering screen and the
	 * one below it is the exiting screen.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		//
		//Calc scrollBounds
		//
		navigationController.controllers.peek().screenItemsContainer.getHitRect(navigationController.controllers.peek().scrollBounds);
		final BaseViewController controller = navigationController.controllers.get(navigationController.controllers.size()-2);
		controller.screenItemsContainer.getHitRect(navigationController.controllers.get(navigationController.controllers.size()-2).scrollBounds);

		//
		//Setup animation
		//
		navigationController.enteringViews = navigationController.controllers.peek().getEnteringPushOrderedViews();
		// break out if entering views are null
		if(navigationController.enteringViews == null)
			return;

		// While the entering views are still null, the listener stays registered and a later
		// layout pass tries again. Once they exist it removes itself, so the animation is set up
		// only once.
		screenRootView.removeOnLayoutChangeListener(this);
		// The new screen stays invisible until the posted runnable has prepared the transition.
		screenRootView.setAlpha(0);

		navigationController.activity.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				//Render screen
				screenRootView.setAlpha(1);
				navigationController.exitingViews = controller.getOrderedViews();
				// The duration is calculated after both view lists are assigned and before they
				// are marked as in transition.
				navigationController.calcTransitionDuration();
				navigationController.setExitingViews(true);
				navigationController.setEnteringViews(true);
				navigationController.setViewsInTransition(controller, toController);

				//Lock scrollviews
				toController.getRootScrollView().disableScroll();
				controller.getRootScrollView().disableScroll();
				// The exiting screen and all its descendants are hidden from accessibility
				// services during the transition.
				controller.getRootScrollView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

				//Hide background image
				if(toController.backgroundImage != null)
					toController.backgroundImage.setVisibility(View.INVISIBLE);

				//Animate from one screen to the next
				ValueAnimator anim = ValueAnimator.ofFloat(0, 100);
				// Runs linearly from 0 to 100 over transitionDuration milliseconds. Each frame
				// stores the current value, for example 50 at the halfway point, in
				// transitionAnimValue, and the refresh methods read it there.
				anim.setInterpolator(new LinearInterpolator());
				anim.setDuration(navigationController.transitionDuration);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						//Animation callback
						navigationController.transitionAnimValue = (float)animation.getAnimatedValue();
						navigationController.refreshViewsInPushTransition();
						navigationController.refreshScreenBackgroundInTransition(controller, toController);
					}
				});

				//Tell the controllers their transitions are starting
				controller.onStartPopTransition();
				// Both controllers are notified before anim.start(), so work done in
				// onPushTransitionStart happens before the first animation frame.
				toController.onPushTransitionStart();

				anim.start();
				anim.addListener(new ValueAnimator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						//Tell the navigation controller this transition is complete
						navigationController.completePushScreen(controller, onComplete, true, forwardedParams);
						// sender is optional, and its indicator is stopped only after
						// completePushScreen returns.
						if(sender != null)
							sender.stopActivityIndicatorView();
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
				});
			}
		});
	}
}
