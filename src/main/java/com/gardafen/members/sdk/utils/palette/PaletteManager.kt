/*
 * Keeps an in-memory map of palettes keyed by paletteId, rebuilt from a PaletteDataSource that is
 * set once through init. New palettes arrive as JSON under "palettes" in screen data or settings.
 * They are parsed, written to the data source, and then the whole map is reloaded from that
 * source. Lookups by id fall back to TDPalette.DEFAULT. Screen, header and footer lookups first
 * read their id from the screen's "paletteInfo" object. init must run before any add call, because
 * those calls use the lateinit data source.
 */
package com.gardafen.members.sdk.utils.palette

import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.palette.cacheable.PaletteDataSource
import com.gardafen.members.sdk.utils.palette.parser.PaletteParser
import org.json.JSONObject

internal object PaletteManager {
    private val cachedPalettes: MutableMap<String, TDPalette> = mutableMapOf()
    private lateinit var paletteDataSource: PaletteDataSource

    private val paletteParser = PaletteParser()

    @JvmStatic
    val isInitialized get() = ::paletteDataSource.isInitialized

    @JvmStatic
    fun init(paletteDataSource: PaletteDataSource) {
        // A second init call is ignored, so the first data source stays in use and the cache is
        // not reloaded.
        if (isInitialized) return
        PaletteManager.paletteDataSource = paletteDataSource
        loadPalettes()
    }

    fun addPalettesFromScreen(screen: Screen) {
        // Get palette object
        val paletteObject = screenDataJsonObject(screen = screen, key = "palettes") ?: return
        addPalettes(paletteObject)
    }

    fun addPalettesFromSettings(settings: JSONObject) {
        // Get palette object
        val paletteObject = settings.optJSONObject("palettes") ?: return
        addPalettes(paletteObject)
    }

    @JvmStatic
    fun getPalette(paletteId: String): TDPalette {
        // An unknown id logs the ids that are available and returns the default palette, so
        // callers never receive null.
        return cachedPalettes[paletteId] ?: run {
            Logger.TDLogI(
                obj = this,
                message = "No palette found with id=[$paletteId]. Available ids=${cachedPalettes.keys}",
            )
            TDPalette.DEFAULT
        }
    }

    fun getScreenPalette(screen: Screen): TDPalette {
        return getPaletteFromScreenInfo(screen = screen, paletteInfoKey = "screen")
    }

    fun getHeaderPalette(screen: Screen): TDPalette {
        return getPaletteFromScreenInfo(screen = screen, paletteInfoKey = "header")
    }

    fun getFooterPalette(screen: Screen): TDPalette {
        return getPaletteFromScreenInfo(screen = screen, paletteInfoKey = "footer")
    }

    private fun getPaletteFromScreenInfo(screen: Screen, paletteInfoKey: String): TDPalette {
        val paletteIds = screenDataJsonObject(screen = screen, key = "paletteInfo")
        // When paletteInfo or the key is absent, optString yields an empty id, which goes on to
        // getPalette like any other id.
        return getPalette(paletteId = paletteIds?.optString(paletteInfoKey) ?: "")
    }

    private fun screenDataJsonObject(screen: Screen, key: String): JSONObject? {
        // Missing or non-object values return null; callers then stop early or end up with the
        // default palette.
        val value = Misc.screenDataObject(screen, key) as? JSONObject ?: return null
        // Pass the object through its registered deserializer, falling back to the raw object
        val deserializable = runCatching {
            // If no deserializer is registered, the failure is only logged and the deserializer
            // becomes null, so the raw object is returned below.
            JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                ?: throw IllegalStateException(
                    "No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. " +
                        "It should be added manually to " +
                        "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure {
            Logger.TDLogE(JsonDeserializableContainer, it.message)
        }.getOrNull()
        // A null result from fromJsonOrNull falls back to the raw JSONObject that was read from
        // the screen.
        return (deserializable?.fromJsonOrNull(value) ?: value) as JSONObject
    }

    private fun addPalettes(paletteObject: JSONObject) {
        // Parse palette
        val palette = paletteParser.parse(rawPalettes = paletteObject)
        // Add to wherever paletteDataSource is set
        paletteDataSource.add(palettes = palette)
        // Reload all palettes
        loadPalettes()
    }

    /**
     * Clearing first means palettes removed from the data source also disappear from the cache.
     */
    private fun loadPalettes() {
        // Clear map
        cachedPalettes.clear()
        // Fetch palettes from dataSource
        val allPossiblePalettes = paletteDataSource.fetchPalettes()
        // If two palettes share a paletteId, associateBy keeps the last one fetched.
        cachedPalettes.putAll(allPossiblePalettes.associateBy { it.paletteId })
    }
}
