/*
 * Extension helpers that check whether a nullable palette is empty and resolve a field's palette.
 * The field's paletteId is read from its field data and looked up through PaletteManager. The
 * object repeats these as static calls.
 */
package com.gardafen.members.sdk.utils.palette

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.FieldUtils

/**
 * A null palette or null properties gives false here, so isNotEmpty(null) returns true.
 */
fun TDPalette?.isEmpty(): Boolean {
    return this?.properties?.isEmpty() == true
}

fun TDPalette?.isNotEmpty(): Boolean {
    return this.isEmpty().not()
}

fun Field.getPaletteId(): String? {
    return FieldUtils.getFieldData(field = this)?.optString("paletteId")
}

fun Field.getPalette(): TDPalette {
    // A field without data or a paletteId uses an empty id, which getPalette resolves like any
    // unknown id.
    return PaletteManager.getPalette(paletteId = this.getPaletteId() ?: "")
}

/**
 * The functions above for callers that name the file, as PaletteUtil.getPalette(field).
 */
object PaletteUtil {
    @JvmStatic fun isNotEmpty(palette: TDPalette?) = palette.isNotEmpty()
    @JvmStatic fun getPaletteId(field: Field) = field.getPaletteId()
    @JvmStatic fun getPalette(field: Field) = field.getPalette()
}
