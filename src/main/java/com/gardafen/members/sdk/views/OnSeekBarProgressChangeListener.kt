package com.gardafen.members.sdk.views

import android.widget.SeekBar

/**
 * Simple interface to handle progress changes in a SeekBar.
 */
interface OnSeekBarProgressChangeListener {

    /**
     * Called with the new progress value of the given SeekBar.
     */
    fun onProgressChanged(seekBar: SeekBar, progress: Int)

}
