package io.obvelia.installer.flow

/**
 * Thrown to fail a step with a human-readable reason.
 */
class StepFailure(val step: String, val reason: String) : Exception(reason)
