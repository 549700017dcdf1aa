/*
 * Keeps one WebSocket connection to an agent endpoint for a human user. connect launches a
 * coroutine that opens the socket, sends an auth frame when a token is set, and decodes each text
 * frame into a HumanMessage published on incomingMessages. The private session and isConnected
 * track the live socket, and sendMessage writes through that session. disconnect cancels the job
 * and closes the HTTP client, which the next connect replaces.
 */
package com.tellerel.desktop.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class TellerelHumanClient(
    private val config: AgentConnectionConfig,
) {
    private fun newClient() = HttpClient(CIO) {
        install(WebSockets)
        expectSuccess = false
    }

    private var client = newClient()

    private val json = Json {
        ignoreUnknownKeys = true
    }

    private var session: DefaultWebSocketSession? = null

    /**
     * Late collectors still receive up to the last 50 decoded messages.
     */
    private val _incomingMessages = MutableSharedFlow<HumanMessage>(replay = 50)
    val incomingMessages: SharedFlow<HumanMessage> = _incomingMessages.asSharedFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private var connectionJob: Job? = null

    fun connect(scope: CoroutineScope) {
        // A call while a connection job exists is ignored; the job is cleared by disconnect or by
        // the coroutine's finally block.
        if (connectionJob != null) return
        // disconnect() closes the HTTP client; a later connect needs a new one.
        if (!client.isActive) client = newClient()

        connectionJob = scope.launch {
            val url = config.wsUrl()
            println("[TellerelHumanClient] Connecting to $url (mode=${config.mode})")
            try {
                client.webSocket(urlString = url) {
                    session = this
                    _isConnected.value = true
                    println("[TellerelHumanClient] ✅ Connected")

                    // Send auth if configured
                    if (!config.authToken.isNullOrBlank()) {
                        // JsonPrimitive renders the token as a quoted, escaped JSON string, so
                        // quotes or backslashes in it keep the frame valid JSON.
                        val authMsg = """{"type":"auth","token":${JsonPrimitive(config.authToken)}}"""
                        send(Frame.Text(authMsg))
                    }

                    // Listen for incoming messages
                    for (frame in incoming) {
                        if (frame is Frame.Text) {
                            val text = frame.readText()
                            try {
                                val msg = json.decodeFromString<HumanMessage>(text)
                                _incomingMessages.emit(msg)
                            } catch (e: Exception) {
                                println("[TellerelHumanClient] Non-JSON message: $text")
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                println("[TellerelHumanClient] Connection cancelled")
            } catch (e: Exception) {
                println("[TellerelHumanClient] Connection error: ${e.message}")
            } finally {
                // Clearing the job once the socket ends lets a later connect() start a fresh
                // connection. A job that disconnect() dropped clears nothing: a newer connect()
                // may already own the state.
                if (connectionJob == coroutineContext[Job]) {
                    session = null
                    _isConnected.value = false
                    connectionJob = null
                }
            }
        }
    }

    suspend fun sendMessage(text: String, conversationId: String? = null): String {
        // Milliseconds plus a random number from 0 to 9999 inclusive, so two sends in the same
        // millisecond share an id only when both draw the same number.
        val id = "msg_${System.currentTimeMillis()}_${(0..9999).random()}"
        val msg = HumanMessage(
            type = "human_message",
            text = text,
            conversationId = conversationId,
            messageId = id,
            timestampMs = System.currentTimeMillis(),
        )
        // The session is checked only after the message is built; with no socket this throws
        // IllegalStateException and nothing is sent.
        val currentSession = session ?: throw IllegalStateException("Not connected")
        currentSession.send(Frame.Text(json.encodeToString(HumanMessage.serializer(), msg)))
        println("[TellerelHumanClient] Sent: $text")
        return id
    }

    fun disconnect() {
        // Cancellation finishes asynchronously, and connectionJob is nulled first, so the
        // coroutine's finally block sees a different job and leaves state alone; the state is
        // reset on the next lines instead.
        connectionJob?.cancel("Disconnect requested")
        connectionJob = null
        session = null
        _isConnected.value = false
        // A closed client is no longer active, so the next connect builds a fresh one.
        client.close()
        println("[TellerelHumanClient] Disconnected")
    }
}
