/*
 * Single-line text input for a form field container that styles itself in init and attaches an
 * accessibility delegate built from the container and its field. Key events arriving before the
 * IME go to the optional controller first. A Back key that the controller does not consume
 * deactivates the view, notifies onDeactivatedListener and clears the activity's keyboardOpen
 * flag. The IME Next action is reported to the controller before the default editor handling runs.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldEditTextAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
open class FormTextFieldEditText(

    private val activity: ActivityBase,
    controller: IFieldControllerActions?,
    container: FormTextFieldContainer

): AppCompatEditText(activity, null, android.R.attr.editTextStyle)  {

    private val controller: IFieldControllerActions? = controller
    private val container: FormTextFieldContainer = container
    /**
     * True only when the container's field exists and its params contain the locked option; a null
     * field or null params yields false.
     */
    private val isLocked = container.field?.params?.contains("TDFieldOptionLocked") == true
    var onDeactivatedListener: EditableTextFormContainer.DeactivationListener? = null

    private val shouldUseAutoFill = container.field?.params?.contains("TDFieldOptionNativeAutofill") == true

    init {
        // Locked fields request no editor action instead of Next, so the keyboard does not offer
        // the controller's next-field step.
        imeOptions = if (isLocked) EditorInfo.IME_ACTION_NONE else EditorInfo.IME_ACTION_NEXT
        ColorUtils.setCursorColor(this, container.field.screen?.barColor)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill flags exist only from API 26, so older devices keep the platform default.
            importantForAutofill = if (shouldUseAutoFill) View.IMPORTANT_FOR_AUTOFILL_YES
                else View.IMPORTANT_FOR_AUTOFILL_NO
        }

        setBackground(null)
        setTextColor(0xFF181919.toInt())
        setHintTextColor(0xFF919393.toInt())
        setTypography(Typography.Input.DEFAULT)
        val horizontalPaddings = NumberUtils.dpToPx(12)
        val verticalPadding = NumberUtils.dpToPx(8)
        setPadding(horizontalPaddings, verticalPadding, horizontalPaddings, verticalPadding)

        ViewCompat.setAccessibilityDelegate(this, FormTextFieldEditTextAccessibilityDelegate(container, this, container.field))
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (controller != null) {
            // A true result means the controller consumed the event, so the Back handling and the
            // superclass call are both skipped.
            if (controller.onFieldKeyEvent(container, event)) {
                return true
            }
        }

        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            this.isActivated = false;
            onDeactivatedListener?.onDeactivate()
            run { activity.keyboardOpen = false }
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onEditorAction(action: Int) {

        if (action == EditorInfo.IME_ACTION_NEXT) {
            controller?.onFieldNextAction(container)
        }
        super.onEditorAction(action)
    }
}
