/*
 * Holds the organization fields that SessionInfo.parse reads, all of them required.
 */
package io.obvelia.installer.data

data class SessionOrg(val id: String, val code: String, val name: String)
