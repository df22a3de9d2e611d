package com.gardafen.members.sdk.utils.extensions

import android.util.Pair

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

import org.json.JSONArray

fun Field.validateRegex(value: String?): Pair<Boolean, String?> {
	// An empty or null value always fails, before any regex is checked.
	if (value.isNullOrEmpty()) {
		return Pair(false, null)
	}
	val validations: Any? = Misc.fieldDataObject(this, "regex_validation")
	// A missing or non-array regex_validation passes any non-empty value.
	if (validations !is JSONArray) {
		// no regex validations found
		return Pair(true, null)
	}
	// The first failing rule returns its error at once; later rules are not checked.
	JSONUtils.asJsonObjectList(validations).map { obj ->
		val pattern = obj.optString("pattern").ifEmpty { return@map }
		val regexPattern = try {
			Pattern.compile(pattern)
		} catch (e: PatternSyntaxException) {
			// invalid regex pattern defined by backend, skip
			return@map
		}

		// A type that is missing or unknown fails with that entry's error text.
		when (obj.optString("type")) {
			"find" -> {
				// regex must be able to find matches, or it is invalid
				if (!regexPattern.matcher(value).find()) {
					return Pair(false, obj.optString("error"))
				}
			}
			"inverse_find" -> {
				// regex must not be able to find any match, or it is invalid
				if (regexPattern.matcher(value).find()) {
					return Pair(false, obj.optString("error"))
				}
			}
			else -> {
				// unknown validation type, treated as invalid
				return Pair(false, obj.optString("error"))
			}
		}
	}

	return Pair(true, null)
}
