package io.obvelia.installer.flow

import kotlinx.coroutines.CoroutineScope

// Coroutine body that disconnects the ADB session.
internal class DisconnectAction(`$this`: EnrollmentViewModel) : suspend (CoroutineScope) -> Unit {
    private var `$this`: EnrollmentViewModel = `$this`

    override suspend fun invoke(scope: CoroutineScope) {
        `$this`.adb.disconnect()
    }
}
