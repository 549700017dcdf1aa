/*
 * Decodes a JSON object with message_id, peer_id and status strings into camelCase fields; all
 * three keys are required.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageResult(
    @SerialName("message_id") val messageId: String,
    @SerialName("peer_id") val peerId: String,
    val status: String
)
