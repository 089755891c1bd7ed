/*
 * Enters QR pairing by setting the local flag, then starts pairing in the view model.
 */
package io.obvelia.installer.ui

import androidx.compose.runtime.MutableState

import io.obvelia.installer.flow.EnrollmentViewModel

internal class StartQrPairingAction(
    private val flow: EnrollmentViewModel,
    private val useQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the start call, the reverse of CancelQrPairingAction.
        useQr.value = true
        flow.startQrPairing()
    }
}
