/*
 * Drives one enrollment attempt of one profile through the phases Pair, Connect, Check, Enroll and
 * Done. Each phase shows its work as FlowSteps; a failing step throws StepFailure, which stops the
 * flow on that step. Pairing takes a typed or discovered endpoint and a 6-digit code, or a QR code
 * that the device scans. After pairing the connect port is looked up on the paired host; then the
 * profile's preflight checks run over the shell and, when all pass, the enrollment is reserved with
 * the portal, the APK installed, the device owner set, the extras installed and the outcome
 * reported. Every command and its result goes to the log.
 */
package io.obvelia.installer.flow

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.obvelia.installer.adb.AdbOps
import io.obvelia.installer.adb.ByomAdbManager
import io.obvelia.installer.adb.Discovery
import io.obvelia.installer.adb.Endpoint
import io.obvelia.installer.data.Api
import io.obvelia.installer.data.ApiException
import io.obvelia.installer.data.MdmProfile
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnrollmentViewModel(
    app: Application,
    private val api: Api,
    private val profile: MdmProfile,
) : AndroidViewModel(app) {
    val adb = AdbOps(ByomAdbManager.get(app))
    private val discovery = Discovery(app)

    var phase by mutableStateOf(Phase.PAIR); private set
    var busy by mutableStateOf(false); private set
    var steps: List<FlowStep> by mutableStateOf(emptyList()); private set
    var logText: CharSequence by mutableStateOf(""); private set
    var pairingEndpoints: List<Endpoint> by mutableStateOf(emptyList()); private set
    var connectEndpoints: List<Endpoint> by mutableStateOf(emptyList()); private set

    /** The QR text `WIFI:T:ADB;S:<name>;P:<password>;;` while QR pairing runs. */
    var qrText: String? by mutableStateOf(null); private set

    /** The typed or selected endpoint: the pairing one in Pair, the connect one in Connect. */
    var host by mutableStateOf("")
    var port by mutableStateOf("")
    var code by mutableStateOf("")

    private var current = ""
    private var provisionId: String? = null
    private var qrJob: Job? = null
    private var enrollJob: Job? = null

    private fun log(line: String) {
        logText = "$logText$line\n"
    }

    /** Adds the step [id] or replaces it in place, and makes it the current one. */
    private fun step(id: String, title: String, status: StepStatus, detail: String = "", progress: Float? = null) {
        current = id
        val s = FlowStep(id, title, detail, status, progress)
        val i = steps.indexOfFirst { it.id == id }
        steps = if (i < 0) steps + s else steps.toMutableList().also { it[i] = s }
        if (status == StepStatus.FAILED || status == StepStatus.PASSED) log("[$title] ${status.name}: $detail")
    }

    private fun fail(reason: String) {
        val s = steps.lastOrNull { it.id == current }
        step(current, s?.title ?: current, StepStatus.FAILED, reason)
    }

    private suspend fun sh(command: String): String {
        log("$ $command")
        return adb.shell(command).also { log(it.trim()) }
    }

    // ---- Pair ----------------------------------------------------------------------------------

    fun scanForPairing() {
        if (busy) return
        viewModelScope.launch {
            busy = true
            step("scan", "Find pairing services", StepStatus.RUNNING, "Scanning the network…")
            pairingEndpoints = discovery.browse(pairing = true) { pairingEndpoints = it }
            step("scan", "Find pairing services", StepStatus.PASSED, "${pairingEndpoints.size} found")
            busy = false
        }
    }

    /** Takes a found endpoint into the fields: to pair with a code, or to connect at once. */
    fun select(endpoint: Endpoint, pairing: Boolean) {
        host = endpoint.host
        port = endpoint.port.toString()
        if (!pairing) viewModelScope.launch(block = ConnectNowAction(this))
    }

    fun pairWithCode() {
        val p = port.toIntOrNull()
        if (host.isBlank() || p == null || !code.matches(Regex("\\d{6}"))) {
            step("pair", "Pair", StepStatus.FAILED, "Enter the IP address, the port and the 6-digit code.")
            return
        }
        viewModelScope.launch { pair(host, p, code) }
    }

    private suspend fun pair(h: String, p: Int, secret: String) {
        busy = true
        step("pair", "Pair", StepStatus.RUNNING, "$h:$p")
        log("pair $h:$p")
        val ok = try { adb.pair(h, p, secret) } catch (e: Exception) { log(e.toString()); false }
        busy = false
        if (ok) {
            step("pair", "Pair", StepStatus.PASSED, "Paired with $h")
            viewModelScope.launch(block = DidPairAction(this))
        } else {
            fail("Pairing with $h:$p was refused. Check the code and that the pairing screen is open.")
        }
    }

    fun startQrPairing() {
        val rnd = SecureRandom()
        val name = "byom-" + (1..8).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
        val password = (1..10).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
        qrText = "WIFI:T:ADB;S:$name;P:$password;;"
        qrJob = viewModelScope.launch {
            step("qr", "Scan the QR code", StepStatus.RUNNING, "Waiting for the device to scan the code…")
            val found = discovery.waitForPairing(name)
            qrText = null
            if (found == null) {
                fail("The device did not appear. Try again or pair with a code.")
                return@launch
            }
            step("qr", "Scan the QR code", StepStatus.PASSED, "Found ${found.label}")
            host = found.host
            pair(found.host, found.port, password)
        }
    }

    fun cancelQrPairing() {
        qrJob?.cancel()
        qrText = null
        steps = steps.filter { it.id != "qr" }
    }

    // ---- Connect -------------------------------------------------------------------------------

    /**
     * Browses connect services; after a pairing ([afterPair]) it connects to the one on the paired
     * host, otherwise it only lists what it finds.
     */
    internal suspend fun lookupConnectPort(afterPair: Boolean) {
        phase = Phase.CONNECT
        busy = true
        port = ""
        step("find", "Find the device", StepStatus.RUNNING, "Looking for the connect port…")
        connectEndpoints = discovery.browse(pairing = false) { connectEndpoints = it }
        busy = false
        val match = connectEndpoints.firstOrNull { Discovery.hostsMatch(it.host, host) }
        if (afterPair && match != null) {
            step("find", "Find the device", StepStatus.PASSED, "Found ${match.label}")
            port = match.port.toString()
            connect()
        } else {
            step("find", "Find the device", StepStatus.WARNING, "Select the device or type its IP address and port.")
        }
    }

    fun rescanConnect() {
        if (!busy) viewModelScope.launch { lookupConnectPort(false) }
    }

    fun connectTyped() {
        if (!busy) viewModelScope.launch(block = ConnectNowAction(this))
    }

    internal suspend fun connect() {
        val p = port.toIntOrNull()
        if (host.isBlank() || p == null) {
            step("connect", "Connect", StepStatus.FAILED, "Enter the IP address and port.")
            return
        }
        busy = true
        step("connect", "Connect", StepStatus.RUNNING, "$host:$p")
        log("connect $host:$p")
        val ok = try { adb.connect(host, p) } catch (e: Exception) { log(e.toString()); false }
        busy = false
        if (!ok) {
            fail("Could not connect to $host:$p. Pair again, or check the port.")
            return
        }
        step("connect", "Connect", StepStatus.PASSED, "Connected to $host:$p")
        check()
    }

    // ---- Check ---------------------------------------------------------------------------------

    private suspend fun check() {
        phase = Phase.CHECK
        busy = true
        try {
            profile.preflightChecks.forEach { runCheck(it) }
        } catch (f: StepFailure) {
            fail(f.reason)
            busy = false
            return
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
            busy = false
            return
        }
        enrollJob = viewModelScope.launch { enroll() }
    }

    /** Runs one preflight check; a failed requirement throws StepFailure with its evidence. */
    private suspend fun runCheck(name: String) {
        fun num(out: String, key: String) = Regex("$key:\\s*(\\d+)").find(out)?.groupValues?.get(1)?.toInt()
        val title = when (name) {
            "android_version" -> "Android 11 or newer"
            "no_accounts" -> "No accounts on the device"
            "battery" -> "Battery above 30%"
            "no_device_owner" -> "No device owner yet"
            else -> return step(name, name, StepStatus.SKIPPED, "Not a check this app knows")
        }
        step(name, title, StepStatus.RUNNING)
        val (ok, evidence) = when (name) {
            "android_version" -> sh("getprop ro.build.version.sdk").trim().toIntOrNull()
                .let { ((it ?: 0) >= 30) to "Android SDK ${it ?: "unknown"}" }
            "no_accounts" -> num(sh("dumpsys account"), "Accounts")
                .let { (it == 0) to if (it == 0) "No accounts" else "$it account(s): remove them in Settings → Accounts" }
            "battery" -> num(sh("dumpsys battery"), "level")
                .let { ((it ?: 0) > 30) to "Battery at ${it ?: "?"}%" }
            else -> sh("dpm list-owners").trim()
                .let { !it.contains("DeviceOwner") to it.lineSequence().first() }
        }
        if (!ok) throw StepFailure(name, evidence)
        step(name, title, StepStatus.PASSED, evidence)
    }

    // ---- Enroll --------------------------------------------------------------------------------

    internal suspend fun enroll() {
        phase = Phase.ENROLL
        busy = true
        try {
            step("reserve", "Reserve the enrollment", StepStatus.RUNNING)
            val id = try { api.reserve(profile.id) } catch (e: ApiException) { throw StepFailure("reserve", e.message ?: e.code) }
            provisionId = id
            step("reserve", "Reserve the enrollment", StepStatus.PASSED, "Provision $id")
            install("install", profile.name, profile.apk.url)
            step("owner", "Make it the device owner", StepStatus.RUNNING, profile.apk.adminComponent)
            val out = sh("dpm set-device-owner ${profile.apk.adminComponent}").trim()
            if (!out.startsWith("Success")) throw StepFailure("owner", out.lineSequence().first())
            step("owner", "Make it the device owner", StepStatus.PASSED, profile.apk.adminComponent)
            profile.extraApps.forEachIndexed { i, app -> install("extra$i", app.displayName, app.url) }
            for ((i, command) in profile.postInstallCommands.withIndex()) {
                step("command$i", command, StepStatus.RUNNING)
                val result = sh(command).trim()
                if (result.contains("not found") || result.contains("Exception") || result.startsWith("Error")) {
                    throw StepFailure("command$i", result.lineSequence().first())
                }
                step("command$i", command, StepStatus.PASSED, result.ifEmpty { "Done" })
            }
            report(id, "succeeded", null, null)
            phase = Phase.DONE
        } catch (f: StepFailure) {
            abort(f.step, f.reason, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            abort(current, e.message ?: e.toString(), false)
        } finally {
            busy = false
        }
    }

    /** Downloads the APK at [url] with progress on step [id] and installs it. */
    private suspend fun install(id: String, name: String, url: String) {
        val title = "Install $name"
        step(id, title, StepStatus.RUNNING, "Downloading…", 0f)
        log("download $url")
        val bytes = try {
            withContext(Dispatchers.IO, DownloadAction(url, this) { step(id, title, StepStatus.RUNNING, "Downloading…", it) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw StepFailure(id, e.message ?: e.toString())
        }
        step(id, title, StepStatus.RUNNING, "Installing ${bytes.size} bytes…")
        log("$ cmd package install -r -t -S ${bytes.size}")
        val (ok, out) = adb.installApk(bytes)
        log(out)
        if (!ok) throw StepFailure(id, out.lineSequence().first())
        step(id, title, StepStatus.PASSED, out)
    }

    private suspend fun report(id: String, status: String, step: String?, reason: String?) {
        log("report $status")
        try { api.report(id, status, step, reason) } catch (e: ApiException) { log("report: ${e.message}") }
    }

    /** Fails [step] with [reason] and reports the outcome of a reserved enrollment. */
    internal suspend fun abort(step: String, reason: String, cancelled: Boolean) {
        current = step
        fail(reason)
        provisionId?.let { report(it, if (cancelled) "cancelled" else "failed", step, reason) }
        busy = false
    }

    /** Stops a running enrollment (after the user confirmed) and reports the cancellation. */
    fun cancelEnrollment() {
        val job = enrollJob?.takeIf { it.isActive } ?: return
        viewModelScope.launch {
            job.cancelAndJoin()
            abort(current, "Stopped by the user", true)
        }
    }

    /** Stops all work of this attempt and drops the connection. */
    fun dismiss() {
        viewModelScope.coroutineContext.cancelChildren()
        disconnect()
    }

    fun disconnect() {
        viewModelScope.launch(block = DisconnectAction(this))
    }
}
