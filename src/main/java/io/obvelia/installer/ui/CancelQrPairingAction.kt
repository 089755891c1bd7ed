/*
 * Leaves QR pairing: it turns off the local QR mode flag, then cancels pairing in the view model.
 */
package io.obvelia.installer.ui

import androidx.compose.runtime.MutableState

import io.obvelia.installer.flow.EnrollmentViewModel

internal class CancelQrPairingAction(
    private val flow: EnrollmentViewModel,
    private val useQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // useQr is cleared before the cancel call, mirroring StartQrPairingAction.
        useQr.value = false
        flow.cancelQrPairing()
    }
}
