/*
 * Holds the access and refresh tokens with an optional expiry, rebuilt from the JSON that
 * SessionStore writes.
 */
package io.obvelia.installer.data

import org.json.JSONObject

data class Tokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long?, // epoch seconds
) {
    /** True when the token expires within 120 seconds. Tokens without
     *  expiresAt are never considered expiring. */
    val expiringSoon: Boolean
        get() {
            val exp = expiresAt ?: return false
            // Seconds are scaled to milliseconds. For example, expiry 1000 s with the clock at
            // 900000 ms leaves 100000 ms, which is below 120000, so the result is true.
            return (exp * 1000) - System.currentTimeMillis() < 120_000
        }

    companion object {
        fun parse(o: JSONObject): Tokens = Tokens(
            accessToken = o.getString("accessToken"),
            refreshToken = o.getString("refreshToken"),
            expiresAt = if (o.isNull("expiresAt")) null else o.optLong("expiresAt"),
        )
    }
}
