@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.obvelia.installer.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension frame of EnrollmentViewModel.enroll; resuming re-enters enroll with this frame.
internal class EnrollContinuation(
    `$this`: EnrollmentViewModel,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var `$this`: EnrollmentViewModel = `$this`

    var label: Int = 0

    var `I$0`: Int = 0
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var `L$2`: Any? = null
    var `L$3`: Any? = null
    var `L$4`: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        // A suspend function reference takes the continuation as its last argument.
        return (`$this`::enroll as (Continuation<Any?>) -> Any?)(this)
    }
}
