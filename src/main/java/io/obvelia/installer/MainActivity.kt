/*
 * Hosts the app's only activity. It registers Conscrypt as a process-wide security provider before
 * any other setup, then draws one Compose tree that picks a screen from the view model's auth
 * state and, once signed in, from its current screen. Navigation is just assigning vm.screen, and
 * Compose recomposes when those values change. Each resume on Home also triggers vm.refresh().
 */
package io.obvelia.installer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.obvelia.installer.ui.BrandMark
import io.obvelia.installer.ui.ByomTheme
import io.obvelia.installer.ui.EnrollScreen
import io.obvelia.installer.ui.GuideScreen
import io.obvelia.installer.ui.HomeScreen
import io.obvelia.installer.ui.LoginScreen
import io.obvelia.installer.ui.SettingsScreen
import java.security.Security
import org.conscrypt.Conscrypt

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install Conscrypt as the most preferred security provider.
        if (Security.getProvider("Conscrypt") == null) {
            Security.insertProviderAt(Conscrypt.newProvider(), 1)
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This refreshes data only when the user comes back to Home, for example after leaving the
        // app, and never while another screen is open.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && vm.screen == Screen.Home) vm.refresh()
        })
        setContent {
            ByomTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Binding the state to a lets the SignedIn branch read a.info through a smart
                    // cast.
                    when (val a = vm.auth) {
                        AuthState.Loading -> Column(
                            // Splash shown while the sign-in state loads.
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            BrandMark(size = 72.dp)
                            CircularProgressIndicator()
                        }
                        AuthState.SignedOut -> LoginScreen(vm)
                        is AuthState.SignedIn -> when (val s = vm.screen) {
                            Screen.Home -> HomeScreen(vm, a.info)
                            Screen.Settings -> {
                                // This handler sends back presses to Home instead of closing the
                                // activity. Home has no handler, so back from Home uses the
                                // default behaviour.
                                BackHandler { vm.screen = Screen.Home }
                                SettingsScreen(vm, a.info)
                            }
                            Screen.Welcome -> {
                                // Sign-in while signed in; signing in replaces the session.
                                BackHandler { vm.screen = Screen.Home }
                                LoginScreen(vm)
                            }
                            is Screen.Guide -> {
                                BackHandler { vm.screen = Screen.Home }
                                // A non-null s.then means the guide leads into enrolling, so the
                                // button label changes and s.then is passed to finishGuide.
                                GuideScreen(if (s.then != null) "Start enrolling" else "Done") {
                                    vm.finishGuide(s.then)
                                }
                            }
                            is Screen.Enroll -> {
                                // When enrolling ends, the app goes Home and reloads. The trailing
                                // lambda starts enrolling again with the same profile.
                                EnrollScreen(vm.api, s.profile, s.attempt, {
                                    vm.screen = Screen.Home
                                    vm.refresh()
                                }) { vm.enrollAnother(s.profile) }
                            }
                        }
                    }
                }
            }
        }
    }
}
