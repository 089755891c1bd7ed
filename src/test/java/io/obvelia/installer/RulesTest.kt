/*
 * The small rules the jobs rest on: matching a connect service to the paired host, parsing a
 * profile, an extra app's name, when a token counts as expiring, and the outbox's stored form.
 */
package io.obvelia.installer

import io.obvelia.installer.adb.Discovery
import io.obvelia.installer.data.ExtraApp
import io.obvelia.installer.data.MdmProfile
import io.obvelia.installer.data.SessionStore
import io.obvelia.installer.data.Tokens
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The first case passes only with the leading space and the ::ffff: prefix ignored, the second
     * only with the %wlan0 zone and case ignored; two empty hosts never match.
     */
    @Test fun hostsMatchIgnoresMappedPrefixZoneAndCase() {
        assertTrue(Discovery.hostsMatch(" ::ffff:192.0.2.7", "192.0.2.7"))
        assertTrue(Discovery.hostsMatch("FE80::1%wlan0", "fe80::1"))
        assertFalse(Discovery.hostsMatch("", ""))
        assertFalse(Discovery.hostsMatch("192.0.2.7", "192.0.2.8"))
    }

    @Test fun profileParseFallsBackForOptionalKeysAndFailsWithoutApk() {
        val p = MdmProfile.parse(JSONObject("""{"id":"p","name":"N","apk":{"url":"u","versionName":null},
            "extraApps":[{"url":"https://h/a/b.apk?x=1"}]}"""))
        // Missing description and ready keys fall back to "" and false.
        assertEquals("" to false, p.description to p.ready)
        assertNull(p.apk.versionName)
        assertEquals(emptyList<String>(), p.preflightChecks)
        assertEquals("b", p.extraApps[0].displayName)
        assertEquals("com.x", ExtraApp(" ", "u", "com.x").displayName)
        // A profile with no apk object can't be parsed.
        assertThrows(JSONException::class.java) { MdmProfile.parse(JSONObject("""{"id":"p","name":"N"}""")) }
    }

    @Test fun tokenExpiresSoonWithinTwoMinutesOnly() {
        // Expiry is in epoch seconds: 60 s ahead counts as expiring, 600 s does not, and no expiry
        // never does.
        val now = System.currentTimeMillis() / 1000
        assertTrue(Tokens("a", "r", now + 60).expiringSoon)
        assertFalse(Tokens("a", "r", now + 600).expiringSoon)
        assertFalse(Tokens("a", "r", null).expiringSoon)
    }

    @Test fun pendingOutcomesKeepOrderAndMissingStepAndReason() {
        val store = SessionStore(app)
        val list = listOf(SessionStore.PendingOutcome("1", "succeeded", null, null), SessionStore.PendingOutcome("2", "failed", "install", "x"))
        store.savePending(list)
        // The round trip keeps the list order and the null step and reason.
        assertEquals(list, store.pendingOutcomes())
    }
}
