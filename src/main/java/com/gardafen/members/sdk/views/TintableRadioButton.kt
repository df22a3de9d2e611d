/*
 * Keeps the check box's tint rules but draws the platform radio drawable. toggle acts only while
 * the button is unchecked, so a tap checks it but never unchecks it; only code that sets isChecked
 * can clear it.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.colormanager.ColorManager

/**
 * A [TintableCheckBox] drawn and behaving as a radio button: a tap never unchecks it.
 */
class TintableRadioButton(context: Context, colorManager: ColorManager, layout: Layout?) :
    TintableCheckBox(context, colorManager, layout) {

    init {
        setButtonDrawable(android.R.drawable.btn_radio)
    }

    override fun toggle() {
        if (!isChecked) super.toggle()
    }
}
