/*
 * Serializable group-creation result: group_id fills groupId, and every field defaults to empty
 * when its key is absent.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupCreateResult(
    @SerialName("group_id") val groupId: String = "",
    val name: String = "",
    val status: String = "",
)
