/*
 * Maps wheel indexes to texts and back and names the widest text for measuring.
 * BaseWheel.setAdapter fills in wheel; after that, notifyDataSetChanged makes that wheel re-clamp
 * its selection and re-measure, and before that it does nothing.
 */
package com.gardafen.members.sdk.views.timepicker.base

/**
 * Gives a [BaseWheel] the text of each index and the index of each text; indexes may run past
 * either end of the wheel's range, which wrapping wheels use.
 */
abstract class BaseWheelAdapter {
    internal var wheel: BaseWheel? = null

    abstract fun getValue(i: Int): String

    abstract fun getPosition(value: String): Int

    /**
     * The widest text the wheel must fit.
     */
    abstract val textWithMaximumLength: String

    fun notifyDataSetChanged() {
        wheel?.notifyAdapterDataChanged()
    }
}
