/*
 * Test helpers: start the portal and device stand-ins (stubs/) as processes and read what they
 * print, sign in through the app's own Api, launch MainActivity, and wait for the UI while moving
 * Robolectric's main looper (and its clock) forward.
 */
package io.obvelia.installer

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.obvelia.installer.data.Api
import io.obvelia.installer.data.SessionStore
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A stand-in process; [lines] collects what it prints. */
open class Stand(vararg command: String) {
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true }.start()
    }

    /** The first printed line that starts with [prefix], waiting up to 10 s for it. */
    fun line(prefix: String): String? {
        repeat(500) {
            synchronized(lines) { lines.firstOrNull { it.startsWith(prefix) } }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    fun saw(prefix: String) = line(prefix) != null

    fun stop() {
        process.destroy()
        process.waitFor()
    }
}

/** The portal stand-in on port 443 of this machine (the hosts file maps the portal's name here). */
class Portal(data: String = "stubs/portal/data.json") :
    Stand("python3", "stubs/portal/portal.py", "--data", data, "--dir", "target/portal") {
    init {
        checkNotNull(line("ready")) { "portal stand-in did not start" }
    }
}

/** The device stand-in with its pairing and connect ports and pairing code. */
class Device(accounts: String = "[]", code: String? = null) : Stand(
    *listOf("python3", "stubs/device/device.py", "--data", deviceData(accounts)).plus(
        if (code == null) emptyList() else listOf("--code", code),
    ).toTypedArray(),
) {
    private val pairing = checkNotNull(line("pairing")) { "device stand-in did not start" }.split(" ", ":")
    val pairPort = pairing[2]
    val code = pairing[4]
    val connectPort = line("connect")!!.substringAfterLast(":")
}

private fun deviceData(accounts: String): String {
    val f = File.createTempFile("device", ".json")
    f.writeText(File("stubs/device/device.json").readText().replace("\"accounts\": []", "\"accounts\": $accounts"))
    return f.path
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Signs in through the app's Api, as the sign-in screen does, so the store holds a session. */
fun signIn(seenGuide: Boolean = true): Api {
    val store = SessionStore(app)
    store.hasSeenGuide = seenGuide
    return Api(store).also { runBlocking { it.login("ACME", "admin@acme.test", "secret") } }
}

lateinit var activity: MainActivity

fun launch(): AppViewModel {
    // The view-model factory keeps the first Application in a static; each test has a new one.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    return ViewModelProvider(activity)[AppViewModel::class.java]
}

/**
 * Runs the main looper in 100 ms steps of its clock until [cond] holds, for up to [seconds] of
 * real time (Discovery times its rounds by the real clock).
 */
fun ComposeTestRule.await(what: String, seconds: Int = 30, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (cond()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitText(text: String) = await(text) { has(text) }

/** Plays the network's part of mDNS: one service of [type] found and resolved to this machine. */
fun ComposeTestRule.announce(type: String, name: String, port: String) {
    val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    await("discovery of $type") { !nsd.getDiscoveryListeners(type).isNullOrEmpty() }
    val info = NsdServiceInfo().apply { serviceName = name; serviceType = type }
    nsd.getDiscoveryListeners(type)!!.first().onServiceFound(info)
    await("resolve of $name") { !nsd.getResolveListeners(info).isNullOrEmpty() }
    info.host = InetAddress.getByName("127.0.0.1")
    info.port = port.toInt()
    nsd.getResolveListeners(info)!!.first().onServiceResolved(info)
}
