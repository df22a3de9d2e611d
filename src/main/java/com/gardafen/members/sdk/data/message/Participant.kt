/*
 * Reads a participant's name, salutation and specialty from JSON; every field uses optString, so
 * absent keys give empty strings rather than exceptions.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

class Participant(
		val firstName: String,
		val lastName: String,
		val salutation: String,
		val specialityName: String
) {
	companion object Factory : JsonDeserializable<Participant> {

		private const val FIRST_NAME_KEY = "first_name"
		private const val LAST_NAME_KEY = "last_name"
		private const val SALUTATION_KEY = "salutation"
		/**
		 * The JSON key is spelled specialty while the property is specialityName.
		 */
		private const val SPECIALTY_NAME_KEY = "specialty_name"


		override fun fromJson(rawData: JSONObject): Participant =
				with(rawData) {
					Participant(
							firstName = optString(FIRST_NAME_KEY),
							lastName = optString(LAST_NAME_KEY),
							salutation = optString(SALUTATION_KEY),
							specialityName = optString(SPECIALTY_NAME_KEY)
					)
				}

	}
}
