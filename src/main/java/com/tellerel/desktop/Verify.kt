package com.tellerel.desktop

import com.tellerel.desktop.manager.ANPManager
import com.tellerel.desktop.models.NodeStatus

/**
 * CLI 验证功能 - 不用 Compose，纯 Kotlin 逻辑测试
 */
suspend fun main() {
    println("🔬 Tellerel Desktop - Headless Verification")
    println("─────────────────────────────────────────────────────")
    
    // Mutated only by pass and fail below; read once for the summary line.
    var passed = 0
    var failed = 0
    
    fun pass(name: String) {
        println("✅ $name")
        passed++
    }
    
    fun fail(name: String, err: String) {
        println("❌ $name: $err")
        failed++
    }
    
    // Every step reuses this single instance, and stopMonitoring at the end is called on it.
    val anp = ANPManager("http://127.0.0.1:4002")
    
    // 1. Health check
    println("\n1️⃣ Health Check")
    try {
        val health = anp.getHealth()
        if (health.ok) pass("Health check") else fail("Health check", "ok=false")
    } catch (e: Exception) {
        fail("Health check", e.message ?: "unknown error")
    }
    
    // 2. Node status
    println("\n2️⃣ Node Status")
    try {
        val status = anp.getNodeStatus()
        // A null from getNodeStatus, caused by either a fetch or a decode failure, fails this step
        // the same way as any status other than "live".
        if (status?.status == "live") pass("Node status") else fail("Node status", "status not live")
    } catch (e: Exception) {
        fail("Node status", e.message ?: "unknown error")
    }
    
    // 3. Identity
    println("\n3️⃣ Identity Fetch")
    try {
        val id = anp.getIdentity()
        if (id != null && id.did.startsWith("did:key:")) {
            pass("Identity fetch")
            println("   DID: ${id.did}")
            println("   PeerID: ${id.peerId}")
        } else {
            fail("Identity fetch", "invalid identity")
        }
    } catch (e: Exception) {
        fail("Identity fetch", e.message ?: "unknown error")
    }
    
    // 4. Peers
    println("\n4️⃣ Peer List")
    try {
        val peers = anp.getPeers()
        // The peer response is checked as plain text: empty text, or text containing "error"
        // anywhere, counts as a failure.
        if (peers.isNotEmpty() && !peers.contains("error")) {
            pass("Peer list fetch")
            println("   Peers: fetched")
        } else {
            fail("Peer list fetch", "empty peer list")
        }
    } catch (e: Exception) {
        fail("Peer list fetch", e.message ?: "unknown error")
    }
    
    // 5. Send message
    println("\n5️⃣ P2P Message Send")
    try {
        // Identity is fetched again instead of reusing step 3, so this step also works when step 3
        // failed. The message goes to the node's own peer ID.
        val id = anp.getIdentity()
        if (id == null) {
            fail("P2P message send", "no identity")
        } else {
            // The millisecond timestamp makes each run's message text distinct.
            val result = anp.sendMessage(id.peerId, "Verify test ${System.currentTimeMillis()}")
            if (result?.status == "sent") {
                pass("P2P message send")
                println("   MessageID: ${result.messageId}")
            } else {
                fail("P2P message send", result?.status ?: "null")
            }
        }
    } catch (e: Exception) {
        fail("P2P message send", e.message ?: "unknown error")
    }
    
    // 6. A2A task
    println("\n6️⃣ A2A Task Send")
    try {
        val task = anp.sendA2ATask(
            receiverDid = "did:key:zQeborUUpqmccmQX2C9iy6csM4rdjrD7bNHTjVaNcbX3AZAaz",
            text = "Verify A2A test ${System.currentTimeMillis()}",
            role = "user"
        )
        if (task?.taskId.isNullOrEmpty().not()) {
            pass("A2A task send")
            println("   TaskID: ${task.taskId}")
        } else {
            fail("A2A task send", "no task_id")
        }
    } catch (e: Exception) {
        fail("A2A task send", e.message ?: "unknown error")
    }
    
    // 7. Mailbox pull
    println("\n7️⃣ Mailbox Pull")
    try {
        val mail = anp.pullMail()
        // When the text contains "error", the whole mailbox response is printed as the failure
        // reason.
        if (!mail.contains("error")) pass("Mailbox pull") else fail("Mailbox pull", mail)
    } catch (e: Exception) {
        fail("Mailbox pull", e.message ?: "unknown error")
    }
    
    println("\n─────────────────────────────────────────────────────")
    println("📊 Verification Complete: $passed passed, $failed failed")
    println("─────────────────────────────────────────────────────")
    
    // Reached whatever the results are, because each step catches its own exceptions.
    anp.stopMonitoring()
}

/**
 * Decodes the raw status JSON into NodeStatus, ignoring fields the model lacks. Any exception from
 * the fetch or the decode yields null instead of propagating.
 */
suspend fun ANPManager.getNodeStatus(): NodeStatus? {
    return try {
        val json = getStatus()
        kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
            .decodeFromString<NodeStatus>(json)
    } catch (e: Exception) {
        null
    }
}
