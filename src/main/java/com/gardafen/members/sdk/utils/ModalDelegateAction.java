package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.HashMap;

/**
 * Told when a modal it presented is dismissed, with the modal's result data (null when cancelled).
 */
public interface ModalDelegateAction {
    void onModalDismissed(BaseViewController vc, HashMap resultData);
}
