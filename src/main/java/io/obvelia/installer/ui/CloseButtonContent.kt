/*
 * Draws the close icon button, which either asks for a stop confirmation or closes the flow. It
 * shares confirmStop with CancelEnrollAction and DismissConfirmStopAction.
 */
package io.obvelia.installer.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.obvelia.installer.flow.EnrollmentViewModel
import io.obvelia.installer.flow.Phase

@Composable
internal fun CloseButtonContent(
    flow: EnrollmentViewModel,
    confirmStop: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    IconButton(
        onClick = {
            if (flow.phase == Phase.ENROLL && flow.busy) {
                confirmStop.value = true
            } else {
                // Same order as EnrollScreenCloseAction: the caller's onClose runs first, then the
                // view model is dismissed.
                onClose()
                flow.dismiss()
            }
        },
    ) {
        Icon(
            Icons.Filled.Close,
            contentDescription = if (flow.phase == Phase.DONE) "Close" else "Cancel",
        )
    }
}
