/*
 * Holds one group's record, decoded from or encoded to snake_case JSON keys through
 * kotlinx.serialization.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only group_id is required when decoding; any other missing key falls back to its default, so
 * settings becomes null.
 */
@Serializable
data class GroupInfo(
    @SerialName("group_id") val groupId: String,
    val name: String = "",
    @SerialName("creator_did") val creatorDid: String = "",
    @SerialName("member_dids") val memberDids: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
    val settings: GroupSettings? = null,
)
