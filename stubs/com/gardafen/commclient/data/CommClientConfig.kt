// Replacement for the maker's commclient module (com.gardafen.commclient): the two handshake endpoints.
package com.gardafen.commclient.data

data class CommClientConfig(
    val waitingHandshakeUrl: String,
    val heartbeatHandshakeUrl: String,
)
