/*
 * Wraps EnrollmentViewModel.connect as a suspend CoroutineScope block, the shape that launch
 * takes; the scope is unused.
 */
package io.obvelia.installer.flow

import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs EnrollmentViewModel.connect.
internal class ConnectNowAction(private val viewModel: EnrollmentViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.connect()
    }
}
