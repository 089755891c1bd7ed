/*
 * Keeps the installer's login tokens, current and last-used org code, last email, guide flag and a
 * list of pending provisioning outcomes in one private SharedPreferences file. Tokens and the
 * outcome list are stored as JSON strings. Every write goes through apply(), so it is
 * asynchronous. clearSession drops only the tokens and current org code, so the last org code,
 * email and guide flag survive a logout. The outcome list is always read and written whole:
 * callers load it with pendingOutcomes, change it and pass it back to savePending.
 */
package io.obvelia.installer.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

private const val KEY_TOKENS = "tokens"
private const val KEY_ORG_CODE = "orgCode"
private const val KEY_LAST_ORG_CODE = "lastOrgCode"
private const val KEY_LAST_EMAIL = "lastEmail"
private const val KEY_HAS_SEEN_GUIDE = "hasSeenGuide"
private const val KEY_PENDING = "pending"

/**
 * Persists the installer session and the pending-outcome outbox in SharedPreferences.
 */
class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("byom.session", Context.MODE_PRIVATE)

    fun getTokens(): Tokens? {
        val raw = prefs.getString(KEY_TOKENS, null) ?: return null
        // Stored JSON that fails to parse, or lacks a field Tokens.parse needs, is reported as
        // null, the same as having no tokens.
        return runCatching { Tokens.parse(JSONObject(raw)) }.getOrNull()
    }

    fun setTokens(value: Tokens?) {
        prefs.edit().apply {
            // Null removes the key. A missing expiresAt is written as JSON null so that parse
            // reads it back as null.
            if (value == null) remove(KEY_TOKENS) else putString(
                KEY_TOKENS,
                JSONObject()
                    .put("accessToken", value.accessToken)
                    .put("refreshToken", value.refreshToken)
                    .put("expiresAt", value.expiresAt ?: JSONObject.NULL)
                    .toString(),
            )
        }.apply()
    }

    fun getOrgCode(): String? = prefs.getString(KEY_ORG_CODE, null)
    fun setOrgCode(value: String?) {
        // A null value removes the key in SharedPreferences, so getOrgCode then returns null.
        prefs.edit().putString(KEY_ORG_CODE, value).apply()
    }

    fun getLastOrgCode(): String = prefs.getString(KEY_LAST_ORG_CODE, "") ?: ""
    fun setLastOrgCode(value: String) {
        prefs.edit().putString(KEY_LAST_ORG_CODE, value).apply()
    }

    fun getLastEmail(): String = prefs.getString(KEY_LAST_EMAIL, "") ?: ""
    fun setLastEmail(value: String) {
        prefs.edit().putString(KEY_LAST_EMAIL, value).apply()
    }

    var hasSeenGuide: Boolean
        get() = prefs.getBoolean(KEY_HAS_SEEN_GUIDE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_HAS_SEEN_GUIDE, value).apply()
        }

    fun clearSession() {
        // Only these two keys are removed, so the other stored values stay after a logout.
        prefs.edit().remove(KEY_TOKENS).remove(KEY_ORG_CODE).apply()
    }

    // ---- pending-outcome outbox --------------------------

    data class PendingOutcome(
        val provisionId: String,
        val status: String,
        val step: String?,
        val reason: String?,
    )

    fun pendingOutcomes(): List<PendingOutcome> {
        /**
         * If the stored text is not a valid JSON array, the list falls back to empty.
         */
        val arr = runCatching { JSONArray(prefs.getString(KEY_PENDING, "[]")) }.getOrDefault(JSONArray())
        val out = ArrayList<PendingOutcome>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                PendingOutcome(
                    provisionId = o.getString("id"),
                    status = o.getString("status"),
                    step = o.optString("step").ifBlank { null },
                    reason = o.optString("reason").ifBlank { null },
                ),
            )
        }
        return out
    }

    fun savePending(list: List<PendingOutcome>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.provisionId)
                    .put("status", it.status)
                    // A missing step or reason is stored as an empty string.
                    .put("step", it.step ?: "")
                    .put("reason", it.reason ?: ""),
            )
        }
        // Replaces the whole stored list, and an empty list is stored as "[]".
        prefs.edit().putString(KEY_PENDING, arr.toString()).apply()
    }
}
