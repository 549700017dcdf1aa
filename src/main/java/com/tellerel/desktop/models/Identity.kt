/*
 * Holds a peer's identity, serializable with kotlinx, and a lenient manual parser for it.
 */
package com.tellerel.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class Identity(
    val did: String,
    @SerialName("peer_id") val peerId: String,
    val name: String,
    val capabilities: List<String> = emptyList(),
) {
    companion object {
        fun fromJson(json: String): Identity {
            // Input that is not a JSON object throws here.
            val jsonElem = Json.parseToJsonElement(json).jsonObject
            // A missing capabilities key gives an empty list, but a non-array value throws.
            val caps = jsonElem["capabilities"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            // peer_id wins over peerId if both appear, and absent string fields become empty
            // instead of failing.
            return Identity(
                did = jsonElem["did"]?.jsonPrimitive?.content ?: "",
                peerId = jsonElem["peer_id"]?.jsonPrimitive?.content
                    ?: jsonElem["peerId"]?.jsonPrimitive?.content ?: "",
                name = jsonElem["name"]?.jsonPrimitive?.content ?: "",
                capabilities = caps,
            )
        }
    }
}
