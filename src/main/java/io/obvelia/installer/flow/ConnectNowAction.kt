package io.obvelia.installer.flow

import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs EnrollmentViewModel.connect.
internal class ConnectNowAction(`$this`: EnrollmentViewModel) : suspend (CoroutineScope) -> Unit {
    private var `$this`: EnrollmentViewModel = `$this`

    override suspend fun invoke(scope: CoroutineScope) {
        `$this`.connect()
    }
}
