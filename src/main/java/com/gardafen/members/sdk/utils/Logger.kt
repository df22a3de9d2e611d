package com.gardafen.members.sdk.utils

import android.util.Log

/**
 * SDK logging through android.util.Log. The tag may be a String, a Class, or any object (usually
 * `this`), whose class name is used.
 */
object Logger {
    private const val DEFAULT_TAG = "Gardafen"

    @JvmStatic
    fun TDLogE(obj: Any?, message: String?) {
        Log.e(tagOf(obj), message.toString())
    }

    @JvmStatic
    fun TDLogW(obj: Any?, message: String?) {
        Log.w(tagOf(obj), message.toString())
    }

    @JvmStatic
    fun TDLogI(obj: Any?, message: String?) {
        Log.i(tagOf(obj), message.toString())
    }

    @JvmStatic
    fun TDLogD(obj: Any?, message: String?) {
        Log.d(tagOf(obj), message.toString())
    }

    @JvmStatic
    fun TDLogV(obj: Any?, message: String?) {
        Log.v(tagOf(obj), message.toString())
    }

    // Anonymous classes have no simple name, so they fall back to the default tag.
    private fun tagOf(tag: Any?): String = when (tag) {
        null -> DEFAULT_TAG
        is String -> tag
        is Class<*> -> tag.simpleName
        else -> tag.javaClass.simpleName
    }.ifEmpty { DEFAULT_TAG }
}

fun TDLogE(obj: Any?, message: String?) = Logger.TDLogE(obj, message)

fun TDLogI(obj: Any?, message: String?) = Logger.TDLogI(obj, message)

fun TDLogD(message: String?) = Logger.TDLogD(null, message)
