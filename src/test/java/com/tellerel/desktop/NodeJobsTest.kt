package com.tellerel.desktop

import com.tellerel.desktop.manager.ANPManager
import com.tellerel.desktop.network.AgentConnectionConfig
import com.tellerel.desktop.network.TellerelHumanClient
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NodeStandIn

/**
 * Groups, monitoring, reconnecting the chat and the check program, through ANPManager against the node stand-in.
 */
class NodeJobsTest {
    private fun manager() = ANPManager("http://127.0.0.1:${NodeStandIn(0).start()}")

    @Test
    fun groupsCreateOpenSendLeaveAndJoinAgain() = runBlocking {
        val anp = manager()
        val id = anp.createGroup("测试群")!!.groupId
        assertEquals(listOf(id), anp.groups.value.map { it.groupId })
        anp.selectGroup(id)
        assertEquals("测试群", anp.selectedGroup.value?.name)
        assertEquals("sent", anp.sendGroupMessage("你好")?.status)
        anp.leaveGroup(id)
        assertTrue(anp.groups.value.isEmpty())
        assertEquals("joined", anp.joinGroup(id)?.status)
        assertEquals(listOf(id), anp.groups.value.map { it.groupId })
        assertTrue(anp.joinGroup("unknown")?.status.isNullOrEmpty())
        anp.stopMonitoring()
    }

    @Test
    fun monitoringFillsNodeStatus() = runBlocking {
        val anp = manager()
        anp.startMonitoring()
        assertEquals("live", withTimeout(10_000) { anp.nodeStatus.filterNotNull().first() }.status)
        assertEquals(true, anp.healthStatus.value?.ok)
        anp.stopMonitoring()
    }

    @Test
    fun monitoringReadsPeerCountFromHealthStatusText() = runBlocking {
        // The stand-in knows no peers, so a node whose health status text carries a count.
        val node = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing { get("/api/v1/health") { call.respondText("""{"ok":true,"status":"peers=3"}""") } }
        }.start()
        val anp = ANPManager("http://127.0.0.1:${node.engine.resolvedConnectors().first().port}")
        anp.startMonitoring()
        assertEquals(3, withTimeout(10_000) { anp.peerCount.first { it > 0 } })
        anp.stopMonitoring()
        node.stop()
    }

    @Test
    fun chatClientConnectsAgainAfterDisconnect() = runBlocking {
        val node = NodeStandIn(0)
        val client = TellerelHumanClient(AgentConnectionConfig(port = node.start(), agentDID = node.did))
        client.connect(this)
        withTimeout(10_000) { client.isConnected.first { it } }
        client.disconnect()
        client.connect(this)
        withTimeout(10_000) { client.isConnected.first { it } }
        client.disconnect()
    }

    @Test
    fun checkProgramPassesAllSteps() {
        NodeStandIn(4002).start()
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            // Verify.kt's suspend main, through its JVM entry point (Main.kt has a main too).
            Class.forName("com.tellerel.desktop.VerifyKt")
                .getMethod("main", Array<String>::class.java).invoke(null, emptyArray<String>())
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("7 passed, 0 failed"))
    }
}
