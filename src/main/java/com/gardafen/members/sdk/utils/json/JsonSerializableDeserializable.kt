/*
 * Combines both contracts, so one object converts T to and from JSON.
 */
package com.gardafen.members.sdk.utils.json

interface JsonSerializableDeserializable<T>: JsonSerializable<T>, JsonDeserializable<T>
