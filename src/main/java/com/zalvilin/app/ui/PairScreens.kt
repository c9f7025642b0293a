package com.zalvilin.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zalvilin.app.AppViewModel
import java.net.URLEncoder

// QR'ı yerelde üretiyoruz; hata olursa null döner.
private fun generateQrBitmap(text: String, sizePx: Int = 480): Bitmap? = try {
    // The matrix is sizePx by sizePx, and any exception from encoding or bitmap creation becomes
    // null, so the TV screen falls through to its busy or retry branch.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx)
    // RGB_565 has no alpha and uses 2 bytes per pixel, so the default 480 px bitmap is 480*480*2 =
    // 460800 bytes.
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
    // Copies the matrix one pixel at a time, which is 230400 setPixel calls at 480 px, with the
    // same x, y indexing on both sides.
    for (x in 0 until sizePx) for (y in 0 until sizePx) {
        bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }
    bmp
} catch (e: Exception) { null }

/** "Kumandayla Eşleştir" (TV'de) — karekodla / 6 haneli kodla telefonu bağla. */
@Composable
fun PairTvScreen(vm: AppViewModel) {
    // The Unit key starts pairing once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.startTvPairing() }
    // Ekrandan (başarıyla eşleşmeden) çıkınca oturumu iptal et.
    DisposableEffect(Unit) {
        // A paired session is not stopped here, so it outlives this screen.
        onDispose { if (!vm.remotePaired) vm.stopTvPairing() }
    }
    val code = vm.remoteCode
    // The link is rebuilt only when the code changes. The backend URL is form-encoded so its ':'
    // and '/' stay inside the server parameter.
    val deepLink = remember(code) { code?.let { "tvplayer://pair?code=$it&server=${URLEncoder.encode(vm.backendUrl, "UTF-8")}" } }
    // The costly QR loop reruns only when the link changes, and it yields null while there is no
    // code.
    val qr = remember(deepLink) { deepLink?.let { generateQrBitmap(it) } }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Back follows the same rule as disposal: it stops only an unpaired session, and it does
        // so before popping.
        TopBar("Kumandayla Eşleştir", onBack = { if (!vm.remotePaired) vm.stopTvPairing(); vm.pop() })
        Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // Branches are checked in order: paired, then QR ready, then busy, then the error with
            // a retry.
            if (vm.remotePaired) {
                Text("✅ Telefon bağlandı", color = Palette.Text, fontSize = 22.sp)
                Text(
                    "Telefonunuzda bir kanal, film veya dizi seçtiğinizde burada tam ekran açılacak.\n" +
                        "Bağlantı arka planda açık kalır; istediğiniz kadar kanal değiştirebilirsiniz.",
                    color = Palette.Muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp)
                )
                // Unlike back or disposal, "Tamam" stops the session even after pairing.
                Button(onClick = { vm.stopTvPairing(); vm.pop() }, modifier = Modifier.padding(top = 20.dp)) { Text("Tamam") }
            } else if (qr != null && code != null) {
                Image(qr.asImageBitmap(), contentDescription = "Eşleştirme karekodu", modifier = Modifier.size(260.dp))
                // The plain digits are for manual entry on the phone when scanning isn't possible.
                Text(code, color = Palette.Text, fontSize = 34.sp, modifier = Modifier.padding(top = 16.dp))
                Text(
                    "Telefonunuzda aynı uygulamayı açın: kameranızla bu kodu okutun,\n" +
                        "ya da \"TV'ye Bağlan\" ekranından 6 haneli kodu elle girin.",
                    color = Palette.Muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp)
                )
            } else if (vm.remoteBusy) {
                LoadingBox("Kod oluşturuluyor…")
            } else {
                // Falls back to a generic message when remoteError is null, and retry starts a
                // fresh pairing request.
                CenterMessage(vm.remoteError ?: "Kod oluşturulamadı.") { RetryButton { vm.startTvPairing() } }
            }
        }
    }
}

/** "TV'ye Bağlan" (telefonda) — TV'deki kodu gir. */
@Composable
fun PairRemoteScreen(vm: AppViewModel) {
    // rememberSaveable keeps the typed digits across configuration changes such as rotation.
    var code by rememberSaveable { mutableStateOf("") }
    val connected = vm.tvRemoteSession   // bağlıysa TV'nin gösterdiği 6 haneli kod

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar("TV'ye Bağlan", onBack = { vm.pop() })
        Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // A non-null session replaces the entry form with the connection status.
            if (connected != null) {
                Text("📺 TV'ye bağlısınız", color = Palette.Text, fontSize = 20.sp)
                Text("Kod: $connected", color = Palette.Muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                Text(
                    "Artık bir kanal, film veya dizi seçtiğinizde TV'de tam ekran açılır.",
                    color = Palette.Muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
                )
                Button(onClick = { vm.disconnectRemote() }) { Text("Bağlantıyı kes") }
            } else {
                Text(
                    "TV'nizdeki \"Kumandayla Eşleştir\" ekranındaki karekodu kameranızla okutun,",
                    color = Palette.Muted, fontSize = 13.sp, textAlign = TextAlign.Center
                )
                Text(
                    "ya da 6 haneli kodu aşağıya girin:",
                    color = Palette.Muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp, bottom = 14.dp)
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { v -> if (v.length <= 6 && v.all { it.isDigit() }) code = v },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    label = { Text("TV'deki 6 haneli kod") },
                    modifier = Modifier.widthIn(max = 220.dp).fillMaxWidth()
                )
                // This is the same remoteError the TV screen uses, so it shows whatever the last
                // claim attempt reported.
                vm.remoteError?.let {
                    Text(it, color = Palette.Red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
                // Enabled only at exactly 6 digits and while no request is in flight, so this
                // button cannot send a second claim during a pending one.
                Button(
                    onClick = { vm.claimRemote(code) },
                    enabled = code.length == 6 && !vm.remoteBusy,
                    modifier = Modifier.padding(top = 16.dp)
                ) { Text(if (vm.remoteBusy) "Bağlanıyor…" else "Bağlan") }
            }
        }
    }
}
