package com.tellerel.desktop

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import stubs.NodeStandIn

/**
 * The connect wizard and the main screen, through TellerelApp against the node stand-in.
 */
class WizardTest {
    @get:Rule
    val rule = createComposeRule()

    private fun ComposeContentTestRule.fill(port: String, did: String, token: String = "") {
        onNodeWithText("主机地址 (如: 192.168.1.100)").performTextReplacement("127.0.0.1")
        onNodeWithText("端口").performTextReplacement(port)
        onNodeWithText("认证 Token (可选)").performTextReplacement(token)
        onNodeWithText("Agent DID (必填)").performTextReplacement(did)
    }

    /** Clicks 连接 and waits for a node whose text contains [text]. */
    private fun ComposeContentTestRule.connectAndSee(text: String) {
        onNodeWithText("连接").performClick()
        waitUntil(15_000) { onAllNodesWithTextCount(text) > 0 }
    }

    private fun ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun connectOpensMainScreen() {
        val node = NodeStandIn(0)
        val port = node.start()
        rule.setContent { TellerelApp() }
        rule.onNodeWithText("连接").assertIsNotEnabled()
        rule.fill(port.toString(), node.did)
        rule.connectAndSee("节点: live")
        rule.onNodeWithText("群组").assertExists()
    }

    @Test
    fun localModeIgnoresHiddenSshAndTokenFields() {
        val node = NodeStandIn(0)
        val port = node.start()
        rule.setContent { TellerelApp() }
        rule.fill(port.toString(), node.did, token = "unused")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("本地转发端口").performTextReplacement(ServerSocket(0).use { it.localPort }.toString())
        rule.onAllNodes(isSelectable())[0].performClick()
        rule.connectAndSee("节点: live")
    }

    @Test
    fun failedConnectShowsErrorAndKeepsWizard() {
        val node = NodeStandIn(0, token = "secret")
        val port = node.start()
        val closedPort = ServerSocket(0).use { it.localPort }
        rule.setContent { TellerelApp() }
        rule.fill("abc", node.did)
        rule.connectAndSee("端口必须是数字")
        rule.fill(closedPort.toString(), node.did)
        rule.connectAndSee("无法连接节点")
        rule.fill(port.toString(), node.did, token = "wrong")
        rule.connectAndSee("请检查 Token")
        rule.onNodeWithText("连接").assertExists()
    }

    @Test
    fun chatShowsAgentAnswer() {
        val node = NodeStandIn(0, token = "secret")
        val port = node.start()
        rule.setContent { TellerelApp() }
        rule.fill(port.toString(), node.did, token = "secret")
        rule.connectAndSee("对话: 已连接")
        rule.onNodeWithText("消息").performTextReplacement("你好")
        rule.onNodeWithText("发送").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTextCount("Agent: 已收到: 你好") > 0 }
        rule.onNodeWithText("我: 你好").assertExists()
    }
}
