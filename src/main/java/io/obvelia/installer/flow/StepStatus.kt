/*
 * Six states for a step; FlowStep starts every step at PENDING unless given another status.
 */
package io.obvelia.installer.flow

/** Live state of one flow step. */
enum class StepStatus {
    PENDING,   // not started yet (queued)
    RUNNING,   // the installer is working on it now
    PASSED,    // verified OK
    WARNING,   // passed with a caveat the user should note
    FAILED,    // blocked
    SKIPPED,   // intentionally not needed
}
