/*
 * Holds the signed-in user; displayName falls back to the email's local part.
 */
package io.obvelia.installer.data

data class SessionUser(val id: String, val email: String, val name: String) {
    val displayName: String get() = name.ifBlank { email.substringBefore("@") }
}
