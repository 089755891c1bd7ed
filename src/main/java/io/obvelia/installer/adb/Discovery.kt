/*
 * Finds ADB services on the local network through Android's DNS-SD service. browse starts
 * discovery for the pairing or connect service type, and the listener pushes each found service
 * onto a queue. The calling coroutine drains that queue, resolving services one at a time into
 * endpoints until a deadline. Discovery and the multicast lock are released in finally.
 * waitForPairing repeats short browse rounds until a named service appears or its own time runs
 * out.
 */
package io.obvelia.installer.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * mDNS browse/resolve for ADB pairing and connect services.
 */
class Discovery(context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    // Used to hold a MulticastLock while browsing so mDNS traffic is received.
    private val wifi = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Discover services for up to [seconds].
     * Calls [onUpdate] with the running list whenever a service is resolved.
     */
    suspend fun browse(
        pairing: Boolean,
        seconds: Long = 8,
        onUpdate: (List<Endpoint>) -> Unit = {},
    ): List<Endpoint> {
        val type = if (pairing) "_adb-tls-pairing._tcp" else "_adb-tls-connect._tcp"
        // Keyed by service name and host, so devices advertising the same service name
        // stay separate. LinkedHashMap keeps insertion order: a service keeps its slot
        // when updated, and new ones append.
        val found = LinkedHashMap<String, Endpoint>()
        // Services reported by the listener are resolved one at a time from this queue.
        val queue = ConcurrentLinkedQueue<NsdServiceInfo>()
        val lock = wifi.createMulticastLock("byom-discovery").apply {
            // With reference counting off, the single release in finally undoes this acquire.
            setReferenceCounted(false)
            acquire()
        }
        // Only onServiceFound acts, so a lost service stays in the results. Callbacks can arrive
        // off the coroutine's thread, which is why the queue is concurrent.
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                queue.add(info)
            }
        }
        try {
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
            // With the default 8 seconds, the loop runs until 8000 ms after start. A resolve begun
            // just before the deadline can extend that by up to 4 seconds.
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < deadline) {
                val info = queue.poll()
                if (info == null) {
                    delay(250)
                    continue
                }
                resolve(info)?.let { r ->
                    val host = r.host?.hostAddress ?: return@let
                    found["${r.serviceName}|$host"] = Endpoint(r.serviceName, host, r.port)
                    // onUpdate gets a copy of the list and runs on the browsing coroutine, so a
                    // slow callback delays resolving.
                    onUpdate(found.values.toList())
                }
            }
        } finally {
            // Each step is wrapped separately, so a failure stopping discovery still lets the lock
            // be released.
            runCatching { nsd.stopServiceDiscovery(listener) }
            runCatching { lock.release() }
        }
        return found.values.toList()
    }

    /** Watch pairing discovery for a specific QR service name. */
    suspend fun waitForPairing(serviceName: String, seconds: Long = 180): Endpoint? {
        // Each round restarts discovery for 6 seconds, so the default 180 seconds allows about 30
        // rounds. The name match ignores case.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            val match = browse(pairing = true, seconds = 6)
                .firstOrNull { it.name.equals(serviceName, ignoreCase = true) }
            if (match != null) return match
        }
        return null
    }

    /**
     * Turns the resolve callback into a suspend call. It returns null on failure or after 4
     * seconds.
     */
    private suspend fun resolve(info: NsdServiceInfo): NsdServiceInfo? {
        val deferred = CompletableDeferred<NsdServiceInfo?>()
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                deferred.complete(null)
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                deferred.complete(serviceInfo)
            }
        })
        return withTimeoutOrNull(4_000) { deferred.await() }
    }

    companion object {
        /**
         * Do two mDNS host strings refer to the same machine? Both are trimmed and
         * lowercased, an `::ffff:` prefix and a `%zone` suffix (`fe80::1%eth0`) are
         * dropped, and both must be non-blank and equal.
         */
        fun hostsMatch(a: String, b: String): Boolean {
            fun norm(s: String) = s.trim().lowercase()
                .removePrefix("::ffff:")
                .substringBefore('%')
            return a.isNotBlank() && b.isNotBlank() && norm(a) == norm(b)
        }
    }
}
