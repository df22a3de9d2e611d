/*
 * Lists root view containers with their string keys through StringRepresentable and gives them an
 * EnumFactory companion; being private, the enum is usable only within this file.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

private enum class RootViewContainers(override val string: String): StringRepresentable {
  CONTAINER_ROOT_VIEW("container"),
  FOOTER_ROOT_VIEW("footer"),
  PROGRESS_BAR_ROOT_VIEW("progressBar"),
  SCREEN_CONTAINER_ROOT_VIEW("screenContainer"),
  UNKNOWN("");

  companion object Factory: EnumFactory<RootViewContainers>(RootViewContainers::class)
}
