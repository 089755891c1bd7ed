package io.obvelia.installer.data

/** An error returned by the API, with its HTTP status and error code. */
class ApiException(val status: Int, val code: String, message: String) : Exception(message) {
    /** True for a 401 status or a `signed_out` error code. */
    val isAuthFailure: Boolean get() = status == 401 || code == "signed_out"
}
