/*
 * Wraps a wireless ADB connection manager in suspend functions that run its blocking calls on the
 * IO dispatcher. Pairing happens once; connect then targets the debugging port. After that, shell
 * and installApk each open one stream per call and read it until the device ends it. Connection
 * checks and disconnect swallow errors.
 */
package io.obvelia.installer.adb

import io.github.muntashirakon.adb.AbsAdbConnectionManager

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Operations run over a wireless ADB connection. */
class AdbOps(private val manager: AbsAdbConnectionManager) {

    /**
     * Any error while querying the manager is reported as not connected, so callers can poll this
     * without guarding it.
     */
    val isConnected: Boolean get() = try { manager.isConnected } catch (_: Throwable) { false }

    /** Pair once with the code shown in Wireless debugging → "Pair with code". */
    suspend fun pair(host: String, port: Int, code: String): Boolean =
        withContext(Dispatchers.IO) { manager.pair(host, port, code) }

    /** Connect to the port shown on the device's Wireless-debugging main screen. */
    suspend fun connect(host: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        manager.setHostAddress(host)
        manager.connect(host, port)
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        try { manager.disconnect() } catch (_: Throwable) {}
    }

    /** Runs [command] in a shell stream and returns its whole output. */
    suspend fun shell(command: String): String = withContext(Dispatchers.IO) {
        // Each call opens its own stream and closes it when done.
        manager.openStream("shell:$command").use { stream ->
            val out = ByteArrayOutputStream()
            stream.openInputStream().use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val read = input.read(buf)
                    // A negative count marks end of stream, so this returns only after the remote
                    // command's output ends.
                    if (read < 0) break
                    out.write(buf, 0, read)
                }
            }
            out.toString(Charsets.UTF_8.name())
        }
    }

    /**
     * Streams the APK [bytes] into `cmd package install` and returns
     * whether the output reports success, together with the trimmed output.
     */
    suspend fun installApk(bytes: ByteArray): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // The byte count after -S tells the installer how many bytes to read from the stream.
        manager.openStream("exec:cmd package install -r -t -S ${bytes.size}").use { stream ->
            stream.openOutputStream().use { output ->
                var offset = 0
                while (offset < bytes.size) {
                    // Writes in pieces of at most 64 KiB; for 150000 bytes that is 65536, 65536
                    // and 18928.
                    val chunk = minOf(65536, bytes.size - offset)
                    output.write(bytes, offset, chunk)
                    offset += chunk
                }
                output.flush()
                val out = ByteArrayOutputStream()
                stream.openInputStream().use { input ->
                    val buf = ByteArray(4096)
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                    }
                }
                val text = out.toString(Charsets.UTF_8.name()).trim()
                // Any case-insensitive occurrence of Success counts as success, and the trimmed
                // text is returned either way.
                text.contains("Success", ignoreCase = true) to text
            }
        }
    }
}
