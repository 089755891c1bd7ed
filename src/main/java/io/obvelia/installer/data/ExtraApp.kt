/*
 * Holds one extra app to install; displayName falls back from a blank name to the package name,
 * then the URL's file name.
 */
package io.obvelia.installer.data

data class ExtraApp(val name: String, val url: String, val packageName: String?) {
    /** The name, else the package name, else the APK file name taken from the URL. */
    val displayName: String
        get() = when {
            name.isNotBlank() -> name
            // A blank package name counts as absent, just like null.
            !packageName.isNullOrBlank() -> packageName
            else -> url.substringAfterLast('/').substringBefore('?').removeSuffix(".apk")
        }
}
