/*
 * Storage contract used by PaletteManager: save parsed palettes, fetch all, delete all.
 */
package com.gardafen.members.sdk.utils.palette.cacheable

import com.gardafen.members.sdk.data.palette.TDPalette

interface PaletteDataSource {
    fun add(palettes: Collection<TDPalette>)

    fun fetchPalettes(): Collection<TDPalette>

    fun deletePalettes()
}
