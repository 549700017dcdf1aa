/*
 * Opens a fixed-size, always-on-top 420×680 dp window hosting TellerelApp, after first
 * initializing Theme with the application scope. Closing the window exits the application.
 */
package com.tellerel.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

fun main() = application {
    Theme.init(this)

    val windowState = rememberWindowState(
        width = 420.dp,
        height = 680.dp,
    )

    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "Tellerel",
        resizable = false,
        alwaysOnTop = true,
    ) {
        TellerelApp()
    }
}
