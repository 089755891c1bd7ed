/*
 * Holds the installer's app state as Compose-observable properties and drives it through an Api
 * backed by a SessionStore. On creation it launches bootstrap, which moves auth from Loading to
 * SignedIn or SignedOut. Login and refresh reload profiles and flush pending work. An auth failure
 * leads to signOut, which clears profiles and returns to Home. Each move to the Enroll screen gets
 * a fresh attempt number.
 */
package io.obvelia.installer

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.obvelia.installer.data.Api
import io.obvelia.installer.data.ApiException
import io.obvelia.installer.data.MdmProfile
import io.obvelia.installer.data.SessionInfo
import io.obvelia.installer.data.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val store = SessionStore(app)
    val api = Api(store)

    /**
     * Stays Loading until bootstrap decides, and only this class can change it.
     */
    var auth: AuthState by mutableStateOf(AuthState.Loading); private set
    var screen: Screen by mutableStateOf(Screen.Home)
    var profiles: List<MdmProfile> by mutableStateOf(emptyList()); private set
    var loadingProfiles by mutableStateOf(false); private set
    var homeError: String? by mutableStateOf(null)

    /** Bumps on each visit to the enroll screen so every visit gets a new attempt number. */
    private var attempts = 0

    init {
        viewModelScope.launch { bootstrap() }
    }

    /**
     * Null unless signed in, so refresh does nothing while signed out.
     */
    val session: SessionInfo? get() = (auth as? AuthState.SignedIn)?.info

    private suspend fun bootstrap() {
        if (!api.hasSession) {
            auth = AuthState.SignedOut
            return
        }
        try {
            val info = api.me()
            auth = AuthState.SignedIn(info)
            loadProfiles()
            api.flushPending()
        } catch (e: ApiException) {
            // An auth failure or one of these membership or suspension codes clears the stored
            // session before auth shows signed out.
            if (e.isAuthFailure || e.code in setOf(
                    "not_member", "member_disabled", "user_suspended", "org_suspended")
            ) {
                api.signOut()
                auth = AuthState.SignedOut
            } else {
                // Other errors: keep the stored session, but show the error.
                homeError = e.message
                auth = AuthState.SignedOut
            }
        }
    }

    suspend fun login(orgCode: String, email: String, password: String) {
        val info = api.login(orgCode, email, password)
        auth = AuthState.SignedIn(info)
        screen = Screen.Home
        loadProfiles()
        api.flushPending()
    }

    /** Re-fetch session and profiles. */
    fun refresh(): Job = viewModelScope.launch {
        if (session == null) return@launch
        try {
            api.flushPending()
            auth = AuthState.SignedIn(api.me())
            loadProfiles()
        } catch (e: ApiException) {
            if (e.isAuthFailure) signOut() else homeError = e.message
        }
    }

    private suspend fun loadProfiles() {
        loadingProfiles = true
        try {
            profiles = api.profiles()
            homeError = null
        } catch (e: ApiException) {
            // An auth failure signs out; other errors go to homeError, which a successful load
            // clears.
            if (e.isAuthFailure) signOut() else homeError = e.message
        } finally {
            loadingProfiles = false
        }
    }

    fun openProfile(profile: MdmProfile) {
        screen = if (store.hasSeenGuide) {
            // The pre-increment makes the first visit attempt 1, the next attempt 2, and so on.
            Screen.Enroll(profile, ++attempts)
        } else {
            Screen.Guide(profile)
        }
    }

    /**
     * Refresh credits and, once the refresh has returned, bring up the enroll screen again for the
     * same profile (a new attempt) only if there are credits left. Otherwise drop back to the home
     * screen.
     */
    fun enrollAnother(profile: MdmProfile) = viewModelScope.launch {
        refresh().join()
        // With no session or no credits data, left is 0 and the screen returns to Home.
        val left = session?.credits?.available ?: 0
        screen = if (left > 0) Screen.Enroll(profile, ++attempts) else Screen.Home
    }

    /** Dismiss the one-time guide; jump into enrolling if we came from a profile. */
    fun finishGuide(then: MdmProfile?) {
        if (then != null) {
            // The guide is marked as seen only when leaving it toward a profile.
            store.hasSeenGuide = true
            screen = Screen.Enroll(then, ++attempts)
        } else {
            screen = Screen.Home
        }
    }

    fun signOut() {
        // Clears the stored session first, then resets profiles, screen and auth.
        api.signOut()
        profiles = emptyList()
        screen = Screen.Home
        auth = AuthState.SignedOut
    }
}
