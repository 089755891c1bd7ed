/*
 * Three sign-in states, where only SignedIn carries the session info.
 */
package io.obvelia.installer

import io.obvelia.installer.data.SessionInfo

sealed interface AuthState {
    data object Loading : AuthState
    data class SignedIn(val info: SessionInfo) : AuthState
    data object SignedOut : AuthState
}
