/*
 * Names the two relative days a slot can fall on, each paired with its display string.
 */
package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class Day(override val string: String) : StringRepresentable {
  TODAY("Today"),
  TOMORROW("Tomorrow");

  companion object Factory : EnumFactory<Day>(Day::class)
}
