package io.obvelia.installer.flow

import kotlinx.coroutines.CoroutineScope

// Coroutine body that looks up the connect port after pairing.
internal class DidPairAction(private val viewModel: EnrollmentViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.lookupConnectPort(true)
    }
}
