/*
 * Wraps getMessagingRefreshUrlParams as a zero-argument function bound to a receiver, so each
 * invoke fetches fresh parameters. The receiver must be a MessageRoomViewController, or invoke
 * throws ClassCastException.
 */
package com.gardafen.members.sdk.controllers

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MessageRoomViewControllerPubNubRefreshParams(receiver : Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        MessageRoomViewController::class.java,
        "getMessagingRefreshUrlParams",
        "getMessagingRefreshUrlParams()Ljava/util/Map;",
        0
    ), Function0<Any?> {
    override fun invoke(): Map<String, Any?> {
        return (this.receiver as MessageRoomViewController).getMessagingRefreshUrlParams()
    }
}
