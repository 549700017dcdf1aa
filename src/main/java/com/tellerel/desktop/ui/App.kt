package com.tellerel.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellerel.desktop.manager.ANPManager
import com.tellerel.desktop.models.GroupInfo
import com.tellerel.desktop.network.TellerelHumanClient
import kotlinx.coroutines.launch

/**
 * 主界面 — 节点状态行，以及「对话」和「群组」两个标签页。
 */
@Composable
fun App(manager: ANPManager, humanClient: TellerelHumanClient?) {
    val nodeStatus by manager.nodeStatus.collectAsState()
    val health by manager.healthStatus.collectAsState()
    val wsConnected = humanClient?.isConnected?.collectAsState()?.value ?: false
    var tab by remember { mutableStateOf(0) }
    // 对话记录放在这里，切换标签页时不会丢失：(说话人, 文本)
    val chat = remember(humanClient) { mutableStateListOf<Pair<String, String>>() }

    LaunchedEffect(humanClient) {
        humanClient?.incomingMessages?.collect { chat.add("Agent" to it.text) }
    }

    Column(Modifier.fillMaxSize()) {
        val status = nodeStatus
        Text(
            (if (status == null) "节点: 未知" else
                "节点: ${status.status} · 运行 ${status.uptimeSecs}s · Peers ${status.peerCount}") +
                " · 健康: ${health?.let { if (it.ok) "正常" else "异常" } ?: "未知"}" +
                " · 对话: ${if (wsConnected) "已连接" else "未连接"}",
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.caption
        )
        TabRow(selectedTabIndex = tab) {
            listOf("对话", "群组").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            if (tab == 0) ChatTab(humanClient, chat) else GroupsTab(manager)
        }
    }
}

/**
 * 与 Agent 的对话：收到的消息与自己发出的消息按先后排列。
 */
@Composable
private fun ColumnScope.ChatTab(humanClient: TellerelHumanClient?, chat: MutableList<Pair<String, String>>) {
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        items(chat) { (who, text) -> Text("$who: $text", Modifier.padding(vertical = 4.dp)) }
    }
    ErrorText(error)
    LabeledAction(input, "消息", "发送") { text ->
        error = null
        scope.launch {
            try {
                (humanClient ?: throw IllegalStateException("Not connected")).sendMessage(text)
                chat.add("我" to text)
                input.value = ""
            } catch (e: Exception) {
                error = "发送失败: ${e.message}"
            }
        }
    }
}

/**
 * 群组：未打开群组时显示列表、创建和加入；打开后显示详情与消息。
 */
@Composable
private fun ColumnScope.GroupsTab(manager: ANPManager) {
    val scope = rememberCoroutineScope()
    val selected by manager.selectedGroup.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }

    /** 运行一次群组操作：成功时清空输入框，失败时显示错误。 */
    fun run(failure: String, field: MutableState<String>?, action: suspend () -> Boolean) {
        error = null
        scope.launch { if (action()) field?.value = "" else error = failure }
    }

    ErrorText(error)
    val group = selected
    if (group != null) {
        GroupDetail(manager, group, ::run)
        return
    }

    val groups by manager.groups.collectAsState()
    val name = remember { mutableStateOf("") }
    val joinId = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { manager.refreshGroups() }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("我的群组 (${groups.size})", Modifier.weight(1f), style = MaterialTheme.typography.h6)
        OutlinedButton(onClick = { scope.launch { manager.refreshGroups() } }) { Text("刷新") }
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        items(groups) { item ->
            Text(
                "${item.name} (${item.members} 人)",
                Modifier.fillMaxWidth().clickable {
                    run("打开群组失败", null) {
                        manager.selectGroup(item.groupId)
                        manager.selectedGroup.value != null
                    }
                }.padding(vertical = 8.dp)
            )
            Divider()
        }
    }
    LabeledAction(name, "群组名称", "创建") {
        run("创建群组失败", name) { !manager.createGroup(it)?.groupId.isNullOrEmpty() }
    }
    LabeledAction(joinId, "群组 ID", "加入") {
        run("加入群组失败", joinId) { !manager.joinGroup(it.trim())?.status.isNullOrEmpty() }
    }
}

/**
 * 已打开群组的详情、发送框和本次发送的消息。
 */
@Composable
private fun ColumnScope.GroupDetail(
    manager: ANPManager,
    group: GroupInfo,
    run: (String, MutableState<String>?, suspend () -> Boolean) -> Unit,
) {
    val input = remember { mutableStateOf("") }
    // 本次发出的消息及其返回状态
    val sent = remember(group.groupId) { mutableStateListOf<String>() }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { manager.deselectGroup() }) { Text("返回") }
        OutlinedButton(onClick = {
            run("退出群组失败", null) {
                val ok = !manager.leaveGroup(group.groupId)?.status.isNullOrEmpty()
                if (ok) manager.deselectGroup()
                ok
            }
        }) { Text("退出群组") }
    }
    Text(group.name, style = MaterialTheme.typography.h6)
    Text("ID: ${group.groupId}", style = MaterialTheme.typography.caption)
    Text("创建者: ${group.creatorDid}", style = MaterialTheme.typography.caption)
    Text("成员 (${group.memberDids.size}): ${group.memberDids.joinToString()}", style = MaterialTheme.typography.caption)
    group.settings?.let {
        Text(
            "设置: 最多 ${it.maxMembers} 人 · 历史${if (it.historyVisible) "可见" else "不可见"}",
            style = MaterialTheme.typography.caption
        )
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        items(sent) { Text(it, Modifier.padding(vertical = 4.dp)) }
    }
    LabeledAction(input, "消息", "发送") { text ->
        run("发送群组消息失败", input) {
            val status = manager.sendGroupMessage(text)?.status
            if (!status.isNullOrEmpty()) sent.add("$text ($status)")
            !status.isNullOrEmpty()
        }
    }
}

@Composable
private fun ErrorText(error: String?) {
    error?.let { Text(it, color = MaterialTheme.colors.error, style = MaterialTheme.typography.body2) }
}

/**
 * 输入框与操作按钮；输入为空白时按钮不可用。
 */
@Composable
private fun LabeledAction(
    input: MutableState<String>,
    label: String,
    action: String,
    onClick: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            singleLine = true
        )
        Button(
            onClick = { onClick(input.value) },
            modifier = Modifier.padding(start = 8.dp),
            enabled = input.value.isNotBlank()
        ) { Text(action) }
    }
}
