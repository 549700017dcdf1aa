/*
 * Carries a group join's id and status from snake_case JSON, and either one decodes as empty when
 * missing.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupJoinResult(
    @SerialName("group_id") val groupId: String = "",
    val status: String = "",
)
