/*
 * Wraps a local HTTP API under /api/v1 using one shared Ktor CIO client. Every request goes
 * through doGet or doPost, which add an optional bearer token and return the response body as text
 * whatever the status code. Public methods either hand back that raw text or decode it with the
 * lenient json instance into model types. The group methods catch every failure, log it to stdout
 * and return null or an empty list. close() should be the last call, because it shuts down the
 * shared client.
 */
package com.tellerel.desktop.network

import com.tellerel.desktop.models.A2ATask
import com.tellerel.desktop.models.GroupCreateResult
import com.tellerel.desktop.models.GroupInfo
import com.tellerel.desktop.models.GroupJoinResult
import com.tellerel.desktop.models.GroupListItem
import com.tellerel.desktop.models.GroupSendResult
import com.tellerel.desktop.models.HealthStatus
import com.tellerel.desktop.models.MessageResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * baseUrl defaults to the loopback address on port 4002. When token is null, requests are sent
 * with no Authorization header.
 */
class ANPClient(private val baseUrl: String = "http://127.0.0.1:4002", private val token: String? = null) {
    private val client = HttpClient(CIO) {
        // Non-2xx responses are not thrown, so an error body reaches the decoders. There it either
        // fails decoding or decodes as far as the model allows.
        expectSuccess = false
    }
    /**
     * Extra fields from the server are ignored, but missing required fields still make decoding
     * throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun doGet(path: String): String {
        val response = client.get("$baseUrl$path") {
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        return response.bodyAsText()
    }

    /**
     * body must already be valid JSON text, because it is sent unchanged with an application/json
     * content type.
     */
    private suspend fun doPost(path: String, body: String): String {
        val response = client.post("$baseUrl$path") {
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return response.bodyAsText()
    }

    suspend fun getStatus(): String { return doGet("/api/v1/status") }
    /**
     * Nothing is caught here, so network errors and undecodable bodies propagate to the caller.
     */
    suspend fun getHealth(): HealthStatus { val j = doGet("/api/v1/health"); return json.decodeFromString(j) }
    suspend fun getIdentity(): String { return doGet("/api/v1/identity") }
    suspend fun getPeers(): String { return doGet("/api/v1/peers") }
    suspend fun sendMessage(peerId: String, text: String): MessageResult? {
        // Interpolating a JsonPrimitive string emits it quoted and escaped. For example, the text
        // a"b becomes "a\"b", which keeps the body valid JSON.
        val body = """{"peer_id":${JsonPrimitive(peerId)},"text":${JsonPrimitive(text)}}"""
        val j = doPost("/api/v1/message/send", body)
        // Only decoding is guarded here, so a network failure inside doPost still throws.
        return try { json.decodeFromString(j) } catch (_: Exception) { null }
    }
    suspend fun sendA2ATask(receiverDid: String, text: String, role: String = "user"): A2ATask? {
        val body = """{"receiver_did":${JsonPrimitive(receiverDid)},"text":${JsonPrimitive(text)},"role":${JsonPrimitive(role)}}"""
        val j = doPost("/api/v1/a2a/task/send", body)
        return try { json.decodeFromString(j) } catch (_: Exception) { null }
    }
    suspend fun pullMail(): String { return doGet("/api/v1/mailbox/pull") }

    // ========== 群聊 API ==========
    
    suspend fun listGroups(): List<GroupListItem> {
        // The request and the decoding share one try block. A failed call therefore looks the same
        // to the caller as a server that has no groups.
        return try {
            val j = doGet("/api/v1/group/list")
            json.decodeFromString(ListSerializer(GroupListItem.serializer()), j)
        } catch (e: Exception) {
            println("[ANPClient] listGroups error: ${e.message}")
            emptyList()
        }
    }

    suspend fun getGroupInfo(groupId: String): GroupInfo? {
        return try {
            // The id is URL-encoded for the query string, so "a b" is sent as "a%20b".
            val j = doGet("/api/v1/group/info?group_id=${groupId.encodeURLParameter()}")
            json.decodeFromString<GroupInfo>(j)
        } catch (e: Exception) {
            println("[ANPClient] getGroupInfo error: ${e.message}")
            null
        }
    }

    suspend fun createGroup(name: String): GroupCreateResult? {
        return try {
            val body = """{"name":${JsonPrimitive(name)}}"""
            val j = doPost("/api/v1/group/create", body)
            json.decodeFromString<GroupCreateResult>(j)
        } catch (e: Exception) {
            println("[ANPClient] createGroup error: ${e.message}")
            null
        }
    }

    suspend fun joinGroup(groupId: String): GroupJoinResult? {
        return try {
            val body = """{"group_id":${JsonPrimitive(groupId)}}"""
            val j = doPost("/api/v1/group/join", body)
            json.decodeFromString<GroupJoinResult>(j)
        } catch (e: Exception) {
            println("[ANPClient] joinGroup error: ${e.message}")
            null
        }
    }

    /**
     * Leaving a group is decoded with the same result model that joining uses.
     */
    suspend fun leaveGroup(groupId: String): GroupJoinResult? {
        return try {
            val body = """{"group_id":${JsonPrimitive(groupId)}}"""
            val j = doPost("/api/v1/group/leave", body)
            json.decodeFromString<GroupJoinResult>(j)
        } catch (e: Exception) {
            println("[ANPClient] leaveGroup error: ${e.message}")
            null
        }
    }

    suspend fun sendGroupMessage(groupId: String, text: String): GroupSendResult? {
        return try {
            // toString() gives the quoted, escaped form, the same text that direct interpolation
            // produces.
            val escaped = JsonPrimitive(text).toString()
            val body = """{"group_id":${JsonPrimitive(groupId)},"text":$escaped}"""
            val j = doPost("/api/v1/group/send", body)
            json.decodeFromString<GroupSendResult>(j)
        } catch (e: Exception) {
            println("[ANPClient] sendGroupMessage error: ${e.message}")
            null
        }
    }

    /**
     * After this call the shared client cannot serve further requests from any method.
     */
    fun close() { client.close() }
}
