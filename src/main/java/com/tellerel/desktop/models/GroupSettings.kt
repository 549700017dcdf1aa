/*
 * Group settings record, serialized under snake_case keys.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults shown.
 */
@Serializable
data class GroupSettings(
    @SerialName("max_members") val maxMembers: Int = 500,
    @SerialName("history_visible") val historyVisible: Boolean = true
)
