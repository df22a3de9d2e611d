/*
 * Converts a two-letter country code into a flag string made of two regional indicator symbols;
 * any other input is returned unchanged.
 */
@file:JvmName("GardafenCountryPhoneHelperKt")

package com.gardafen.members.sdk.views.form.text.phonehelpers

import java.util.Locale

// Turns a two-letter country code into its pair of regional indicator symbols
internal fun String.toFlagEmoji(): String {
    if (this.length != 2) return this
    val uppercase = this.uppercase(Locale.getDefault())
    // 'A' (0x41) maps to 0x1F1E6, so 'U' (0x55) maps to 0x1F1FA.
    val firstLetter = Character.codePointAt(uppercase, 0) - 0x41 + 0x1F1E6
    val secondLetter = Character.codePointAt(uppercase, 1) - 0x41 + 0x1F1E6
    // If either character is not a letter, as in "1A", the input comes back unchanged.
    return if (Character.isLetter(uppercase[0]) && Character.isLetter(uppercase[1])) {
        String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    } else {
        this
    }
}
