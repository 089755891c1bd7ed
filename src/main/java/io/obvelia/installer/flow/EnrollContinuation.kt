@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.obvelia.installer.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension frame of EnrollmentViewModel.enroll; resuming re-enters enroll with this frame.
internal class EnrollContinuation(
    viewModel: EnrollmentViewModel,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var viewModel: EnrollmentViewModel = viewModel

    var label: Int = 0

    var `I$0`: Int = 0
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var `L$2`: Any? = null
    var `L$3`: Any? = null
    var `L$4`: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        // A suspend function reference takes the continuation as its last argument.
        return (viewModel::enroll as (Continuation<Any?>) -> Any?)(this)
    }
}
