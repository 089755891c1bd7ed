/*
 * Renders the settings page as a scrolling column of cards that read from the view model's store
 * and the current session, plus a back button and a button that return control to other screens
 * by assigning `vm.screen`. The only write to persisted state is the onboarding button, which clears
 * the stored guide flag; everything else is display. `LabelValueRow` lays out each label/value
 * pair.
 */
package io.obvelia.installer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.obvelia.installer.AppViewModel
import io.obvelia.installer.BuildConfig
import io.obvelia.installer.Screen
import io.obvelia.installer.data.SessionInfo

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: AppViewModel, session: SessionInfo) {
    // Screen-local flag that lives only while this composable stays in composition; it drives the
    // onboarding button label, so reopening the screen shows the original label again.
    var cleared by remember { mutableStateOf(false) }

    // The Scaffold's inner padding is applied before `verticalScroll`, so scrolled content starts
    // below the top bar; the later 20.dp padding sits inside the scrollable area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = { vm.screen = Screen.Home }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            SectionCard {
                Text("Connection", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                // The version is the build's version name followed by its version code in
                // parentheses.
                LabelValueRow("App version", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")")
                // A null URL shows an em dash instead, so the row never renders an empty value.
                LabelValueRow("API URL", session.apiBaseUrl ?: "—")
            }

            SectionCard {
                Text("IPFS", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                LabelValueRow("IPFS gateway", session.ipfsGateway ?: "—")
            }

            SectionCard {
                Text("Onboarding", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                Text("Show the setup guide on the next launch.")
                Spacer(Modifier.height(8.dp))
                // Writing false to the stored flag is what makes the guide appear on the next
                // launch. Pressing again writes the same value, so repeated taps have no further
                // effect.
                OutlinedButton(onClick = {
                    vm.store.hasSeenGuide = false
                    cleared = true
                }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (cleared) "Guide will show on next launch" else "Show the guide again")
                }
            }

            SectionCard {
                Text("Security", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                // This text is a fixed literal. Nothing here checks it against the running
                // configuration.
                Text(
                    "• The company join code is encrypted with a key stored in the Android Keystore.\n" +
                        "• Session rights are kept in memory only — nothing is written to disk.\n" +
                        "• The API token is sent only as a Bearer header, only to your configured API host, over TLS.\n" +
                        "• Certificate pinning is available via network_security_config (fill pin-set digests).\n" +
                        "• Join codes are redeemed one-at-a-time on the Paseo sidecar and never enter the system prompt."
                )
            }

            // This only switches the screen. The stored session and guide flag are left as they
            // are at this point.
            OutlinedButton(onClick = { vm.screen = Screen.Welcome }, modifier = Modifier.fillMaxWidth()) {
                Text("Change / reinstall company")
            }
        }
    }
}

/**
 * Each row puts the label at the left edge and the value at the right. Top alignment keeps a value
 * that wraps, such as a long URL, level with the first line of its label.
 */
@Composable
private fun LabelValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}
