/*
 * Fetches an APK over HTTPS and returns its bytes, keeping a copy in the app cache named by the
 * URL's SHA-256, so a later call with the same URL reads the file instead of the network. During a
 * download, onProgress gets a fraction from 0 to 1 on the main thread, and the scope is checked
 * for cancellation before each read.
 */
package io.obvelia.installer.flow

import android.app.Application
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class DownloadAction(
    private val url: String,
    private val viewModel: EnrollmentViewModel,
    private val onProgress: (Float) -> Unit
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        // Only HTTPS links are accepted.
        require(url.startsWith("https://", ignoreCase = true)) {
            "The APK link is not a valid https URL. Ask your administrator to check the profile."
        }

        // Cache downloaded APKs under a hash of the URL.
        val dir = File(viewModel.getApplication<Application>().cacheDir, "apk")
        dir.mkdirs()
        // The 32-byte digest becomes 64 hex characters and take(32) keeps the first 32, so the
        // file name carries 128 bits of the hash.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }.take(32)
        val cached = File(dir, "$hash.apk")
        // A zero-length file counts as a miss, so an empty cache file leads to a fresh download.
        if (cached.exists() && cached.length() > 0) {
            onProgress(1f)
            return cached.readBytes()
        }

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 120_000
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Download failed (HTTP $code). Check that the APK link in the profile still works.")
            }
            val total = conn.contentLengthLong
            val out = ByteArrayOutputStream()
            var read = 0L
            conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // Throws CancellationException once the scope is cancelled, stopping the
                    // download between chunks.
                    scope.ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    read += n
                    // Only sent when the server gives a length; without one, contentLengthLong is
                    // -1 and just the final 1f is reported.
                    if (total > 0) withContext(Dispatchers.Main) { onProgress(read.toFloat() / total) }
                }
            }
            val data = out.toByteArray()
            // Written under another name and then renamed, so a write cut short never stands as the cache.
            val part = File(dir, "$hash.part")
            part.writeBytes(data)
            part.renameTo(cached)
            withContext(Dispatchers.Main) { onProgress(1f) }
            return data
        } finally {
            conn.disconnect()
        }
    }
}
