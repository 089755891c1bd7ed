package io.obvelia.installer.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import io.obvelia.installer.flow.EnrollmentViewModel

/**
 * Shows the view model's log as monospace text in a box of fixed height with its own scroll.
 */
@Composable
internal fun EnrollLogText(flow: EnrollmentViewModel) {
    val logText = flow.logText
    // isBlank counts whitespace-only text as empty, so a log of "  \n" shows the placeholder.
    val text = if (logText.isBlank()) "Nothing logged yet." else logText.toString()
    // rememberScrollState keeps the scroll position when logText changes and the text recomposes.
    val scroll = rememberScrollState()
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .padding(vertical = 12.dp)
            .height(420.dp)
            .verticalScroll(scroll),
    )
}
