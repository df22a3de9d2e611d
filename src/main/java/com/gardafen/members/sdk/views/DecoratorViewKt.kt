/*
 * Holds a file-private default height value of 16 for this file.
 */
package com.gardafen.members.sdk.views

private const val HEIGHT_DEFAULT = 16
