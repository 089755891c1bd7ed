/*
 * Wraps the view model's connect rescan as a plain no-argument callback for the UI.
 */
package io.obvelia.installer.ui

import io.obvelia.installer.flow.EnrollmentViewModel

/** Runs the "scan again" action. */
internal class ConnectStepRescanAction(private val flow: EnrollmentViewModel) : () -> Unit {
    /**
     * Each call starts a new rescan, with no guard against repeated taps.
     */
    override fun invoke() {
        flow.rescanConnect()
    }
}
