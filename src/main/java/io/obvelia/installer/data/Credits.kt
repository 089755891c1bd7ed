package io.obvelia.installer.data

/** `capRemaining` is null when the API sends no value for it. */
data class Credits(val available: Int, val capRemaining: Int?)
