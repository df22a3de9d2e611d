package com.gardafen.members.sdk.utils.layout

import com.gardafen.members.sdk.data.Layout

/**
 * A field view that draws the visual attributes of its [Layout] (see [LayoutAwareDelegate]).
 */
interface ILayoutAware {
    /**
     * Applies the layout. With applyExtrinsic the attributes that change the view's place in its
     * parent (the inner padding) are applied too, as when a property handler updates the layout.
     */
    fun applyLayout(layout: Layout, applyExtrinsic: Boolean = false)
}
