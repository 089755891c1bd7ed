package io.obvelia.installer.flow

/**
 * One step in the connection flow the installer walks the user through.
 * The flow is a list of these, each showing its status and evidence.
 */
data class FlowStep(
    val id: String,
    val title: String,
    /** One line of verified evidence / detail shown next to the status. */
    val detail: String = "",
    val status: StepStatus = StepStatus.PENDING,
    /** Fractional progress for a running step (0f..1f); null when not measurable. */
    val progress: Float? = null,
)
