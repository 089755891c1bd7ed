/*
 * Jobs 7 to 12 through MainActivity's EnrollScreen against the device and portal stand-ins, the
 * test playing the mDNS network through Robolectric's ShadowNsdManager.
 */
package io.obvelia.installer

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import io.obvelia.installer.flow.EnrollmentViewModel
import io.obvelia.installer.flow.Phase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class EnrollTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var portal: Portal
    /**
     * Nullable because some tests start their device late or not at all; stop() stops it only when
     * set.
     */
    private var device: Device? = null
    private lateinit var vm: AppViewModel

    /**
     * Every test starts signed in, on Home, with the profile list loaded.
     */
    @Before fun start() {
        portal = Portal()
        signIn()
        vm = launch()
        rule.awaitText("Acme MDM")
    }

    @After fun stop() {
        device?.stop()
        portal.stop()
    }

    /**
     * Each attempt's EnrollmentViewModel sits in the activity's ViewModelStore under a key holding
     * the attempt number, so this getter reads the current attempt's flow; it throws a
     * ClassCastException while vm.screen isn't Enroll.
     */
    private val flow get() = activity.viewModelStore["enroll-${(vm.screen as Screen.Enroll).attempt}"] as EnrollmentViewModel

    private fun type(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    /**
     * Unlike the helpers in AppShellTest, this needs a clickable node and a scroll that succeeds.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun enroll(d: Device? = null) {
        // Stored before the click, so stop() still ends the device process if the wait below
        // fails.
        device = d
        click("Acme MDM")
        rule.awaitText("[Pair]")
    }

    private fun pairTyped(d: Device) {
        type("IP address", "127.0.0.1")
        type("Port", d.pairPort)
        type("Pairing code", d.code)
        click("Pair")
        rule.awaitText("Paired with 127.0.0.1")
    }

    /** Lets the connect lookup find nothing, then connects to the typed port. */
    private fun connectTyped(d: Device) {
        // This prompt appears once the connect lookup has found nothing, so typing the port before
        // it appears could race the lookup.
        rule.awaitText("Select the device or type")
        type("Port", d.connectPort)
        click("Connect")
    }

    @Test fun pairWithCodeFindsConnectPortEnrollsAndEnrollsAnother() {
        val d = Device().also { enroll(it) }
        click("Scan")
        // Plays the pairing service being found at the device's pair port; the list then shows the
        // service name, two spaces and host:port.
        rule.announce("_adb-tls-pairing._tcp", "adb-TEST", d.pairPort)
        rule.awaitText("adb-TEST  127.0.0.1:${d.pairPort}")
        click("adb-TEST  127.0.0.1:${d.pairPort}")
        // Waits for the scan to end before typing the code.
        rule.await("scan end") { !flow.busy }
        type("Pairing code", d.code)
        click("Pair")
        // The connect service is announced only after pairing, when the flow looks for it.
        rule.announce("_adb-tls-connect._tcp", "adb-TEST", d.connectPort)
        rule.awaitText("Disconnect and enroll another")
        assertTrue(rule.has("Android SDK 30") && rule.has("No accounts") && rule.has("Battery at 85%"))
        assertTrue(d.saw("installed com.acme.mdm") && d.saw("device-owner com.acme.mdm/com.acme.mdm.AdminReceiver"))
        assertTrue(d.saw("installed com.acme.browser") && d.saw("setting global stay_on_while_plugged_in 3"))
        assertTrue(portal.saw("reserve ") && portal.line("outcome")!!.contains("status=succeeded"))
        click("Disconnect and enroll another")
        rule.await("attempt 2") { (vm.screen as? Screen.Enroll)?.attempt == 2 && flow.phase == Phase.PAIR }
    }

    @Test fun pairWithQrCode() {
        enroll()
        click("QR code")
        rule.onNodeWithContentDescription("Pairing QR code").assertExists()
        click("Pair with a code instead")
        rule.awaitText("Pairing code")
        click("QR code")
        // The QR text carries a service name and a password; the Device is started with that
        // password as its code and announced under that name, so pairing completes without typing.
        val (name, password) = Regex("WIFI:T:ADB;S:(.+);P:(.+);;").find(flow.qrText!!)!!.destructured
        val d = Device(code = password).also { device = it }
        rule.announce("_adb-tls-pairing._tcp", name, d.pairPort)
        rule.awaitText("Paired with 127.0.0.1")
        assertTrue(d.saw("paired"))
    }

    @Test fun failingCheckStopsTheFlow() {
        val d = Device(accounts = """[{"name": "a@b.c", "type": "com.google"}]""").also { enroll(it) }
        type("IP address", "127.0.0.1")
        type("Port", d.pairPort)
        // A wrong code: the device's code plus one, wrapped at 1,000,000 and padded to six digits,
        // so "000041" becomes "000042" and "999999" becomes "000000".
        type("Pairing code", "%06d".format((d.code.toInt() + 1) % 1_000_000))
        click("Pair")
        rule.awaitText("was refused")
        pairTyped(d)
        connectTyped(d)
        // The single account fails a check, so the flow stops in CHECK without reserving a credit.
        rule.awaitText("1 account(s): remove them")
        rule.await("flow stopped") { !flow.busy }
        assertEquals(Phase.CHECK, flow.phase)
        assertTrue(portal.lines.none { it.startsWith("reserve") })
    }

    @Test fun stopWhileEnrollingReportsTheCancellation() {
        val d = Device().also { enroll(it) }
        pairTyped(d)
        connectTyped(d)
        rule.await("enrolling") { flow.phase == Phase.ENROLL && flow.busy }
        rule.onNodeWithContentDescription("Cancel").performClick()
        // Cancel asks for confirmation; Stop confirms it, and the outcome goes out as cancelled.
        rule.onNodeWithText("Stop").performClick()
        rule.awaitText("Stopped by the user")
        assertTrue(portal.line("outcome")!!.contains("status=cancelled"))
    }

    @Test fun failingStepAbortsAndReportsTheFailure() {
        portal.stop()
        val data = File("target/enroll-test-data.json")
        // Restarts the portal on a copy of its data in which one post-install command is replaced
        // by an unknown one.
        data.writeText(File("stubs/portal/data.json").readText().replace("settings put global stay_on_while_plugged_in 3", "frobnicate"))
        portal = Portal(data.path)
        signIn()
        // The refresh must load the changed profile before enrolling, or the old commands would
        // run.
        vm.refresh()
        rule.await("the changed profile") { vm.profiles.firstOrNull()?.postInstallCommands == listOf("frobnicate") }
        val d = Device().also { enroll(it) }
        pairTyped(d)
        connectTyped(d)
        rule.awaitText("frobnicate: inaccessible or not found")
        // The failing command is reported in the outcome with status failed and step command0.
        assertTrue(portal.line("outcome")!!.contains("status=failed step=\"command0\""))
    }

    @Test fun enrollAnotherDecidesAfterTheRefresh() {
        val profile = vm.profiles.first { it.ready }
        // One reservation leaves one credit, so enrollAnother opens a new attempt; after a second
        // reservation none is left and it returns to Home.
        runBlocking { vm.api.reserve(profile.id) }
        vm.enrollAnother(profile)
        rule.await("a new attempt") { vm.screen is Screen.Enroll }
        runBlocking { vm.api.reserve(profile.id) }
        vm.enrollAnother(profile)
        rule.await("home") { vm.screen == Screen.Home }
    }
}
