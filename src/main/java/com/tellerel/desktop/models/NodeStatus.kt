/*
 * Decodes a JSON object with a required status string, plus uptime_secs and peer_count, which
 * default to zero when missing.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NodeStatus(
    val status: String,
    @SerialName("uptime_secs") val uptimeSecs: Long = 0,
    @SerialName("peer_count") val peerCount: Int = 0
)
