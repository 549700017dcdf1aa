package com.tellerel.desktop

import com.tellerel.desktop.models.Identity
import com.tellerel.desktop.network.AgentConnectionConfig
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The parsing and URL rules that connecting rests on.
 */
class RulesTest {
    @Test
    fun identityFromJsonPrefersPeerIdThenPeerIdCamelAndDefaultsMissingFields() {
        val both = Identity.fromJson("""{"did":"did:key:z1","peer_id":"p1","peerId":"p2","name":"n","capabilities":["a"]}""")
        assertEquals(Identity("did:key:z1", "p1", "n", listOf("a")), both)
        assertEquals("p2", Identity.fromJson("""{"peerId":"p2"}""").peerId)
        assertEquals(Identity("", "", "", emptyList()), Identity.fromJson("{}"))
    }

    @Test
    fun urlsGoToHostOrToTheSshTunnelEnd() {
        val direct = AgentConnectionConfig(host = "node.example", port = 4100, agentDID = "did:key:z1", sshLocalPort = 4200)
        assertEquals("http://node.example:4100", direct.apiBaseUrl())
        assertEquals("ws://node.example:4100/ws/human/did:key:z1", direct.wsUrl())
        // A remote host without the tunnel is reached over TLS, so the token is not sent in clear.
        val remote = direct.copy(mode = "remote")
        assertEquals("https://node.example:4100", remote.apiBaseUrl())
        assertEquals("wss://node.example:4100/ws/human/did:key:z1", remote.wsUrl())
        val tunnel = remote.copy(useSSH = true)
        assertEquals("http://127.0.0.1:4200", tunnel.apiBaseUrl())
        assertEquals("ws://127.0.0.1:4200/ws/human/did:key:z1", tunnel.wsUrl())
    }
}
