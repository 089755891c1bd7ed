package io.obvelia.installer.flow

import kotlinx.coroutines.CoroutineScope

// Coroutine body that looks up the connect port after pairing.
internal class DidPairAction(`$this`: EnrollmentViewModel) : suspend (CoroutineScope) -> Unit {
    private var `$this`: EnrollmentViewModel = `$this`

    override suspend fun invoke(scope: CoroutineScope) {
        `$this`.lookupConnectPort(true)
    }
}
