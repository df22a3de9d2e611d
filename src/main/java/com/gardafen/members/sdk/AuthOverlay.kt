/*
 * Shows and hides a full-screen login layer over the main activity. showAuthOverlay builds a fresh
 * LoginViewController inside a NavigationController rooted in the overlay container, shows the
 * container and shuts the main layout out of accessibility and focus. hide fades the container
 * from alpha 1 to 0 over ANIM_DURATION milliseconds, and when the fade ends postHideActions clears
 * the container, restores the main layout, handles any deep link and runs the queued post-PIN
 * runnable. Whether the overlay is up is known only from the container's visibility, and lifecycle
 * calls are forwarded to the current login controller.
 */
package com.gardafen.members.sdk

import android.animation.Animator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.controllers.registration.LoginViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.utils.ContentRelativeLayout
import com.gardafen.members.sdk.utils.DeepLinkUtils
import com.gardafen.members.sdk.utils.Misc

internal class AuthOverlay(val mainActivity: MainActivity) {

    private val overlayContainer: ContentRelativeLayout
    private var loginScreenViewController: LoginViewController? = null
    private var animator: ValueAnimator? = null
    private val ANIM_DURATION: Long = 500

    init {
        overlayContainer = mainActivity.findViewById<View>(R.id.gardafen_auth_overlay) as ContentRelativeLayout
        // setOnClickListener marks the view clickable even with a null listener, so the container
        // consumes taps instead of letting them reach the views underneath.
        overlayContainer.setOnClickListener(null)
    }

    fun onActivityPaused() {
        loginScreenViewController?.onActivityPaused()
    }

    fun onConfigurationChanged() {
        loginScreenViewController?.onConfigurationChanged()
    }

    fun showAuthOverlay(promptForBiometrics: Boolean) {
        // Calling this while the overlay is already up does nothing, so the current login
        // controller is not rebuilt.
        if (isVisible()) return
        // Only the timeout-warning and logged-out alerts are dismissed, matched by their title
        // text, and any other alert stays on screen.
        if (mainActivity.alertViewShowing) {
            val title = mainActivity.alertViewTitle.text
            if (title == mainActivity.timeoutWarningAlertTitle() || title == mainActivity.loggedOutAlertTitle()) {
                mainActivity.dismissAlertView(true)
            }
        }
        mainActivity.hideError()
        Misc.hideSoftKeyboard(mainActivity)
        // Each showing gets a new controller, which replaces the reference that onActivityPaused
        // and onConfigurationChanged forward to.
        loginScreenViewController = LoginViewController()
        val nvc = NavigationController(mainActivity, overlayContainer)
        nvc.isAuthOverlay = true
        nvc.initWithRootViewController(loginScreenViewController)
        nvc.setProgressBarBackground(0, null)
        nvc.progressBarShade.setVisibility(View.GONE)
        setOverlayVisible(true)
        // The login screen is set up from the data of the activity's default screen, after the
        // container is already visible.
        val screen = ApiInstance.data.getScreenByName(mainActivity.getDefaultScreenName())

        loginScreenViewController?.setupScreenWithData(screen)
        loginScreenViewController?.onStart(ScreenActivityType.AUTH_PROMPT, null)

        // hides background from accessibility focus
        mainActivity.mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        mainActivity.mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)

        mainActivity.activityDetected()

        // Biometrics are prompted only when the caller asks for it and the biometrics helper
        // reports that it is ready.
        if (promptForBiometrics && mainActivity.biometrics.isEverythingReady()) {
            loginScreenViewController?.promptBiometrics()
        }
    }

    fun isVisible(): Boolean {
        return overlayContainer.getVisibility() == View.VISIBLE
    }

    private fun setOverlayVisible(visible: Boolean) {
        if (visible) {
            overlayContainer.setVisibility(View.VISIBLE)
            overlayContainer.setAlpha(1f)
        } else {
            overlayContainer.setVisibility(View.GONE)
            overlayContainer.setAlpha(0f)
        }
    }

    fun onStopActions() {
        val user = ApiInstance.data.currentUser()
        // The overlay is dropped at once, with no fade, only when none of these conditions blocks
        // it; after that isVisible is false, so the next showAuthOverlay builds it again.
        if (!Misc.isSdk() && user != null && user.hasBiometricsEnabled() && !mainActivity.skipAuthPrompt && !ApiInstance.videoConsultRunning && !mainActivity.userOnboarding) {
            overlayContainer.removeAllViews()
            setOverlayVisible(false)
        }
    }

    fun hide() {
        // Interaction stays disabled for the whole fade and is turned back on only in
        // postHideActions.
        ApiInstance.userInteractionEnabled = false

        mainActivity.biometrics.hidePrompt()

        animator = ValueAnimator.ofFloat(1.0f, 0.0f)
        animator?.setDuration(ANIM_DURATION)

        animator?.addUpdateListener(object : AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.getAnimatedValue() as Float
                overlayContainer.setAlpha(value)
            }
        })

        animator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            // Android calls onAnimationEnd after a cancel as well, so postHideActions also runs
            // when the fade is cancelled.
            override fun onAnimationEnd(animation: Animator) {
                postHideActions()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator?.start()
    }

    fun postHideActions() {
        ApiInstance.userInteractionEnabled = true

        // The overlay is hidden and emptied before any deep link or queued action runs, so those
        // actions act on the main layout and not on the login screen.
        setOverlayVisible(false)
        overlayContainer.removeAllViews()

        mainActivity.mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO)
        mainActivity.mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
        mainActivity.activityDetected()

        val deepLinkController = mainActivity.deepLinkController
        DeepLinkUtils.handleDeepLink(deepLinkController, null)

        // run any action queued until after authentication
        val postPinRunnable = mainActivity.postPinRunnable
        // The queued runnable is cleared after it runs, so it runs only once, and the
        // accessibility focus step is skipped when a runnable was queued.
        if (postPinRunnable != null) {
            postPinRunnable.run()
            mainActivity.postPinRunnable = null
        } else {
            // otherwise focus on the best accessibility element
            val controller =
                mainActivity.navigationController.getTopController()
            controller?.focusBestAccessibilityView()
        }
    }
}
