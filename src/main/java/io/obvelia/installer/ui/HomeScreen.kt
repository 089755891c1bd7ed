/*
 * Builds the installer's home screen: a top bar with the organization name and refresh and
 * settings actions, over a scrolling list of a session summary, credit and error banners, a guide
 * card, the profile list and a footer. All data comes from the passed SessionInfo and from
 * AppViewModel's homeError, loadingProfiles and profiles. Taps go back to the view model through
 * refresh, vm.screen and openProfile. Credits drive the warning banner, the header count and
 * whether profile rows accept taps.
 */
package io.obvelia.installer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.obvelia.installer.AppViewModel
import io.obvelia.installer.Screen
import io.obvelia.installer.data.MdmProfile
import io.obvelia.installer.data.SessionInfo

/**
 * List items are emitted in a fixed order: header, optional credit banner, optional error banner,
 * guide card, profiles heading, profile section, then footer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: AppViewModel, session: SessionInfo) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = session.organization.name,
                        maxLines = 1,
                    )
                },
                actions = {
                    IconButton(onClick = { vm.refresh() }) { refreshIcon() }
                    IconButton(onClick = { vm.screen = Screen.Settings }) { settingsIcon() }
                },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { Header(session) }

            // With no credits available, capRemaining picks the message: 0 means the enrollment
            // limit is reached, while a nonzero value (say 3) means the limit still allows more
            // and only credits are missing.
            if (session.credits.available == 0) {
                item {
                    val n = session.credits.capRemaining
                    Banner(
                        if (n == 0) "You've reached your enrollment limit. Ask your administrator to raise it."
                        else "No enrollment credits are available. Ask your administrator to add credits.",
                        Warning,
                    )
                }
            }
            // The error banner appears only while homeError is non-null.
            vm.homeError?.let { err -> item { ErrorBanner(err) } }

            // Tapping opens the guide screen.
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { vm.screen = Screen.Guide() },
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                ) { guideContent() }
            }

            item { profilesHeading() }

            // The loading placeholder shows only while the list is still empty, so a reload with
            // profiles already present keeps showing the current rows. If loading has finished and
            // the list is empty, the empty-state item is shown instead.
            if (vm.loadingProfiles && vm.profiles.isEmpty()) {
                item { loadingProfilesItem() }
            } else if (vm.profiles.isEmpty()) {
                item { noProfilesItem() }
            } else {
                // Rows are keyed by profile id so each keeps its identity when the list changes;
                // ids must be unique, since LazyColumn rejects duplicate keys. A row is tappable
                // only when its profile is ready and at least one credit remains.
                items(vm.profiles, key = { it.id }) { profile ->
                    ProfileRow(
                        profile = profile,
                        enabled = profile.ready && session.credits.available > 0,
                        onClick = { vm.openProfile(profile) },
                    )
                }
            }

            item { footerItem() }
        }
    }
}

@Composable
private fun Header(info: SessionInfo) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            BrandMark(48.dp)
            Column(Modifier.weight(1f)) {
                Text("Hi, ${info.user.displayName}", fontWeight = FontWeight.SemiBold)
                // Only the first character is uppercased, so "admin" becomes "Admin"; an empty
                // role stays empty.
                val role = info.role.replaceFirstChar { it.uppercase() }
                Text("${info.organization.code} · $role", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(info.credits.available.toString(), color = Brand, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                // Only a count of exactly 1 takes the singular, so 0 reads "devices left".
                Text(if (info.credits.available == 1) "device left" else "devices left", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun ProfileRow(profile: MdmProfile, enabled: Boolean, onClick: () -> Unit) {
    // A disabled row is drawn at 55% opacity, and its clickable is turned off, so onClick never
    // fires for it.
    Surface(
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.55f).clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Security, contentDescription = null, tint = Brand)
            }
            // A blank description, whether empty or only whitespace, falls back to the APK's
            // package name.
            Column(Modifier.weight(1f)) {
                Text(profile.name, fontWeight = FontWeight.SemiBold)
                Text(
                    profile.description.ifBlank { profile.apk.packageName },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
                // The extras line appears if either list is non-empty and always shows both
                // counts, so 2 apps and no commands reads "+ 2 app(s) · 0 command(s)".
                if (profile.extraApps.isNotEmpty() || profile.postInstallCommands.isNotEmpty()) {
                    val extras = "+ ${profile.extraApps.size} app(s) · ${profile.postInstallCommands.size} command(s)"
                    Text(extras, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // A ready profile gets a chevron and an incomplete one gets a warning label, matching
            // the ready check HomeScreen uses to enable the row.
            if (profile.ready) Icon(Icons.Filled.ChevronRight, contentDescription = null)
            else Text("Incomplete", color = Warning, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
        }
    }
}
