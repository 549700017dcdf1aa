/*
 * One kotlinx-serializable message; only type and text are required, and missing fields take
 * defaults when decoded.
 */
package com.tellerel.desktop.network

import kotlinx.serialization.Serializable

@Serializable
data class HumanMessage(
    val type: String,
    val text: String,
    val conversationId: String? = null,
    val messageId: String = "",
    val replyToMessageId: String? = null,
    val timestampMs: Long = 0L
)
