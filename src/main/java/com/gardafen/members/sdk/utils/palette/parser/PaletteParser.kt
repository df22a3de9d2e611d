/*
 * Builds one TDPalette per key of the given JSON object, pairing the key as name with its value
 * converted to a string map.
 */
package com.gardafen.members.sdk.utils.palette.parser

import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.extensions.JSONUtils
import org.json.JSONObject

class PaletteParser {


    fun parse(rawPalettes: JSONObject): Collection<TDPalette> {
        val paletteList = mutableListOf<TDPalette>()
        val keys = rawPalettes.keys()
        while (keys.hasNext()) {
            val paletteName = keys.next()
            // getJSONObject throws if any value is not a JSON object, aborting the whole parse.
            val paletteJSON = rawPalettes.getJSONObject(paletteName)
            val palette = TDPalette(paletteName, JSONUtils.asMapOfStrings(paletteJSON))
            paletteList.add(palette)
        }
        return paletteList
    }
}
