/*
 * Exposes a mutable list of views shown as carousel pages.
 */
package com.gardafen.members.sdk.views

import android.view.View

internal interface CarouselPagesProvider {
    val pages: ArrayList<View>
}
