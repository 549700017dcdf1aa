package com.tellerel.desktop

import androidx.compose.material.Colors
import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.ApplicationScope

/**
 * 应用主题 — TellerelApp 使用的 Material 颜色，在 application 启动时设置一次。
 */
object Theme {
    var colors: Colors = lightColors()
        private set

    fun init(scope: ApplicationScope) {
        colors = lightColors(
            primary = Color(0xFF1565C0),
            primaryVariant = Color(0xFF0D47A1),
            secondary = Color(0xFF00897B),
        )
    }
}
