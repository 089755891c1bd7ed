/*
 * A five-page walkthrough that tells the user how to prepare an Android device before enrollment.
 * The pages are a fixed list, and one composable shows one page at a time. Each page has an icon,
 * a title, an intro, numbered steps and an optional tip. The only state is the current page index:
 * Back and Next change it, and it picks the page to show. Both the top-bar action and the primary
 * button on the last page call the caller's onFinish, so the guide can end early or at the last
 * step.
 */
package io.obvelia.installer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val pages = listOf(
    GuidePage(
        Icons.Filled.Checklist,
        "Before you start",
        "You'll enroll the Android device in your organization's MDM in about 5 minutes. You need:",
        listOf(
            "An Android 11 or newer device that is new or factory-reset.",
            "This phone and the Android device on the same Wi\u2011Fi network.",
            "The Android device charged above 30%.",
        ),
        tip = "Guest or isolated Wi\u2011Fi networks often stop devices from seeing each other. Use a normal office or home network, or this phone's hotspot.",
    ),
    GuidePage(
        Icons.Filled.RestartAlt,
        "Prepare the Android device",
        "Android only lets an MDM fully manage a device that has no accounts on it.",
        listOf(
            "Factory-reset the device: Settings \u2192 System \u2192 Reset options \u2192 Erase all data.",
            "During setup, connect to Wi\u2011Fi.",
            "Skip signing in to a Google account and skip adding any other account.",
            "Finish setup until you reach the home screen.",
        ),
        tip = "Already set up with a Google account? Remove it in Settings \u2192 Accounts, or enrollment will be refused.",
    ),
    GuidePage(
        Icons.Filled.Build,
        "Unlock advanced settings",
        "A one-time step that reveals the setting BYOM needs.",
        listOf(
            "Open Settings \u2192 About phone.",
            "Samsung: open Software information. Xiaomi: tap MIUI/HyperOS version instead.",
            "Tap Build number 7 times until you see \u201cYou are now a developer\u201d.",
            "Enter the device PIN if asked.",
        ),
    ),
    GuidePage(
        Icons.Filled.Wifi,
        "Allow BYOM to connect",
        "Android calls this setting \u201cWireless debugging\u201d. Only devices you approve on the same Wi\u2011Fi can connect.",
        listOf(
            "Open Settings \u2192 System \u2192 Developer options. (Samsung: Settings \u2192 Developer options.)",
            "Scroll to Wireless debugging and turn it on.",
            "Tap Allow when asked \u201cAllow wireless debugging on this network?\u201d.",
            "Tap the words Wireless debugging to open its screen. Keep it open.",
        ),
        tip = "You'll see the device's IP address & port at the top of this screen. BYOM usually finds it automatically.",
    ),
    GuidePage(
        Icons.Filled.Link,
        "Link with BYOM",
        "Choose one of the two methods in BYOM's Pair step:",
        listOf(
            "Pairing code: on the Android device tap \u201cPair device with pairing code\u201d. Enter the 6-digit code (and IP & port if not found automatically) in BYOM.",
            "QR code: in BYOM choose QR code. On the Android device tap \u201cPair device with QR code\u201d and scan the code on this phone.",
            "Once linked, BYOM checks the device is ready and enrolls it in your MDM.",
        ),
        tip = "Keep the Android screen on and Wireless debugging open until BYOM says it's done.",
    ),
)

/**
 * startLabel has two jobs: it is the text of the last page's primary button, and it also sets the
 * top action text. Only the exact string "Done" makes that action read "Close"; any other value
 * makes it read "Skip". onFinish is called in both places.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuideScreen(startLabel: String, onFinish: () -> Unit) {
    // This is plain remember, so the index survives recomposition but is not saved to instance
    // state. The guide starts again at page 0 whenever this composable is newly composed.
    var pageIndex by remember { mutableIntStateOf(0) }
    // Indexing throws if pageIndex leaves 0..lastIndex. The buttons below keep it in range: Back
    // only appears above 0, and the primary button stops incrementing at lastIndex.
    val page = pages[pageIndex]

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                actions = {
                    TextButton(onClick = onFinish) { Text(if (startLabel == "Done") "Close" else "Skip") }
                },
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Back is left out on the first page, so the weighted primary button fills the
                // whole row there. On later pages the two buttons share the row equally.
                if (pageIndex > 0) {
                    OutlinedButton(
                        onClick = { pageIndex-- },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                    ) { Text("Back") }
                }
                // On the last page this button calls onFinish instead of incrementing. For
                // example, at pageIndex 4 a tap finishes the guide rather than moving to a
                // nonexistent sixth page.
                Button(
                    onClick = { if (pageIndex == pages.lastIndex) onFinish() else pageIndex++ },
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp),
                ) {
                    // The label must use the same lastIndex test as onClick, so the button reads
                    // startLabel exactly when a tap will finish the guide.
                    Text(if (pageIndex == pages.lastIndex) startLabel else "Next")
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The outer full-width Box centers the 96dp gradient circle, while the Column keeps
            // everything else aligned to the start edge.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .background(
                            brush = Brush.linearGradient(listOf(BrandLight, Accent)),
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative: the title below carries the meaning, so it has no
                    // content description.
                    Icon(page.icon, contentDescription = null, modifier = Modifier.size(44.dp), tint = Color.White)
                }
            }
            // pageIndex is zero-based, so 1 is added for display. pageIndex 0 shows "Step 1 of 5".
            Text(
                "Step ${pageIndex + 1} of ${pages.size}",
                color = Brand,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(page.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(page.intro, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Step numbers restart at 1 on every page, because i is the zero-based position within
            // that page's steps.
            page.steps.forEachIndexed { i, step ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A fixed 24dp circle with a 12% alpha brand tint keeps one- and two-digit
                    // numbers the same badge size.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(Brand.copy(alpha = 0.12f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "${i + 1}",
                            color = Brand,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // weight(1f) gives the text the rest of the row after the badge, so long steps
                    // wrap instead of overflowing. It also keeps the badge at the top of a
                    // multi-line step.
                    Text(step, modifier = Modifier.weight(1f))
                }
            }
            // When a page has no tip, nothing is drawn and no empty space is left under the steps.
            page.tip?.let { Banner(it, Accent, Icons.Filled.Lightbulb) }
        }
    }
}
