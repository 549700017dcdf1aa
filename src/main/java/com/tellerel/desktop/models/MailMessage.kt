/*
 * Carries one mail message keyed by message_id in JSON; a missing timestamp deserializes as zero.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MailMessage(
    @SerialName("message_id") val messageId: String,
    val from: String,
    val text: String,
    val timestamp: Long = 0,
)
