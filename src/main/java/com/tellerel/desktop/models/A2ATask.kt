/*
 * Serializable task record: JSON key task_id fills taskId, status is required, and absent text or
 * role decode as empty strings.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class A2ATask(
    @SerialName("task_id") val taskId: String,
    val status: String,
    val text: String = "",
    val role: String = "",
)
