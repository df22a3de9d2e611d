package com.gardafen.members.sdk.utils

/** Used to get a string representation of an enum state */
interface StringRepresentable {
  /**
   * @return string representation of the state
   */
  val string: String
}
