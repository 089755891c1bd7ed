/*
 * The enroll screen of one attempt: a fresh EnrollmentViewModel keyed by the attempt, a top bar
 * with the profile's name, the close (or stop) button and the log, the current phase's inputs
 * (pairing by code or QR code, connect) and every step with its status and evidence. The screen
 * stays on while it is shown. Done offers Close and "Disconnect and enroll another".
 */
package io.obvelia.installer.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.obvelia.installer.data.Api
import io.obvelia.installer.data.MdmProfile
import io.obvelia.installer.flow.EnrollmentViewModel
import io.obvelia.installer.flow.FlowStep
import io.obvelia.installer.flow.Phase
import io.obvelia.installer.flow.StepStatus

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnrollScreen(api: Api, profile: MdmProfile, attempt: Int, onClose: () -> Unit, onAnother: () -> Unit) {
    val flow = viewModel(key = "enroll-$attempt") {
        EnrollmentViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!, api, profile)
    }
    val confirmStop = remember { mutableStateOf(false) }
    val showLog = remember { mutableStateOf(false) }
    val useQr = remember { mutableStateOf(false) }
    val activity = LocalContext.current as? Activity
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        EnrollStepDispose(activity)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { EnrollScreenProfileName(profile) },
                navigationIcon = { CloseButtonContent(flow, confirmStop, onClose) },
                actions = { LogButtonContent(showLog) },
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                Phase.entries.joinToString("  ›  ") { if (it == flow.phase) "[${it.title}]" else it.title },
                color = Brand,
                fontWeight = FontWeight.SemiBold,
            )
            if (flow.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            when (flow.phase) {
                Phase.PAIR -> PairStep(flow, useQr)
                Phase.CONNECT -> ConnectStep(flow)
                else -> {}
            }
            flow.steps.forEach { StepRow(it) }
            if (flow.phase == Phase.DONE) {
                Banner("${profile.name} is installed and manages the device.", Success)
                Button(EnrollScreenCloseAction(flow, onClose), Modifier.fillMaxWidth()) { Text("Close") }
                OutlinedButton(DisconnectAndAnotherAction(flow, onAnother), Modifier.fillMaxWidth()) {
                    Text("Disconnect and enroll another")
                }
            }
        }
    }

    if (showLog.value) {
        AlertDialog(
            onDismissRequest = { showLog.value = false },
            confirmButton = { TextButton({ showLog.value = false }) { Text("Hide log") } },
            title = { Text("Log") },
            text = { EnrollLogText(flow) },
        )
    }
    if (confirmStop.value) {
        AlertDialog(
            onDismissRequest = DismissConfirmStopAction(confirmStop),
            confirmButton = { TextButton(CancelEnrollAction(flow, confirmStop)) { Text("Stop") } },
            dismissButton = { TextButton(DismissConfirmStopAction(confirmStop)) { Text("Keep enrolling") } },
            title = { Text("Stop enrolling?") },
            text = { Text("The device may be left partly set up.") },
        )
    }
}

@Composable
private fun PairStep(flow: EnrollmentViewModel, useQr: MutableState<Boolean>) {
    if (useQr.value) {
        Text("On the device, tap Pair device with QR code and scan this code.")
        flow.qrText?.let { QrCode(it) }
        TextButton(CancelQrPairingAction(flow, useQr)) { Text("Pair with a code instead") }
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(ScanForPairingAction(flow), enabled = !flow.busy) { Text("Scan") }
        OutlinedButton(StartQrPairingAction(flow, useQr), enabled = !flow.busy) { Text("QR code") }
    }
    flow.pairingEndpoints.forEach { TextButton(PairSelectAction(flow, it)) { Text("${it.name}  ${it.label}") } }
    EndpointFields(flow)
    OutlinedTextField(
        flow.code, { flow.code = it }, Modifier.fillMaxWidth(), label = { Text("Pairing code") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Button(flow::pairWithCode, Modifier.fillMaxWidth(), enabled = !flow.busy) { Text("Pair") }
}

@Composable
private fun ConnectStep(flow: EnrollmentViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Devices found", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        TextButton(ConnectStepRescanAction(flow), enabled = !flow.busy) { Text("Rescan") }
    }
    flow.connectEndpoints.forEach { TextButton(ConnectStepSelectAction(flow, it)) { Text("${it.name}  ${it.label}") } }
    EndpointFields(flow)
    Button(flow::connectTyped, Modifier.fillMaxWidth(), enabled = !flow.busy) { Text("Connect") }
}

@Composable
private fun EndpointFields(flow: EnrollmentViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(flow.host, { flow.host = it }, Modifier.weight(2f), label = { Text("IP address") })
        OutlinedTextField(
            flow.port, { flow.port = it }, Modifier.weight(1f), label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}

@Composable
private fun StepRow(step: FlowStep) {
    val color = when (step.status) {
        StepStatus.PASSED -> Success
        StepStatus.WARNING -> Warning
        StepStatus.FAILED -> Danger
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (step.status == StepStatus.RUNNING && step.progress == null) CircularProgressIndicator(Modifier.size(20.dp))
        Column(Modifier.weight(1f)) {
            Text(step.title, fontWeight = FontWeight.SemiBold)
            if (step.detail.isNotEmpty()) Text(step.detail, style = MaterialTheme.typography.bodySmall)
            step.progress?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth()) }
        }
        Text(step.status.name.lowercase().replaceFirstChar { it.uppercase() }, color = color)
    }
}

/** Draws [text] as a QR code, one square per dark module. */
@Composable
private fun QrCode(text: String) {
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(240.dp).semantics { contentDescription = "Pairing QR code" }) {
        drawRect(Color.White)
        val cell = size.width / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
