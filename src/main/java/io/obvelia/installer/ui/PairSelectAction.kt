/*
 * Binds one endpoint to a callback that selects it for pairing.
 */
package io.obvelia.installer.ui

import io.obvelia.installer.adb.Endpoint
import io.obvelia.installer.flow.EnrollmentViewModel

/** Selects the endpoint in pairing mode. */
internal class PairSelectAction(
    private val flow: EnrollmentViewModel,
    private val endpoint: Endpoint,
) : () -> Unit {
    override fun invoke() {
        // True is the pairing flag; ConnectStepSelectAction passes false.
        flow.select(endpoint, true)
    }
}
