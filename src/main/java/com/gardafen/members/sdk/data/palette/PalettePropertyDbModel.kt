/*
 * Stores one palette property as an ActiveAndroid row in palette_property, holding its key, its
 * string value and the id of the palette that owns it.
 */
package com.gardafen.members.sdk.data.palette

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "palette_property")
class PalettePropertyDbModel : Model {
    @Column(name = "key")
    var key: String = ""

    @Column(name = "value")
    var value: String = ""

    @Column(name = "palette_id")
    var paletteId: String = ""

    /**
     * The no-argument constructor leaves every column as an empty string; the three-argument one
     * delegates here first, then fills them.
     */
    constructor() : super()
    constructor(key: String, value: String, paletteId: String) : this() {
        this.key = key
        this.value = value
        this.paletteId = paletteId
    }
}
