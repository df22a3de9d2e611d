/*
 * Sets a view's content description from the first argument; a null leaves it unchanged.
 */
package com.gardafen.members.sdk.utils

import android.view.View

fun View.setContentDescription(contentDescriptionResource: CharSequence? = null, contentDescriptionString: CharSequence? = null) {
    if (contentDescriptionResource == null) {
        return
    }

    contentDescription = contentDescriptionResource
}
