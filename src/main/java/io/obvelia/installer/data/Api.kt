/*
 * The portal client. It signs in, reads the session (/api/me) and the organisation's profiles,
 * reserves enrollments and reports their outcomes, over HTTPS (HttpURLConnection) to
 * BuildConfig.API_BASE_URL with JSON bodies. Tokens live in SessionStore; one that expires soon is
 * renewed with the refresh token before a call, and a refused renewal is an auth failure. Every
 * failure reaches the caller as ApiException (network failures as status 0, code "network"). An
 * outcome that can't be delivered (network or server error) waits in the store's pending list
 * until flushPending sends it.
 */
package io.obvelia.installer.data

import io.obvelia.installer.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class Api(private val store: SessionStore) {
    /** Serialises token renewal, so that one refresh token is never spent twice. */
    private val tokenLock = Mutex()
    private val flushLock = Mutex()

    val hasSession: Boolean get() = store.getTokens() != null

    suspend fun me(): SessionInfo = call("GET", "/api/me") { SessionInfo.parse(JSONObject(it)) }

    suspend fun login(orgCode: String, email: String, password: String): SessionInfo {
        val body = JSONObject().put("orgCode", orgCode).put("email", email).put("password", password)
        // The portal answers with the tokens and the session in one object.
        val (tokens, info) = call("POST", "/api/auth/login", body, signed = false) {
            val o = JSONObject(it)
            Tokens.parse(o) to SessionInfo.parse(o.getJSONObject("session"))
        }
        store.setTokens(tokens)
        store.setOrgCode(info.organization.code)
        store.setLastOrgCode(orgCode)
        store.setLastEmail(email)
        return info
    }

    suspend fun profiles(): List<MdmProfile> = call("GET", "/api/profiles") {
        val a = JSONObject(it).getJSONArray("profiles")
        (0 until a.length()).map { i -> MdmProfile.parse(a.getJSONObject(i)) }
    }

    /** Reserves an enrollment of the profile (the portal takes a credit); returns its provision id. */
    suspend fun reserve(profileId: String): String =
        call("POST", "/api/enrollments", JSONObject().put("profileId", profileId)) {
            JSONObject(it).getString("provisionId")
        }

    /** Sends an outcome; a network or server error queues it instead, an auth failure throws. */
    suspend fun report(provisionId: String, status: String, step: String?, reason: String?) {
        val outcome = SessionStore.PendingOutcome(provisionId, status, step, reason)
        try {
            send(outcome)
        } catch (e: ApiException) {
            if (!e.retryable) throw e
            store.savePending(store.pendingOutcomes() + outcome)
        }
    }

    /** Sends the queued outcomes in order; keeps those that still fail, drops those the portal refuses. */
    suspend fun flushPending(): Unit = flushLock.withLock {
        val pending = store.pendingOutcomes()
        val kept = ArrayList<SessionStore.PendingOutcome>()
        try {
            for ((i, p) in pending.withIndex()) {
                try {
                    send(p)
                } catch (e: ApiException) {
                    if (e.isAuthFailure) {
                        kept += pending.drop(i)
                        throw e
                    }
                    if (e.retryable) kept += p
                }
            }
        } finally {
            // report() may have queued more while this ran: keep what was appended meanwhile.
            if (pending.isNotEmpty()) store.savePending(kept + store.pendingOutcomes().drop(pending.size))
        }
    }

    fun signOut() = store.clearSession()

    private val ApiException.retryable: Boolean get() = !isAuthFailure && (status == 0 || status >= 500)

    private suspend fun send(o: SessionStore.PendingOutcome) {
        val body = JSONObject().put("status", o.status).put("step", o.step).put("reason", o.reason)
        call("POST", "/api/enrollments/${o.provisionId}/outcome", body) { }
    }

    /** Runs one request on Dispatchers.IO (signed with a fresh access token unless [signed] is false). */
    private suspend fun <T> call(
        method: String, path: String, body: JSONObject? = null, signed: Boolean = true, read: (String) -> T,
    ): T = withContext(Dispatchers.IO) {
        try {
            read(request(method, path, body, if (signed) accessToken() else null))
        } catch (e: JSONException) {
            throw ApiException(0, "bad_response", "The portal sent an answer the app can't read.")
        }
    }

    private suspend fun accessToken(): String = tokenLock.withLock {
        val t = store.getTokens() ?: throw ApiException(401, "signed_out", "You are signed out. Sign in again.")
        if (!t.expiringSoon) return@withLock t.accessToken
        val renewed = try {
            Tokens.parse(JSONObject(request("POST", "/api/auth/refresh", JSONObject().put("refreshToken", t.refreshToken), null)))
        } catch (e: ApiException) {
            // The portal refused the refresh token: the session is over.
            throw if (e.status in 400..499) ApiException(401, e.code, e.message ?: "") else e
        }
        store.setTokens(renewed)
        renewed.accessToken
    }

    /** One blocking HTTP exchange; returns the body of a 2xx answer, else throws ApiException. */
    private fun request(method: String, path: String, body: JSONObject?, token: String?): String {
        val conn = (URL(BuildConfig.API_BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            val ok = status in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (ok) return text
            // The portal's error body: {"code": "...", "message": "..."}.
            val err = runCatching { JSONObject(text) }.getOrNull()
            throw ApiException(
                status,
                err?.optString("code").orEmpty().ifBlank { "http_$status" },
                err?.optString("message").orEmpty().ifBlank { "The portal answered with an error (HTTP $status). Try again later." },
            )
        } catch (e: IOException) {
            throw ApiException(0, "network", "Can't reach the portal. Check the internet connection and try again.")
        } finally {
            conn.disconnect()
        }
    }
}
