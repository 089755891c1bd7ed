@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.obvelia.installer.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension frame of EnrollmentViewModel.connect; resuming re-enters connect with this frame.
internal class ConnectContinuation(
    viewModel: EnrollmentViewModel,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)
    var viewModel: EnrollmentViewModel = viewModel

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        // A suspend function reference takes the continuation as its last argument.
        return (viewModel::connect as (Continuation<Any?>) -> Any?)(this)
    }
}
