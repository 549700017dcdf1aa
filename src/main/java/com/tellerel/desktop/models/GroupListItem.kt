/*
 * Serializable group entry where group_id is required, while an absent name, members or created_at
 * decodes as empty or zero.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupListItem(
    @SerialName("group_id") val groupId: String,
    val name: String = "",
    val members: Int = 0,
    @SerialName("created_at") val createdAt: Long = 0,
)
