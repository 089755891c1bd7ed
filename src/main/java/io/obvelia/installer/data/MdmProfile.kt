/*
 * Builds an MdmProfile from the API's JSON, including its APK spec, extra apps and command and
 * check lists. The id, name and apk keys, and each extra app's url, are read with getters that
 * throw JSONException when absent, so one bad entry fails the whole parse. Other keys fall back to
 * empty strings, false, empty lists or null.
 */
package io.obvelia.installer.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A profile as served by the API, parsed from its JSON form.
 */
data class MdmProfile(
    val id: String,
    val name: String,
    val description: String,
    val ready: Boolean,
    val apk: ApkSpec,
    val extraApps: List<ExtraApp>,
    val postInstallCommands: List<String>,
    val preflightChecks: List<String>,
) {
    companion object {
        /**
         * Accepts a null receiver, so a missing key becomes an empty list instead of an exception.
         */
        private fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { getString(it) }

        fun parse(o: JSONObject): MdmProfile {
            val apk = o.getJSONObject("apk")
            // With no extraApps array, the loop below runs zero times and gives an empty list.
            val extras = o.optJSONArray("extraApps") ?: JSONArray()
            return MdmProfile(
                id = o.getString("id"),
                name = o.getString("name"),
                description = o.optString("description", ""),
                ready = o.optBoolean("ready", false),
                apk = ApkSpec(
                    url = apk.optString("url"),
                    packageName = apk.optString("packageName"),
                    adminComponent = apk.optString("adminComponent"),
                    versionName = if (apk.isNull("versionName")) null else apk.optString("versionName"),
                ),
                extraApps = (0 until extras.length()).map { i ->
                    val e = extras.getJSONObject(i)
                    ExtraApp(
                        name = e.optString("name"),
                        url = e.getString("url"),
                        packageName = if (e.isNull("packageName")) null else e.optString("packageName"),
                    )
                },
                postInstallCommands = o.optJSONArray("postInstallCommands").strings(),
                preflightChecks = o.optJSONArray("preflightChecks").strings(),
            )
        }
    }
}
