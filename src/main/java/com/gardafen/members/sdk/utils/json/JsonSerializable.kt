/*
 * Contract for turning a value of type T into a JSONObject.
 */
package com.gardafen.members.sdk.utils.json

import org.json.JSONObject

interface JsonSerializable<T> {

    fun toJson(value: T): JSONObject
}
