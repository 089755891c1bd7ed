/*
 * Shows a "Log" text button in a row, which only raises the flag that opens the log.
 */
package io.obvelia.installer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LogButtonContent(showLog: MutableState<Boolean>) {
    // It only sets showLog to true; hiding the log again is done elsewhere.
    IconButton(onClick = { showLog.value = true }) { Text("Log") }
}
