package io.obvelia.installer.data

/** One APK: where it lives, the package it installs, and the admin component. */
data class ApkSpec(
    val url: String,
    val packageName: String,
    val adminComponent: String,
    val versionName: String?,
)
