/*
 * Draws a centred, scrollable sign-in form that gathers a server address, username and password,
 * then passes them to the view model's login call. In register mode it passes them to the register
 * call instead, along with a repeated password and a second username and password pair. Every
 * field value lives in local remembered state. The view model's busy, error and info values drive
 * the button's spinner, its enabled state and the messages below the fields. Register mode can
 * only be turned on by the toggle button, which is composed only when SHOW_REGISTER is true, so
 * with the flag as set the form always stays in login mode.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvilin.app.AppViewModel

/** Kullanıcı kaydı geçişini gösteren bayrak. */
private const val SHOW_REGISTER = false

@Composable
fun LoginScreen(vm: AppViewModel) {
    // This flag switches on the three extra fields, changes the subtitle and button labels, and
    // decides which view model call the button makes.
    var registerMode by remember { mutableStateOf(false) }
    // The field is seeded from vm.backendUrl once, when first remembered, so later changes to
    // backendUrl do not refresh what the field shows.
    var server by remember { mutableStateOf(vm.backendUrl) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var xUser by remember { mutableStateOf("") }
    var xPass by remember { mutableStateOf("") }

    Box(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 440dp cap keeps the form from stretching on wide screens. Vertical scrolling keeps
        // the extra register fields and the button reachable on short screens.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("TV Player", color = Palette.Text, fontSize = 30.sp)
            Text(
                if (registerMode) "Yeni hesap oluştur" else "IPTV kullanıcı adı ve şifrenle giriş yap",
                color = Palette.Muted,
                fontSize = 14.sp
            )

            OutlinedTextField(
                value = server,
                onValueChange = { server = it },
                label = { Text("IPTV sunucusu (host[:port])") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Kullanıcı adı") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Şifre") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )

            // When register mode is switched off, these fields leave the layout but their
            // remembered values remain and reappear when the mode is switched back on.
            if (registerMode) {
                OutlinedTextField(
                    value = password2,
                    onValueChange = { password2 = it },
                    label = { Text("Şifre (tekrar)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                OutlinedTextField(
                    value = xUser,
                    onValueChange = { xUser = it },
                    label = { Text("Xtream IPTV kullanıcı adın") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = xPass,
                    onValueChange = { xPass = it },
                    label = { Text("Xtream IPTV şifren") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation()
                )
            }

            // Error and info are independent, so both messages can appear at once.
            vm.error?.let {
                Text(it, color = Palette.Red, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            vm.info?.let {
                Text(it, color = Palette.Gold, fontSize = 13.sp, textAlign = TextAlign.Center)
            }

            // Only the server, username and password gate the button. Register mode can submit
            // with the second password and the extra pair blank. Blank means empty or whitespace
            // only, but non-blank values are passed on untrimmed.
            val enabled = !vm.busy && server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
            Button(
                onClick = {
                    if (registerMode) {
                        // For example, a password of "abc" with a repeat of "" sets the error and
                        // skips the register call entirely.
                        if (password != password2) {
                            vm.error = "Şifreler eşleşmiyor."
                        } else {
                            // On success the trailing lambda returns the form to login mode and
                            // clears both password fields. The server and username stay filled in
                            // for the login that follows.
                            vm.register(server, username, password, xUser, xPass, "") {
                                // Başarı → giriş ekranına dön
                                registerMode = false
                                password = ""
                                password2 = ""
                            }
                        }
                    } else {
                        // Login receives only the three gated values.
                        vm.login(server, username, password)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled
            ) {
                // While busy, the spinner replaces the label, and the button is also disabled
                // through the enabled value.
                if (vm.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(2.dp),
                        color = Palette.Text,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(if (registerMode) "Kayıt ol" else "Giriş yap")
                }
            }

            if (SHOW_REGISTER) {
                // Clearing the view model's error and info here stops messages from one mode
                // carrying over into the other.
                TextButton(onClick = {
                    registerMode = !registerMode
                    vm.error = null
                    vm.info = null
                }) {
                    Text(if (registerMode) "Zaten hesabım var — giriş yap" else "Hesabım yok — kayıt ol")
                }
            }
        }
    }
}
