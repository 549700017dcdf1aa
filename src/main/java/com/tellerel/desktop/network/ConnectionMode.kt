/*
 * Two-valued connection mode: LOCAL or REMOTE, with no attached data.
 */
package com.tellerel.desktop.network

enum class ConnectionMode {
    LOCAL,
    REMOTE
}
