/*
 * Binds one endpoint to a callback, so a list row can pass its own endpoint to the view model's
 * select.
 */
package io.obvelia.installer.ui

import io.obvelia.installer.adb.Endpoint
import io.obvelia.installer.flow.EnrollmentViewModel

/** Selects the endpoint in non-pairing mode. */
internal class ConnectStepSelectAction(
    private val flow: EnrollmentViewModel,
    private val endpoint: Endpoint,
) : () -> Unit {
    override fun invoke() {
        // The false flag is the only difference from PairSelectAction, which passes true.
        flow.select(endpoint, false)
    }
}
