/*
 * Closes the enroll screen through the caller, then dismisses the view model.
 */
package io.obvelia.installer.ui

import io.obvelia.installer.flow.EnrollmentViewModel

internal class EnrollScreenCloseAction(
    private val flow: EnrollmentViewModel,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // onClose runs before dismiss, the same order as CloseButtonContent.
        onClose()
        flow.dismiss()
    }
}
