/*
 * Disconnects the current device, then lets the caller go on to another one.
 */
package io.obvelia.installer.ui

import io.obvelia.installer.flow.EnrollmentViewModel

internal class DisconnectAndAnotherAction(
    private val flow: EnrollmentViewModel,
    private val onAnother: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The disconnect is requested before onAnother runs.
        flow.disconnect()
        onAnother()
    }
}
