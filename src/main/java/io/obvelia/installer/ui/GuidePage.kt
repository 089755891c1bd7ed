package io.obvelia.installer.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One page of a guide: an icon, a title, an intro, a list of steps and an optional tip. */
internal data class GuidePage(
    val icon: ImageVector,
    val title: String,
    val intro: String,
    val steps: List<String>,
    val tip: String? = null,
)
