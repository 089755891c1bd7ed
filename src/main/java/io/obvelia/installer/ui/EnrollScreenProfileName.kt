/*
 * Shows a profile's name as a one-line text for the enroll screen.
 */
package io.obvelia.installer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.obvelia.installer.data.MdmProfile

@Composable
internal fun EnrollScreenProfileName(profile: MdmProfile) {
    // maxLines = 1 stops a long name from wrapping and pushing the layout down.
    Text(text = profile.name, maxLines = 1)
}
