/*
 * Mutable holders describe a bordered panel and its rows, with every property nullable and
 * defaulting to null, so any part can be left unset. Each item carries its kind as a plain string
 * plus optional sizes, padding and text blocks.
 */
package com.gardafen.members.sdk.data

data class BorderedPanelData(
    var borderWidth: Int? = null,
    var borderColor: String? = null,
    var cornerRadius: Int? = null,
    var color: String? = null,
    var items: List<BorderedPanelItemData>? = null,
) {

    /**
     * Each constant's value is the matching private string from the companion, which is how code
     * outside this class can read "item" or "divider".
     */
    enum class BorderedPanelItemType(val value: String) {
        ITEM(ITEM_TYPE),
        DIVIDER(DIVIDER_TYPE)
    }

    /**
     * The type field is a free string; nothing here checks it against BorderedPanelItemType
     * values, so unknown kinds are kept as given.
     */
    data class BorderedPanelItemData(
        var type: String? = null,
        var isHeader: Boolean? = null,
        var width: Int? = null,
        var height: Int? = null,
        var padding: String? = null,
        var icon: Icon? = null,
        var title: Title? = null,
        var subtitle: Subtitle? = null,
        var details: Details? = null,
    ) {

        data class Icon(
            var name: String? = null,
            var color: String? = null,
            var width: String? = null,
        )

        data class Title(
            var text: String? = null,
            var params: String? = null,
        )

        data class Subtitle(
            var text: String? = null,
            var params: String? = null,
            var textAlignment: String? = null,
            var textColor: String? = null,
            var relativeWidth: Double? = null,
        )

        data class Details(
            var text: String? = null,
            var params: String? = null,
            var textAlignment: String? = null,
            var textColor: String? = null,
            var links: List<Link>? = null,
        )
    }

    private companion object {
        private const val ITEM_TYPE = "item"

        private const val DIVIDER_TYPE = "divider"
    }
}
