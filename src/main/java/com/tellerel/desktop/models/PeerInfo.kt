/*
 * Serializable record of a peer, where the JSON key peer_id maps to peerId and a missing did or
 * name decodes as empty.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PeerInfo(
    @SerialName("peer_id") val peerId: String,
    val did: String = "",
    val name: String = "",
)
