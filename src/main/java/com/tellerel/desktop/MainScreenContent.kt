/*
 * Builds the desktop entry screen. TellerelApp creates and remembers every piece of wizard state
 * and passes the MutableState holders themselves, not their values, down to MainScreenContent.
 * MainScreenContent shows a connection form while the manager holder is null, and App once it
 * holds a manager. The connect button clears the error and launches connectAction on the
 * remembered scope with those same holders, so anything written into them recomposes this screen.
 */
package com.tellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellerel.desktop.manager.ANPManager
import com.tellerel.desktop.network.TellerelHumanClient
import com.tellerel.desktop.ui.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 应用根组件 — 持有连接向导的状态，在 Theme 的颜色下显示 MainScreenContent。
 */
@Composable
fun TellerelApp() {
    // Coroutines started from the connect button run in this composition-bound scope, so they are
    // cancelled if TellerelApp leaves the composition.
    val scope = rememberCoroutineScope()
    val host = remember { mutableStateOf("203.0.113.10") }
    // The port is kept as raw text; nothing here parses or checks it, so a field like "abc" still
    // reaches connectAction unchanged.
    val port = remember { mutableStateOf("4002") }
    val agentDID = remember { mutableStateOf("") }
    val authToken = remember { mutableStateOf("") }
    val useSSH = remember { mutableStateOf(false) }
    val sshLocalPort = remember { mutableStateOf("4002") }
    // Mode is a plain string matched against "local" and "remote"; any other value would select
    // neither radio button and hide the remote-only fields.
    val connectionMode = remember { mutableStateOf("remote") }
    // A null manager selects the wizard, and a non-null one selects the main App screen; these
    // holders outlive recompositions because of remember.
    val manager = remember { mutableStateOf<ANPManager?>(null) }
    val humanClient = remember { mutableStateOf<TellerelHumanClient?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Every screen below takes its colours from Theme.colors through MaterialTheme.
    MaterialTheme(colors = Theme.colors) {
        MainScreenContent(
            manager, scope, connectionMode, host, port, useSSH,
            sshLocalPort, authToken, agentDID, error, humanClient
        )
    }
}

/**
 * 主屏幕内容 — 连接向导 / 主界面
 */
@Composable
private fun MainScreenContent(
    managerState: MutableState<ANPManager?>,
    scope: CoroutineScope,
    connectionModeState: MutableState<String>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    useSshState: MutableState<Boolean>,
    sshLocalPortState: MutableState<String>,
    authTokenState: MutableState<String>,
    agentDidState: MutableState<String>,
    errorState: MutableState<String?>,
    humanClientState: MutableState<TellerelHumanClient?>,
) {
    // Read once per recomposition, so a write to managerState elsewhere swaps the whole screen on
    // the next frame.
    val mgr = managerState.value

    if (mgr == null) {
        // ── 连接向导 ──
        Column(
            // Scrolls, so that the connect button stays reachable in the fixed 420×680 window when a
            // long DID wraps or the SSH field shows.
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("Tellerel", style = MaterialTheme.typography.h3)
            Spacer(Modifier.height(8.dp))
            Text("连接 Agent 节点以接入 ANP 网络", style = MaterialTheme.typography.body1)
            Spacer(Modifier.height(32.dp))

            // Clicking a radio button only rewrites connectionModeState; the remote-only fields
            // below then appear or vanish on recomposition.
            Row {
                RadioButton(
                    selected = connectionModeState.value == "local",
                    onClick = { connectionModeState.value = "local" }
                )
                Text("本地", modifier = Modifier.padding(start = 4.dp))
                Spacer(Modifier.width(16.dp))
                RadioButton(
                    selected = connectionModeState.value == "remote",
                    onClick = { connectionModeState.value = "remote" }
                )
                Text("远程", modifier = Modifier.padding(start = 4.dp))
            }
            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = hostState.value,
                onValueChange = { hostState.value = it },
                modifier = Modifier.fillMaxWidth(0.6f),
                label = { Text("主机地址 (如: 192.168.1.100)") }
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = portState.value,
                onValueChange = { portState.value = it },
                modifier = Modifier.fillMaxWidth(0.6f),
                label = { Text("端口") }
            )

            // SSH and token inputs are shown only in remote mode, but switching to local keeps
            // their values in state and they are still handed to connectAction.
            if (connectionModeState.value == "remote") {
                Spacer(Modifier.height(12.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = useSshState.value,
                        onCheckedChange = { useSshState.value = it }
                    )
                    Text("使用 SSH 隧道")
                }
                // The forward-port field appears only while the checkbox is ticked; unticking
                // keeps its last value, e.g. "4002", in sshLocalPortState.
                if (useSshState.value) {
                    OutlinedTextField(
                        value = sshLocalPortState.value,
                        onValueChange = { sshLocalPortState.value = it },
                        modifier = Modifier.fillMaxWidth(0.6f),
                        label = { Text("本地转发端口") }
                    )
                }

                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = authTokenState.value,
                    onValueChange = { authTokenState.value = it },
                    modifier = Modifier.fillMaxWidth(0.6f),
                    label = { Text("认证 Token (可选)") }
                )
            }

            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = agentDidState.value,
                onValueChange = { agentDidState.value = it },
                modifier = Modifier.fillMaxWidth(0.6f),
                label = { Text("Agent DID (必填)") }
            )

            // The error line takes space only when errorState is non-null, so a null error adds no
            // gap above the button.
            errorState.value?.let { err ->
                Spacer(Modifier.height(8.dp))
                Text(err, color = MaterialTheme.colors.error, style = MaterialTheme.typography.body2)
            }

            Spacer(Modifier.height(24.dp))

            // Enabled only for a DID with a non-space character, so "" or "   " disables it. The
            // click clears any old error before launching, so a previous failure message
            // disappears while the new attempt runs.
            Button(
                onClick = {
                    errorState.value = null
                    scope.launch {
                        // Every holder is passed by reference, so connectAction can write the
                        // manager, client and error back into this screen's state.
                        connectAction(
                            scope, hostState, portState, authTokenState,
                            connectionModeState, agentDidState,
                            useSshState, sshLocalPortState,
                            managerState, humanClientState, errorState
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(0.6f).height(48.dp),
                enabled = agentDidState.value.isNotBlank()
            ) {
                Text("连接")
            }

            Spacer(Modifier.height(16.dp))
            // The hint is drawn at half the onSurface alpha, so it reads as secondary text.
            Text(
                "联系人：你的 Agent 管理员获取地址和 Token",
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.caption
            )
        }
    } else {
        // ── 主界面 ──
        App(manager = mgr, humanClient = humanClientState.value)
    }
}
