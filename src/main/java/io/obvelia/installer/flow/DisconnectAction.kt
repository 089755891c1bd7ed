package io.obvelia.installer.flow

import kotlinx.coroutines.CoroutineScope

// Coroutine body that disconnects the ADB session.
internal class DisconnectAction(private val viewModel: EnrollmentViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.adb.disconnect()
    }
}
