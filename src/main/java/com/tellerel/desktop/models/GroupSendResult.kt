/*
 * Serializable result of a group send; every field defaults to an empty string, so absent JSON
 * keys still decode.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupSendResult(
    @SerialName("group_id") val groupId: String = "",
    @SerialName("message_id") val messageId: String = "",
    val status: String = "",
)
