package com.tellerel.desktop

import androidx.compose.runtime.MutableState
import com.tellerel.desktop.manager.ANPManager
import com.tellerel.desktop.network.AgentConnectionConfig
import com.tellerel.desktop.network.ConnectionMode
import com.tellerel.desktop.network.TellerelHumanClient
import kotlinx.coroutines.CoroutineScope

/**
 * 连接按钮的动作：检查端口、询问节点健康状态，成功后开始监控并连接 Agent 的 WebSocket。
 * 任何失败都只写入 errorState，向导保持打开。
 */
suspend fun connectAction(
    scope: CoroutineScope,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    authTokenState: MutableState<String>,
    connectionModeState: MutableState<String>,
    agentDidState: MutableState<String>,
    useSshState: MutableState<Boolean>,
    sshLocalPortState: MutableState<String>,
    managerState: MutableState<ANPManager?>,
    humanClientState: MutableState<TellerelHumanClient?>,
    errorState: MutableState<String?>,
) {
    val port = portState.value.trim().toIntOrNull()
    if (port == null) {
        errorState.value = "端口必须是数字"
        return
    }
    var config = AgentConnectionConfig(
        mode = connectionModeState.value,
        host = hostState.value.trim(),
        port = port,
        agentDID = agentDidState.value.trim(),
    )
    // 本地模式下向导隐藏了 SSH 和 Token 字段，它们的值不生效
    if (config.connectionMode() == ConnectionMode.REMOTE) {
        val sshLocalPort = sshLocalPortState.value.trim().toIntOrNull()
        if (useSshState.value && sshLocalPort == null) {
            errorState.value = "本地转发端口必须是数字"
            return
        }
        config = config.copy(
            authToken = authTokenState.value.ifBlank { null },
            useSSH = useSshState.value,
            sshLocalPort = sshLocalPort ?: config.sshLocalPort,
        )
    }

    val manager = ANPManager(config.apiBaseUrl(), config.authToken)
    val failure = try {
        val health = manager.getHealth()
        if (health.ok) null else "节点健康检查未通过 (ok=false)，请检查 Token"
    } catch (e: Exception) {
        "无法连接节点: ${e.message ?: e::class.simpleName}"
    }
    if (failure != null) {
        errorState.value = failure
        manager.stopMonitoring()
        return
    }

    manager.startMonitoring()
    val client = TellerelHumanClient(config)
    client.connect(scope)
    humanClientState.value = client
    managerState.value = manager
}
