/*
 * Undoes a keep-screen-on flag when Compose disposes the effect that returns this object.
 */
package io.obvelia.installer.ui

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Clears the keep-screen-on flag when the enroll step leaves the composition. */
class EnrollStepDispose(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // If the activity or its window is null, nothing is cleared.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
