/*
 * Controls the side menu screen: after setup it marks the first menu button active and appends a
 * hidden "close menu" text button that becomes visible only when focusFirstMenuButton runs with
 * TalkBack on. Taps on menu buttons hide the menu first and then run the base action handling
 * inside the post-hide callback, while setMenuButtonActive keeps the active state on the chosen
 * button.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MenuButton;

public final class MenuViewController extends BaseViewController {
    public static final String NAME = "MenuViewController";

    /**
     * Screen-reader button that closes the menu; it stays hidden unless TalkBack is on.
     */
    private TextView closeMenuButton;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        this.setFirstMenuButtonActive();

        // Added after setFirstMenuButtonActive has run and as the container's last child, so it
        // comes after the menu buttons.
        closeMenuButton = new TextView(activity);
        closeMenuButton.setText(ApiInstance.activityHelper.getLocalizedString("Close Menu button."));
        closeMenuButton.setTextColor(Color.WHITE);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the menu with an empty post action, so nothing runs after it closes.
                mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                    @Override
                    public void run() {}
                });
            }
        });

        closeMenuButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        closeMenuButton.setVisibility(View.GONE);
        screenItemsContainer.addView(closeMenuButton);
    }

    /**
     * Activates the first MenuButton among the container's children and leaves the others as they
     * are.
     */
    private void setFirstMenuButtonActive() {
        int numChildren = screenItemsContainer.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof MenuButton) {
                ((MenuButton)view).setActive(true);
                break;
            }
        }
    }

    @Override
    public void handleAction(final Action action, final Field field) {
        // Only taps on a MenuButton are deferred; for these, an event is tracked using the title
        // when it is not empty, and the base handling runs once the menu is hidden.
        if (field != null && field.view != null && field.view instanceof MenuButton) {
            if (ApiInstance.activityHelper != null && !field.title.isEmpty()) {
                ApiInstance.activityHelper.trackEvent(field.title, "Menu", "");
            }
            mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                @Override
                public void run() {
                    MenuViewController.super.handleAction(action, field);
                }
            });
        } else {
            super.handleAction(action, field);
        }
    }

    /**
     * Sets each MenuButton child active only if it is the given view, so a view that is not a
     * child leaves every button inactive.
     */
    public void setMenuButtonActive(View viewToSetActive) {
        int numChildren = screenItemsContainer.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof MenuButton) {
                if (view == viewToSetActive) {
                    ((MenuButton)view).setActive(true);
                } else {
                    ((MenuButton)view).setActive(false);
                }
            }
        }
    }

    /**
     * With TalkBack on, reveals the close button and sends a focus event to the first MenuButton;
     * otherwise it does nothing.
     */
    public void focusFirstMenuButton() {
        if (ApiInstance.isTalkbackEnabled()) {
            if (closeMenuButton != null) closeMenuButton.setVisibility(View.VISIBLE);
            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                View child = screenItemsContainer.getChildAt(i);
                if (child instanceof MenuButton) {
                    child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        }
    }
}
