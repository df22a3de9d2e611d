/*
 * Backs palette storage with the Data object, so PaletteManager's cache is refilled from whatever
 * Data has saved.
 */
package com.gardafen.members.sdk.utils.palette.cacheable

import com.gardafen.members.sdk.Data
import com.gardafen.members.sdk.data.palette.TDPalette

class DbPaletteDataSource(private val data: Data) : PaletteDataSource {
    override fun add(palettes: Collection<TDPalette>) {
        data.savePalettes(palettes)
    }

    override fun fetchPalettes(): Collection<TDPalette> {
        return data.palettes
    }

    override fun deletePalettes() {
        return data.deletePalettes()
    }
}
