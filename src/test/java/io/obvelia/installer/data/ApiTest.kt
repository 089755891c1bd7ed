/*
 * The portal client's rules (jobs 1, 2, 11, 13, 14) against the portal stand-in: an expiring token
 * is renewed before a call, portal and network failures reach the caller as ApiException, and an
 * undelivered outcome waits in the outbox until a flush delivers it.
 */
package io.obvelia.installer.data

import io.obvelia.installer.Portal
import io.obvelia.installer.app
import io.obvelia.installer.signIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Started when each test's instance is built; a var because one test swaps in a new process.
     */
    private var portal = Portal()
    private val store get() = SessionStore(app)

    @After fun stopPortal() = portal.stop()

    /**
     * Keeps the access token, optionally swaps the refresh token, and moves expiry 60 s ahead,
     * inside the expiring window, so the next call renews first.
     */
    private fun expireSoon(refresh: String? = null): Tokens = store.getTokens()!!.let {
        Tokens(it.accessToken, refresh ?: it.refreshToken, System.currentTimeMillis() / 1000 + 60)
    }.also { store.setTokens(it) }

    /**
     * Runs the suspend block to completion and returns the ApiException it throws; the test fails
     * if nothing is thrown or another type is.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test fun expiringTokenIsRenewedBeforeTheCall() {
        val api = signIn()
        val old = expireSoon()
        assertEquals("admin@acme.test", runBlocking { api.me() }.user.email)
        assertTrue(portal.saw("refresh admin@acme.test"))
        // The renewal replaced the stored access token.
        assertNotEquals(old.accessToken, store.getTokens()!!.accessToken)
    }

    @Test fun refusedRenewalIsAnAuthFailure() {
        val api = signIn()
        expireSoon(refresh = "spent")
        assertTrue(failure { api.me() }.isAuthFailure)
    }

    @Test fun portalErrorsReachTheCallerWithStatusAndCode() {
        val api = signIn()
        // Two reservations use up the credits, so the third gets a 402 with code no_credits.
        runBlocking { repeat(2) { api.reserve("p1") } }
        assertEquals(402 to "no_credits", failure { api.reserve("p1") }.run { status to code })
        assertEquals(401 to "invalid_credentials",
            failure { Api(store).login("ACME", "admin@acme.test", "wrong") }.run { status to code })
    }

    @Test fun networkFailureIsApiExceptionNetwork() {
        val api = signIn()
        portal.stop()
        // With no reply at all the status is 0 and the code is network.
        assertEquals(0 to "network", failure { api.me() }.run { status to code })
    }

    @Test fun undeliveredOutcomeWaitsAndIsDeliveredByTheNextFlush() {
        val id = runBlocking { signIn().reserve("p1") }
        portal.stop()
        // Reporting to a stopped portal doesn't throw; the outcome goes to the outbox.
        runBlocking { Api(store).report(id, "failed", "install", "boom") }
        assertEquals(listOf(SessionStore.PendingOutcome(id, "failed", "install", "boom")), store.pendingOutcomes())
        val prov = JSONObject().put("org", "ACME").put("profileId", "p1").put("user", "admin@acme.test").put("status", "reserved")
        val data = File("target/api-test-data.json")
        // The restarted portal is given the provision reserved before the stop, so it accepts the
        // outcome for that id.
        data.writeText(JSONObject(File("stubs/portal/data.json").readText()).put("provisions", JSONObject().put(id, prov)).toString())
        portal = Portal(data.path)
        runBlocking { signIn().flushPending() }
        assertTrue(portal.saw("outcome $id status=failed step=\"install\" reason=\"boom\""))
        // A delivered outcome leaves the outbox empty.
        assertTrue(store.pendingOutcomes().isEmpty())
    }
}
