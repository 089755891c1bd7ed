/*
 * Lists the app's navigation destinations: three fixed screens, a guide that may carry a profile
 * onward, and enrollment keyed by profile and attempt.
 */
package io.obvelia.installer

import io.obvelia.installer.data.MdmProfile

/** Simple sealed-class nav. */
sealed interface Screen {
    data object Home : Screen
    data object Settings : Screen
    /** The sign-in screen shown while signed in; signing in there replaces the session. */
    data object Welcome : Screen
    /** Wireless-debugging setup guide. [then] = optional profile to continue with. */
    data class Guide(val then: MdmProfile? = null) : Screen
    /** Running enrollment for a profile at the given [attempt]. */
    data class Enroll(val profile: MdmProfile, val attempt: Int) : Screen
}
