package com.tellerel.desktop.network

import kotlinx.serialization.Serializable

@Serializable
data class AgentConnectionConfig(
    val mode: String = "local",
    val host: String = "127.0.0.1",
    val port: Int = 4002,
    val agentDID: String = "",
    val authToken: String? = null,
    val useSSH: Boolean = false,
    val sshLocalPort: Int = 4002,
) {
    /**
     * Only the exact string "remote" selects REMOTE; anything else, including "Remote", falls back
     * to LOCAL.
     */
    fun connectionMode(): ConnectionMode =
        if (mode == "remote") ConnectionMode.REMOTE else ConnectionMode.LOCAL

    /**
     * A remote host reached without the SSH tunnel gets TLS (wss/https), so the token and messages
     * are not sent in clear; the tunnel end and this machine's own address stay plain.
     */
    private fun useTls(): Boolean =
        connectionMode() == ConnectionMode.REMOTE && !useSSH && host !in listOf("127.0.0.1", "localhost")

    fun wsUrl(): String {
        // With SSH, connect to the local tunnel end; host and port are ignored.
        val actualHost = if (useSSH) "127.0.0.1" else host
        val actualPort = if (useSSH) sshLocalPort else port
        return "${if (useTls()) "wss" else "ws"}://$actualHost:$actualPort/ws/human/$agentDID"
    }

    fun apiBaseUrl(): String {
        val actualHost = if (useSSH) "127.0.0.1" else host
        val actualPort = if (useSSH) sshLocalPort else port
        return "${if (useTls()) "https" else "http"}://$actualHost:$actualPort"
    }
}
