// Replacement for the maker's commclient module (com.gardafen.commclient): who joins which waiting room,
// and the timeouts (ms) after which onTimeout runs.
package com.gardafen.commclient.data

data class PatientJoinData(
    val conferenceId: String,
    val attendeeId: Long,
    val attendeeToken: String,
    val backgroundTimeout: Long,
    val globalTimeout: Long,
    val onTimeout: () -> Unit,
)
