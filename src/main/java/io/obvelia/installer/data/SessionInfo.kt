/*
 * Builds the signed-in session from JSON. The user, organization and credits objects must all be
 * present, or parse throws JSONException. apiBaseUrl and ipfsGateway may be absent (null).
 */
package io.obvelia.installer.data

import org.json.JSONObject

data class SessionInfo(
    val user: SessionUser,
    val organization: SessionOrg,
    val role: String,
    val credits: Credits,
    val apiBaseUrl: String? = null,
    val ipfsGateway: String? = null,
) {
    companion object {
        fun parse(o: JSONObject): SessionInfo {
            val user = o.getJSONObject("user")
            val org = o.getJSONObject("organization")
            val credits = o.getJSONObject("credits")
            return SessionInfo(
                user = SessionUser(user.getString("id"), user.getString("email"), user.optString("name", "")),
                organization = SessionOrg(org.getString("id"), org.getString("code"), org.getString("name")),
                role = o.getString("role"),
                credits = Credits(credits.optInt("available", 0), if (credits.isNull("capRemaining")) null else credits.optInt("capRemaining")),
                apiBaseUrl = if (o.isNull("apiBaseUrl")) null else o.optString("apiBaseUrl"),
                ipfsGateway = if (o.isNull("ipfsGateway")) null else o.optString("ipfsGateway"),
            )
        }
    }
}
