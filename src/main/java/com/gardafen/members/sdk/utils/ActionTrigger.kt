/*
 * Lists action trigger constants, each paired with a fixed camelCase string exposed as key rather
 * than the enum name.
 */
package com.gardafen.members.sdk.utils

enum class ActionTrigger(val key: String) {
   INITIATED("initiated"),   SUCCESS("success"),
   FAILURE("failure"),
   /**
    * The calendar prompt, permission and event outcomes follow the three generic status triggers.
    */
   CALENDAR_INFO_PROMPT_ACCEPTED("calendarInfoPromptAccepted"),
   CALENDAR_INFO_PROMPT_REJECTED("calendarInfoPromptRejected"),
   CALENDAR_PERMISSION_GRANTED("calendarPermissionGranted"),
   CALENDAR_PERMISSION_DENIED("calendarPermissionDenied"),
   CALENDAR_EVENT_ADDED("calendarEventAdded"),
   CALENDAR_EVENT_ALREADY_EXISTS("calendarEventAlreadyExists")
}
