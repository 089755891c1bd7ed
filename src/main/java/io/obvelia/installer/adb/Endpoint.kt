/*
 * Holds one resolved ADB service: its name, host and port.
 */
package io.obvelia.installer.adb

/** A network endpoint for ADB. */
data class Endpoint(val name: String, val host: String, val port: Int) {
    val label: String get() = "$host:$port"
}
