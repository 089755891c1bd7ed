/*
 * The sign-in screen: organisation code, email and password, the first two prefilled with the last
 * ones used. An empty field is caught before any request; otherwise vm.login runs in a coroutine
 * while the button is disabled and shows a spinner. A refused sign-in shows the ApiException's
 * message; before that, vm.homeError (an error bootstrap kept the session through) shows here.
 */
package io.obvelia.installer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import io.obvelia.installer.AppViewModel
import io.obvelia.installer.data.ApiException
import kotlinx.coroutines.launch

/**
 * The remembered values live as long as this screen stays composed; leaving and returning starts
 * them again from the store, with an empty password and no local error.
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    // The remember initializer runs once per composition of the screen, so a later change to the
    // stored org code doesn't reach this field while it is shown.
    var orgCode by remember { mutableStateOf(vm.store.getLastOrgCode()) }
    var email by remember { mutableStateOf(vm.store.getLastEmail()) }
    var password by remember { mutableStateOf("") }
    // busy disables all three fields and the button and swaps the label for a spinner; it is set
    // before the launch and cleared in finally, so a refusal or any other exception re-enables the
    // form.
    var busy by remember { mutableStateOf(false) }
    // Only this screen's own message; while it is null, vm.homeError shows instead, so a local
    // message always hides it, and clearing it on a new attempt lets vm.homeError show again if
    // that is still set.
    var error by remember { mutableStateOf<String?>(null) }

    // verticalScroll with imePadding keeps the lower fields and the button reachable while the
    // keyboard covers part of the window.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        BrandMark(72.dp)
        Text("Sign in", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        (error ?: vm.homeError)?.let { ErrorBanner(it) }
        OutlinedTextField(
            orgCode, { orgCode = it }, Modifier.fillMaxWidth(), enabled = !busy,
            label = { Text("Organisation code") }, singleLine = true,
        )
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), enabled = !busy,
            label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy,
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(
            onClick = {
                if (orgCode.isBlank() || email.isBlank() || password.isEmpty()) {
                    // Org code and email are refused when blank, so "   " counts as empty, but the
                    // password only when empty, since a password of spaces is sent as typed and
                    // never trimmed.
                    error = "Enter your organisation code, email and password."
                } else {
                    busy = true
                    // Cleared so an earlier refusal doesn't stay on screen during the new attempt.
                    error = null
                    // The view model's scope, not this screen's: a successful login leaves this
                    // screen at once, while vm.login still loads profiles and flushes the outbox.
                    vm.viewModelScope.launch {
                        try {
                            // The org code and email are trimmed only here, so the fields keep
                            // exactly what was typed.
                            vm.login(orgCode.trim(), email.trim(), password)
                        } catch (e: ApiException) {
                            // Only an ApiException becomes a message here; if its message is null,
                            // error stays null and vm.homeError, if any, is what shows.
                            error = e.message
                        } finally {
                            // Runs after success, refusal and any other exception alike.
                            busy = false
                        }
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            // The 22 dp spinner fits inside the 50 dp button, so the button keeps its size while
            // busy.
            if (busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text("Sign in")
        }
    }
}
