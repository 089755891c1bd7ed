/*
 * Wraps the view model's pairing scan as a no-argument UI callback.
 */
package io.obvelia.installer.ui

import io.obvelia.installer.flow.EnrollmentViewModel

internal class ScanForPairingAction(private val flow: EnrollmentViewModel) : () -> Unit {
    override fun invoke() {
        flow.scanForPairing()
    }
}
