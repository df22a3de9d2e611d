/*
 * Holds palettes in an in-memory set that is seeded at construction by parsing a bundled JSON
 * asset. Added palettes join the set, and a fetch returns the live set.
 */
package com.gardafen.members.sdk.utils.palette.cacheable

import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.FileUtils
import com.gardafen.members.sdk.utils.palette.parser.PaletteParser
import org.json.JSONObject

internal class MockPaletteDataSource : PaletteDataSource {

    private val palettes = mutableSetOf<TDPalette>()
    private val paletteParser = PaletteParser()

    init {
        // This runs after the palettes and paletteParser initializers above it; moving this block
        // higher would run loadPalettes on uninitialized fields.
        loadPalettes()
    }

    override fun add(palettes: Collection<TDPalette>) {
        this.palettes.addAll(palettes)
    }

    /**
     * The mutable set itself is returned, so later adds show up in what was fetched.
     */
    override fun fetchPalettes(): Collection<TDPalette> = this.palettes

    override fun deletePalettes() = this.palettes.clear()

    private fun loadPalettes() {
        val fileName = PALETTES_FILE_NAME
        // A missing asset leaves the set empty.
        val paletteFileContent = FileUtils.loadFileContentFromAsset(fileName = fileName) ?: return
        val json = JSONObject(paletteFileContent)
        palettes.clear()
        palettes.addAll(paletteParser.parse(rawPalettes = json))
    }

    companion object {
        const val PALETTES_FILE_NAME = "/gardafen_sdk/palette/messageRoomPalette.json"
    }
}
