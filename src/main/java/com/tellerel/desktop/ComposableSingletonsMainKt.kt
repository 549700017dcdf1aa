/*
 * Keeps Compose UI pieces as lambdas in one object, so each label and the window content comes
 * from a single shared value rather than a new lambda at each use. The label lambdas only draw
 * fixed text. appWindow holds the connection form state and opens the main window at 1200 by 800
 * dp.
 */
package com.tellerel.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import com.tellerel.desktop.manager.ANPManager
import com.tellerel.desktop.network.TellerelHumanClient

internal object ComposableSingletonsMainKt {

/**
 * Uses 20 sp bold, one step larger than the 18 sp section heading, so the app name stands above
 * it.
 */
internal val appTitle: @Composable () -> Unit = {
    Text(
        "Tellerel ANP Desktop",
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )

}
        

internal val connectionSettingsTitle: @Composable () -> Unit = {
    Text(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        text = "Connection Settings"
    )

}
        

internal val serverIpLabel: @Composable () -> Unit = {
    Text("Server IP")

}
        

internal val sshTunnelPortLabel: @Composable () -> Unit = {
    Text("SSH Tunnel Port")

}
        

internal val serverPortLabel: @Composable () -> Unit = {
    Text("Server Port")

}
        

/**
 * Takes a RowScope receiver, so it fits a slot that lays its content out in a row, such as a
 * button body.
 */
internal val connectButtonContent: @Composable RowScope.() -> Unit = {
    Text("Connect", fontSize = 14.sp)

}
        

/**
 * Each remember keeps its value across recompositions. manager starts null, so closing the window
 * calls stopMonitoring only when a manager has been set, and the application always exits
 * afterward.
 */
internal val appWindow: @Composable ApplicationScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    val host = remember { mutableStateOf("203.0.113.10") }
    val port = remember { mutableStateOf("4002") }
    val agentDID = remember { mutableStateOf("") }
    val authToken = remember { mutableStateOf("") }
    val useSSH = remember { mutableStateOf(false) }
    val sshLocalPort = remember { mutableStateOf("4002") }
    val connectionMode = remember { mutableStateOf("remote") }
    val manager = remember { mutableStateOf<ANPManager?>(null) }
    val humanClient = remember { mutableStateOf<TellerelHumanClient?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    Window(
        onCloseRequest = {
            manager.value?.stopMonitoring()
            exitApplication()
        },
        state = rememberWindowState(
            size = DpSize(1200.dp, 800.dp)
        ),
        title = "Tellerel"
    ) {
    }

}
        
}
