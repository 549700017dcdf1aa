/*
 * Keeps a client-side view of a local node. Once a minute a background loop polls the node's
 * health and status, and the results, a peer count and the group state are published through
 * read-only StateFlows. The class owns one ANPClient and one coroutine scope: startMonitoring
 * launches the poll loop, and stopMonitoring cancels the scope and closes the client, after which
 * nothing more launched on the scope runs. The group methods call the client and refresh the list
 * after a success, and sendGroupMessage needs selectGroup to have run first.
 */
package com.tellerel.desktop.manager

import com.tellerel.desktop.models.A2ATask
import com.tellerel.desktop.models.GroupCreateResult
import com.tellerel.desktop.models.GroupInfo
import com.tellerel.desktop.models.GroupJoinResult
import com.tellerel.desktop.models.GroupListItem
import com.tellerel.desktop.models.GroupSendResult
import com.tellerel.desktop.models.HealthStatus
import com.tellerel.desktop.models.Identity
import com.tellerel.desktop.models.MessageResult
import com.tellerel.desktop.models.NodeStatus
import com.tellerel.desktop.network.ANPClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * ANP 管理器 - 状态管理中心
 * 管理 ANP 节点状态监控、群组管理
 */
class ANPManager(
    private val baseUrl: String = "http://127.0.0.1:4002",
    private val token: String? = null
) {
    private val client = ANPClient(baseUrl, token)
    /**
     * ignoreUnknownKeys lets the status JSON carry fields that NodeStatus does not declare without
     * decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The Job lets stopMonitoring cancel the poll loop and any pending deselectGroup emission in
     * one call.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val _nodeStatus = MutableStateFlow<NodeStatus?>(null)
    val nodeStatus: StateFlow<NodeStatus?> = _nodeStatus.asStateFlow()

    private val _healthStatus = MutableStateFlow<HealthStatus?>(null)
    val healthStatus: StateFlow<HealthStatus?> = _healthStatus.asStateFlow()

    private val _peerCount = MutableStateFlow(0)
    val peerCount: StateFlow<Int> = _peerCount.asStateFlow()

    private val _messages = MutableStateFlow<List<MessageResult>>(emptyList())
    val messages: StateFlow<List<MessageResult>> = _messages.asStateFlow()

    // 群组状态
    private val _groups = MutableStateFlow<List<GroupListItem>>(emptyList())
    val groups: StateFlow<List<GroupListItem>> = _groups.asStateFlow()

    private val _selectedGroup = MutableStateFlow<GroupInfo?>(null)
    val selectedGroup: StateFlow<GroupInfo?> = _selectedGroup.asStateFlow()

    /**
     * Stops a second startMonitoring call from launching a second loop; the loop re-checks it
     * before each round.
     */
    private var isMonitoring = false

    /**
     * 开始监控节点状态
     */
    fun startMonitoring() {
        if (isMonitoring) return
        isMonitoring = true

        scope.launch {
            while (isMonitoring) {
                try {
                    val health = client.getHealth()
                    _healthStatus.emit(health)

                    // 解析 peer 数量
                    val peerMatch = Regex("peers=(\\d+)").find(health.toString())
                    if (peerMatch != null) {
                        val count = peerMatch.groupValues[1].toIntOrNull() ?: 0
                        _peerCount.emit(count)
                    }

                    // Status is fetched only after health succeeds, because a failure anywhere in
                    // the try skips the rest of that round.
                    val statusJson = client.getStatus()
                    val status = json.decodeFromString<NodeStatus>(statusJson)
                    _nodeStatus.emit(status)
                } catch (e: Exception) {
                    // 忽略监控错误
                }
                // The first round runs at once, with 60 seconds between rounds; errors leave the
                // flows holding their last values.
                delay(60_000)
            }
        }
    }

    /**
     * 停止监控
     */
    fun stopMonitoring() {
        isMonitoring = false
        // Cancelling before closing stops the loop from using the client after it is closed.
        scope.cancel()
        client.close()
    }

    // ===============================
    // 群组管理方法
    // ===============================

    /**
     * 刷新群组列表
     */
    suspend fun refreshGroups() {
        // Exceptions from the client reach the caller here, unlike the catching wrappers further
        // down.
        val groupList = client.listGroups()
        _groups.emit(groupList)
    }

    /**
     * 选择群组并获取详情
     */
    suspend fun selectGroup(groupId: String) {
        val info = client.getGroupInfo(groupId)
        _selectedGroup.emit(info)
    }

    /**
     * 创建群组
     */
    suspend fun createGroup(name: String): GroupCreateResult? {
        val result = client.createGroup(name)
        // The list is refreshed only when the client returns a result, so a null leaves groups
        // unchanged.
        if (result != null) {
            refreshGroups()
        }
        return result
    }

    /**
     * 加入群组
     */
    suspend fun joinGroup(groupId: String): GroupJoinResult? {
        val result = client.joinGroup(groupId)
        if (result != null) {
            refreshGroups()
        }
        return result
    }

    /**
     * 退出群组
     */
    suspend fun leaveGroup(groupId: String): GroupJoinResult? {
        val result = client.leaveGroup(groupId)
        if (result != null) {
            refreshGroups()
        }
        return result
    }

    /**
     * 发送群组消息
     */
    suspend fun sendGroupMessage(text: String): GroupSendResult? {
        // Returns null without any network call while no group is selected.
        val group = _selectedGroup.value ?: return null
        return client.sendGroupMessage(group.groupId, text)
    }

    /**
     * 取消选择群组
     */
    fun deselectGroup() {
        // The method is not suspend, so the clearing emission is launched and happens later, and
        // not at all once the scope is cancelled.
        scope.launch {
            _selectedGroup.emit(null)
        }
    }

    /**
     * 获取身份信息
     */
    suspend fun getIdentity(): Identity? {
        // Fetch or parse failures both become null.
        return try {
            val jsonStr = client.getIdentity()
            Identity.fromJson(jsonStr)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 获取健康状态
     */
    suspend fun getHealth(): HealthStatus {
        // No catch here, so network errors propagate to the caller.
        return client.getHealth()
    }

    /**
     * 获取节点状态
     */
    suspend fun getStatus(): String {
        return client.getStatus()
    }

    /**
     * 发送消息
     */
    suspend fun sendMessage(peerId: String, text: String): MessageResult? {
        return try {
            client.sendMessage(peerId, text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 发送 A2A 任务
     */
    suspend fun sendA2ATask(receiverDid: String, text: String, role: String = "user"): A2ATask? {
        return try {
            client.sendA2ATask(receiverDid, text, role)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 拉取邮件
     */
    suspend fun pullMail(): String {
        // On failure this returns a JSON object whose error field holds the exception message,
        // instead of throwing.
        return try {
            client.pullMail()
        } catch (e: Exception) {
            "{\"error\": \"${e.message}\"}"
        }
    }

    /**
     * 获取 Peers
     */
    suspend fun getPeers(): String {
        // Same error shape as pullMail, so callers get a string either way.
        return try {
            client.getPeers()
        } catch (e: Exception) {
            "{\"error\": \"${e.message}\"}"
        }
    }
}
