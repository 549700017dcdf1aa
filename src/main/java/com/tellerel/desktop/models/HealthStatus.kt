/*
 * Serializable health result, where missing fields decode as false and empty.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.Serializable

@Serializable
data class HealthStatus(
    val ok: Boolean = false,
    val status: String = ""
)
