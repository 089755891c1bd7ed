/*
 * Confirms a stop: it hides the confirmation that CloseButtonContent raised, then cancels
 * enrollment.
 */
package io.obvelia.installer.ui

import androidx.compose.runtime.MutableState

import io.obvelia.installer.flow.EnrollmentViewModel

internal class CancelEnrollAction(
    private val flow: EnrollmentViewModel,
    private val confirmStop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the cancel call, so the confirmation closes even if that call
        // fails.
        confirmStop.value = false
        flow.cancelEnrollment()
    }
}
