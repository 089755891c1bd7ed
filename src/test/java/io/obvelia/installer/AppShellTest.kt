/*
 * Jobs 1 to 6 through MainActivity against the portal stand-in: start, sign in, Home, opening a
 * profile through the guide, the guide itself, settings and Welcome.
 */
package io.obvelia.installer

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import io.obvelia.installer.data.SessionStore
import io.obvelia.installer.data.Tokens
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The tall 1400 dp window lays out more of each screen at once, so fewer nodes need scrolling
 * before they can be found.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")

class AppShellTest {
    /**
     * An empty rule, because launch() starts the activity, which lets a test fill the session
     * store before anything reads it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var portal: Portal

    /**
     * Each test gets its own Portal process, started before it and stopped after it.
     */
    @Before fun startPortal() { portal = Portal() }
    @After fun stopPortal() = portal.stop()

    /**
     * A node with the label's text that also accepts text picks out that OutlinedTextField;
     * replacement overwrites the whole value instead of appending.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    /**
     * performScrollTo throws for a node outside a scrollable container, so its failure is ignored
     * and the click still happens.
     */
    private fun click(text: String) = rule.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }
    /**
     * The title and the button both read "Sign in"; hasClickAction picks the button.
     */
    private fun signInButton() = rule.onNode(hasText("Sign in") and hasClickAction()).performScrollTo().performClick()

    @Test fun startWithoutTokensShowsSignIn() {
        launch()
        rule.awaitText("Organisation code")
        // Prints the semantics tree to the test output; nothing checks it.
        println(rule.onRoot().printToString())
        assertTrue(rule.has("Email") && rule.has("Password"))
    }

    @Test fun startWithTokensGoesHomeAndFlushesPending() {
        // The reservation gives the pending outcome an id the portal knows, so the portal prints
        // the outcome when it arrives, which proves start-up flushed the outbox.
        val id = runBlocking { signIn().reserve("p1") }
        SessionStore(app).savePending(listOf(SessionStore.PendingOutcome(id, "failed", "install", "boom")))
        launch()
        rule.awaitText("Hi, Ada Admin")
        assertTrue(portal.saw("outcome $id status=failed"))
        assertTrue(rule.has("Acme MDM"))
    }

    @Test fun startWithRefusedTokensClearsSession() {
        val store = SessionStore(app)
        // Tokens the portal doesn't know, so start-up is refused and the store should end up with
        // no tokens.
        store.setTokens(Tokens("unknown", "unknown", null))
        launch()
        rule.awaitText("Organisation code")
        assertNull(store.getTokens())
    }

    @Test fun startWithUnreachablePortalKeepsSessionAndShowsError() {
        signIn()
        // Tokens exist but every call now fails on the network, which must keep the session and
        // show the error instead of signing out.
        portal.stop()
        launch()
        rule.awaitText("Can't reach the portal")
        assertNotNull(SessionStore(app).getTokens())
    }

    @Test fun signInChecksFieldsShowsRefusalAndRemembersLastUser() {
        launch()
        rule.awaitText("Organisation code")
        signInButton()
        rule.awaitText("Enter your organisation code")
        // The empty check runs before any request, so the portal never printed a login line.
        assertFalse(portal.saw("login"))
        type("Organisation code", "ACME")
        type("Email", "admin@acme.test")
        type("Password", "wrong")
        signInButton()
        rule.awaitText("The organisation code, email or password is wrong")
        type("Password", "secret")
        signInButton()
        rule.awaitText("Hi, Ada Admin")
        val store = SessionStore(app)
        assertEquals("ACME" to "admin@acme.test", store.getLastOrgCode() to store.getLastEmail())
    }

    @Test fun homeShowsSessionAndRefreshes() {
        val api = signIn()
        val vm = launch()
        rule.awaitText("Hi, Ada Admin")
        assertTrue(rule.has("ACME · Admin") && rule.has("devices left") && rule.has("Incomplete"))
        assertTrue(rule.has("+ 1 app(s) · 1 command(s)") && rule.has("BYOM Installer 1.0.1"))
        // Each reservation uses one credit: after the first the card reads "device left", after
        // the second the credits are gone.
        runBlocking { api.reserve("p1") }
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.awaitText("device left")
        runBlocking { api.reserve("p1") }
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.awaitText("No enrollment credits are available")
        // With no credits left, a ready profile can't be opened.
        click("Acme MDM")
        assertEquals(Screen.Home, vm.screen)
    }

    @Test fun profileGoesThroughGuideFirstThenStraightToEnroll() {
        signIn(seenGuide = false)
        val vm = launch()
        rule.awaitText("Acme MDM")
        click("Acme MDM")
        rule.awaitText("Step 1 of 5")
        assertTrue(rule.has("Skip"))
        // Four Next clicks go from step 1 to step 5; Back then returns to step 4.
        repeat(4) { click("Next") }
        click("Back")
        rule.awaitText("Step 4 of 5")
        click("Next")
        click("Start enrolling")
        rule.awaitText("[Pair]")
        assertEquals(1, (vm.screen as Screen.Enroll).attempt)
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.awaitText("Acme MDM")
        // The guide was finished on the first open, so the second open goes straight to enrolling,
        // with the attempt count at 2.
        click("Acme MDM")
        rule.awaitText("[Pair]")
        assertEquals(2, (vm.screen as Screen.Enroll).attempt)
    }

    @Test fun guideFromHomeCardCloses() {
        signIn()
        launch()
        rule.awaitText("How to prepare a device")
        click("How to prepare a device")
        rule.awaitText("Step 1 of 5")
        click("Close")
        rule.awaitText("Hi, Ada Admin")
    }

    @Test fun settingsShowValuesAndWelcomeReturnsHome() {
        signIn()
        val vm = launch()
        rule.awaitText("Hi, Ada Admin")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.awaitText("1.0.1 (2)")
        assertTrue(rule.has("https://app.installer-portal.example") && rule.has("https://ipfs.installer-portal.example/ipfs/"))
        click("Show the guide again")
        // The flag is cleared at once, before leaving settings.
        assertFalse(vm.store.hasSeenGuide)
        click("Change / reinstall company")
        rule.awaitText("Organisation code")
        assertEquals(Screen.Welcome, vm.screen)
        // System back from Welcome returns to Home, since the session was kept.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.awaitText("Hi, Ada Admin")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.awaitText("1.0.1 (2)")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.awaitText("Hi, Ada Admin")
    }
}
