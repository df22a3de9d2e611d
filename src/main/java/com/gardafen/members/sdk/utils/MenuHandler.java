/*
 * Drives the slide-in side menu and keeps its position, flags and fades in step. The menu moves in
 * three ways: a finger drag through dragMenu, an animated open through showMenu, and an animated
 * close through hideMenu. All three write the menu container's horizontal offset into
 * draggedMenuPos. Each one then recomputes the content shade and menu-content alpha from that
 * offset. setMenuHidden is the single place that returns everything to the closed state: flags,
 * offsets, shade, accessibility and focus. Hiding only works from an open or dragged state, and
 * showing only from a closed or dragged one.
 */
package com.gardafen.members.sdk.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.MenuBackgroundView;
import com.gardafen.members.sdk.views.MenuButton;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

// Helper class that handles showing/hiding the hamburger menu.
public final class MenuHandler {
    /**
     * Length in milliseconds of both the open and the close animation.
     */
    private final int MENU_ANIM_DURATION = 250;

    private MainActivity mainAct;

    /**
     * menuIsOpen becomes true only when the open animation ends. menuIsDragged is set by drags and
     * cleared when an animation starts or the menu is hidden. menuIsAnimating makes showMenu and
     * hideMenu ignore calls while an animation runs.
     */
    private boolean menuIsDragged, menuIsOpen, menuIsAnimating;
    /**
     * draggedMenuPos is the menu container's current translationX in pixels. Drags and every
     * animation frame write it, and it is the start value for the next animation. density converts
     * pixels to dp so that the drag resistance curve works in dp.
     */
    private float draggedMenuPos, density;

    public boolean menuWasReset;

    public ContentRelativeLayout cfl;
    public ViewGroup menuContainer;     // Container view holding the menu
    private MenuBackgroundView menuBackgroundView;    // Base content view rendering menu.
    public ViewGroup menuContentContainer;    // Container view for inflating and drawing menu content
    private ValueAnimator menuAnim;

    // Holds active menu controller
    private MenuViewController menuVC;

    /**
     * setMenuHidden clears this scroll view's scrollingBlockedByMenu flag, if a scroll view is
     * set.
     */
    public ScreenScrollView currentScrollView;

    /**
     * A factor of 2 gives an input-to-the-fourth curve, so the menu content fades faster than the
     * shade. For example, an input of 0.5 gives an alpha of 0.0625.
     */
    private Interpolator accelerateInterpolator = new AccelerateInterpolator(2);

    public MenuHandler(@NonNull MainActivity act, @NonNull ViewGroup rootLayoutView) {
        mainAct = act;
        density = act.getResources().getDisplayMetrics().density;

        menuContainer = rootLayoutView.findViewById(R.id.main_menu);
        // The menu starts fully hidden, shifted left by its width plus the overshoot. This is the
        // same offset that setMenuHidden uses.
        menuContainer.setTranslationX(-act.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot));
        // Setup and render menu background view.
        menuBackgroundView = rootLayoutView.findViewById(R.id.main_menu_background);

        cfl = mainAct.navigationController.getRootView().findViewById(R.id.gardafen_id_root_content_relative_layout);
        cfl.setContentRendererView(menuBackgroundView, act);

        // Setup container for menu content
        menuContentContainer = rootLayoutView.findViewById(R.id.menu_content_container);
    }

    //// MARK: Getters, setters, etc. ////

    public void setMenuDragged(boolean dragged) {
        menuIsDragged = dragged;
    }

    public boolean isMenuAnimating() { return menuIsAnimating; }
    public boolean isMenuDragged() { return menuIsDragged; }

    public boolean isMenuOpen() { return menuIsOpen; }

    //// MARK: Menu open/close ////

    // Completion action is optional; it runs once the menu has been hidden.
    public void hideMenu(final MainActivity.MenuPostAction action) {
        // This is the fully hidden offset, and it is the target of the close animation.
        int MENU_WIDTH_FULL = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);

        // A second call during an animation is ignored rather than queued.
        if (menuIsAnimating) { return; }

        float fromValue;
        // A drag takes precedence, so the close starts from wherever the finger left the menu. An
        // open menu rests at minus the overshoot. If the menu is neither dragged nor open, there
        // is nothing to hide.
        if (menuIsDragged) {
            fromValue = draggedMenuPos;
        } else if (menuIsOpen) {
            fromValue = -mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot);
        } else {
            return;
        }
        menuIsDragged = false;

        // Cancel any existing animation
        if (menuAnim != null && menuAnim.isRunning()) { menuAnim.cancel(); menuAnim = null; }

        // No interpolator is set here, so ValueAnimator's default easing applies, while the open
        // animation decelerates.
        menuAnim = ValueAnimator.ofFloat(fromValue, -MENU_WIDTH_FULL);
        menuAnim.setDuration(MENU_ANIM_DURATION);
        menuAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // On each frame the container moves to the animated value and the background moves
                // by the opposite amount. The shade fade is also recomputed from the same value.
                draggedMenuPos = (float)valueAnimator.getAnimatedValue();
                setContentShadeAlpha();
                menuContainer.setTranslationX(draggedMenuPos);
                menuBackgroundView.setTranslationX(-draggedMenuPos);
            }
        });

        menuAnim.start();
        menuIsAnimating = true;
        // Interaction stays disabled for the whole close and is turned back on only in
        // setMenuHidden.
        ApiInstance.userInteractionEnabled = false;
        menuAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The final hidden layout and flags are applied before the optional completion
                // action runs.
                setMenuHidden();

                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    public boolean showMenu() {
        // Returns false without doing anything while any menu or navigation animation runs, or
        // while the activity is not resumed.
        if (menuIsAnimating || mainAct.navigationController.isAnimating) { return false; }
        if (!MainActivity.isMainActResumed) { return false; }

        int MENU_WIDTH = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width);

        float fromValue;
        // From a drag, the open animation starts at the dragged offset. From a closed menu, it
        // starts at minus the plain menu width. If the menu is already open and not dragged, the
        // method returns false.
        if (menuIsDragged) {
            fromValue = draggedMenuPos;
        } else if (!menuIsOpen) {
            fromValue = -MENU_WIDTH;
        } else {
            return false;
        }

        menuIsDragged = false;
        menuContainer.setTranslationX(-MENU_WIDTH);
        menuContainer.setVisibility(View.VISIBLE);
        menuContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // The shade is made visible before animating so that its alpha changes from
        // setContentShadeAlpha can be seen.
        mainAct.navigationController.getContentShade().setVisibility(View.VISIBLE);
        mainAct.navigationController.getTopController().getRootScrollView().stopScroll();

        // Cancel any existing animation
        if (menuAnim != null && menuAnim.isRunning()) { menuAnim.cancel(); menuAnim = null; }

        // The target is minus the overshoot, the resting position of an open menu that dragMenu
        // also uses as its zero point.
        menuAnim = ValueAnimator.ofFloat(fromValue, -mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot));
        menuAnim.setInterpolator(new DecelerateInterpolator());
        menuAnim.setDuration(MENU_ANIM_DURATION);

        menuAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                draggedMenuPos = (float)valueAnimator.getAnimatedValue();
                setContentShadeAlpha();
                menuContainer.setTranslationX(draggedMenuPos);
                menuBackgroundView.setTranslationX(-draggedMenuPos);
            }
        });

        menuAnim.start();
        menuIsAnimating = true;
        ApiInstance.userInteractionEnabled = false;

        menuAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menuIsAnimating = false;
                ApiInstance.userInteractionEnabled = true;
                // The menu counts as open only here, after the animation has ended.
                menuIsOpen = true;
                // While the menu is open, the main layout is hidden from accessibility services
                // and cannot take focus. setMenuHidden undoes both.
                mainAct.mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mainAct.mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                mainAct.navigationController.expandGestureOverlay();

                // Announce menu opening and focus the first menu button for Talkback users.
                if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
                    // With TalkBack on, focus goes to the first menu button at once and is
                    // requested again 700 ms later. This block is skipped during automated
                    // testing.
                    menuContainer.announceForAccessibility("Menu Open");
                    menuVC.focusFirstMenuButton();
                    mainAct.getHandler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                menuVC.focusFirstMenuButton();
                            }
                        },
                        700
                    );
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // True means an open animation was started, not that the menu is already open.
        return true;
    }

    //// MARK: Drag interaction ////

    public float getDraggedMenuPos() {
        return draggedMenuPos;
    }

    // Fades the content shade and menu content according to the current menu position.
    private void setContentShadeAlpha() {
        // The fraction of the hidden range the menu has travelled past its open offset. With an
        // overshoot of 20 px and a full width of 300 px: an offset of -20 gives 0, and an offset
        // of -170 gives 0.5.
        float contentAmt = (-draggedMenuPos - mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot)) /
                mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);
        // Dragging past the open offset makes the value negative. Clamping it to 0 keeps both
        // alphas at most 1.
        if (contentAmt < 0) { contentAmt = 0; }

        float calculatedAmt = 1 - contentAmt;
        // At the fully hidden offset in that example, calculatedAmt is about 0.067 rather than 0.
        // setMenuHidden therefore forces the shade alpha to 0 itself.
        float interpolatedAmt = accelerateInterpolator.getInterpolation(calculatedAmt);

        menuContentContainer.setAlpha(interpolatedAmt);
        mainAct.navigationController.getContentShade().setAlpha(calculatedAmt);
    }

    /**
     * Puts every piece of menu state into the closed configuration. It runs at the end of hideMenu
     * and can also be called directly to snap the menu shut without animating.
     */
    public void setMenuHidden() {
        menuIsAnimating = false;
        menuIsDragged = false;
        ApiInstance.userInteractionEnabled = true;
        mainAct.mainLayoutContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        mainAct.mainLayoutContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        menuIsOpen = false;

        int MENU_WIDTH_FULL = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);

        menuContainer.setTranslationX(-MENU_WIDTH_FULL);
        // The background is offset by the positive amount, mirroring the negative container offset
        // just as the animation frames do.
        menuBackgroundView.setTranslationX(MENU_WIDTH_FULL);
        mainAct.navigationController.getContentShade().setAlpha(0);
        menuContainer.setVisibility(View.INVISIBLE);
        menuContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mainAct.navigationController.getContentShade().setVisibility(View.GONE);
        mainAct.navigationController.contractGestureOverlay();

        if (currentScrollView != null) {
            currentScrollView.scrollingBlockedByMenu = false;
        }
    }

    /**
     * transX is a drag offset where 0 means the open resting position. Negative values move the
     * menu toward hidden, and positive values pull it past open.
     */
    public void dragMenu(float transX) {
        if (!MainActivity.isMainActResumed) { return; }

        int MENU_OVERSHOOT = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot);

        final float openWidth = -MENU_OVERSHOOT;

        // After this shift, transX is in the same coordinates as draggedMenuPos, so 0 becomes
        // minus the overshoot.
        transX -= MENU_OVERSHOOT;

        menuIsDragged = true;
        menuContainer.setVisibility(View.VISIBLE);
        menuContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        mainAct.navigationController.getContentShade().setVisibility(View.VISIBLE);

        // Three cases: pulled past open gets rubber-band resistance, pulled beyond fully hidden is
        // clamped, and anything in between follows the finger.
        if (transX > openWidth) {
            // absX equals the caller's original transX, meaning how far past the open position the
            // finger has gone.
            float absX = -openWidth + transX;
            // Resistance is computed in dp and converted back to pixels. At density 2 with a 60 px
            // pull: 30 dp gives about 14.6 dp, which is about 29.2 px of movement.
            float resistance = calcResistance(absX/density)*density;
            draggedMenuPos = openWidth + resistance;
            menuContainer.setTranslationX(draggedMenuPos);
            // MENU_OVERSHOOT minus resistance equals minus draggedMenuPos, so the background stays
            // mirrored to the container.
            menuBackgroundView.setTranslationX(MENU_OVERSHOOT - resistance);
        } else if (-transX >= mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot)) {
            draggedMenuPos = -mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot);
            menuContainer.setTranslationX(draggedMenuPos);
            menuBackgroundView.setTranslationX(-draggedMenuPos);
        } else {
            draggedMenuPos = transX;
            menuContainer.setTranslationX(draggedMenuPos);
            menuBackgroundView.setTranslationX(-draggedMenuPos);
        }

        setContentShadeAlpha();
    }

    /**
     * Returns null when no menu content is inflated, or when the first child is not the screen
     * root scroll view.
     */
    public FormTextLabelTextView getNewMessagesLabel() {
        if (menuContentContainer.getChildCount() == 0) { return null; }

        if (menuContentContainer.getChildAt(0).getId() != R.id.gardafen_screen_root_scroll_view) {
            return null;
        }

        return findMenuButtonNewMessage(menuContentContainer);
    }

    /**
     * Depth-first search. At each level the first MenuButton with a non-null new-message indicator
     * wins. A nested ViewGroup's result is returned as it is, even when it is null, so siblings
     * after that group are not checked.
     */
    private FormTextLabelTextView findMenuButtonNewMessage(ViewGroup container) {
        for(int i = 0; i < container.getChildCount(); ++i) {
            View viewChild = container.getChildAt(i);

            if (viewChild instanceof MenuButton) {
                FormTextLabelTextView label = ((MenuButton)viewChild).getNewMessageIndicator();

                if (label != null) { return label; }

            } else if (viewChild instanceof ViewGroup) {
                return findMenuButtonNewMessage((ViewGroup)viewChild);
            }
        }

        return null;
    }

    // Goes through the menu items container to find the menu button for the given
    //  screen and marks it as active.
    public void handleMenuButtons(String screenName) {
        // There is no menu controller before setMenuController is called, so nothing can be
        // marked.
        if (menuVC == null) { return; }

        ViewGroup itemsContainer = menuContentContainer.findViewById(R.id.gardafen_screen_items_container);
        // Only the items container's direct children are checked. The first button whose action is
        // of type screen with a value equal to screenName is marked active, and the method stops
        // there.
        for(int i = 0; i < itemsContainer.getChildCount(); ++i) {
            View viewChild = itemsContainer.getChildAt(i);
            if (viewChild instanceof MenuButton) {
                Field field = ((MenuButton)viewChild).getField();
                if (field != null && field.action != null && field.action.type.equals("screen") && field.action.value.equals(screenName)) {
                    menuVC.setMenuButtonActive(viewChild);
                    return;
                }
            }
        }
    }

    public void setMenuController(MenuViewController vc) {
        menuVC = vc;
    }

    public void onConfigurationChanged() {
        if (menuVC == null) { return; }
        menuVC.onConfigurationChanged();
    }

    // Define resistance function for slow-down when pulling menu further than overshoot distance.
    private float calcResistance(float x) {
        return (float)(30 * ( 1 - (1/((( x * .95 )/30) + 1))));
    }

}
