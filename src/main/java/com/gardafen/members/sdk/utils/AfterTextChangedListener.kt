/*
 * Narrows TextWatcher to one callback: implementers write only afterTextChanged, since the other
 * two methods default to empty bodies.
 */
package com.gardafen.members.sdk.utils

import android.text.TextWatcher

interface AfterTextChangedListener: TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
        // Not used.
    }

    override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
        // Not used.
    }
}
