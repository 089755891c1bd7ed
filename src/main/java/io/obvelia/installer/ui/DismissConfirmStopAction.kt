/*
 * Closes the stop confirmation and leaves enrollment running.
 */
package io.obvelia.installer.ui

import androidx.compose.runtime.MutableState

internal class DismissConfirmStopAction(private val confirmStop: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmStop.value = false
    }
}
