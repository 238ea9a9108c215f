/*
 * Renders the ID tab from the NLSViewModel's ID state: the latest parsed ID with a photo slot, or
 * the raw barcode when nothing was parsed, and below it a scrollable list of earlier scans. The
 * photo slot first checks the camera permission, then starts the system camera. The returned
 * thumbnail is run through ImageUtils.processImage and handed to saveLocalIdImage, keyed on an ID
 * number taken from the parsed data or the barcode. The file also turns a parsed IdInfo into one
 * CSV line, quoting any field that needs it.
 */
package com.newland.nlsnqdemov4

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

@Composable
fun IdsTab() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the same
    // object survives recomposition and holds the state read below.
    val vm: NLSViewModel = viewModel()
    // Each collectAsState turns a flow into Compose state, so any new emission recomposes the
    // parts of the tab that read it.
    val idHistory by vm.idHistory.collectAsState()
    val lastId by vm.lastId.collectAsState()
    val idInfoHistory by vm.idInfoHistory.collectAsState()
    val lastIdInfo by vm.lastIdInfo.collectAsState()
    val lastIdImage by vm.lastIdImage.collectAsState()
    val context = LocalContext.current

    // Captura pela câmera do sistema; a miniatura volta no extra "data"
    val takePhotoLauncher = rememberLauncherForActivityResult(
        object : ActivityResultContract<Void?, Bitmap?>() {
            // No EXTRA_OUTPUT URI is passed, so the camera app returns only a small thumbnail
            // bitmap in the result extras instead of writing a full image file.
            override fun createIntent(context: Context, input: Void?): Intent {
                return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            }

            override fun parseResult(resultCode: Int, intent: Intent?): Bitmap? {
                // A cancelled or failed capture yields null. The safe cast also yields null when
                // the "data" extra is missing or is not a Bitmap, so the result callback ignores
                // that capture.
                if (resultCode != Activity.RESULT_OK) return null
                return intent?.extras?.get("data") as? Bitmap
            }
        }
    ) { bmp: Bitmap? ->
        if (bmp != null) {
            // processa e salva como imagem da última identificação
            val bytes = ImageUtils.processImage(bmp)
            // The storage key falls back in order: number, then nuid, then the raw barcode. For
            // example, with number null and nuid "123", the image is saved under "123".
            val idNumber = lastIdInfo?.number
                ?: lastIdInfo?.nuid
                ?: lastId?.barcode1

            // A null or blank key means the captured photo is dropped without saving. The
            // symbology ID falls back to 0 when no raw scan exists.
            if (!idNumber.isNullOrBlank()) {
                vm.saveLocalIdImage(
                    idNumber,
                    bytes,
                    lastId?.barcode1,
                    lastId?.symbologyId ?: 0
                )
            }
        }
    }

    // When the user grants the permission, the camera opens at once. A denial does nothing, and
    // the button stays visible.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) takePhotoLauncher.launch()
        }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Last ID's",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // There are three display states: parsed ID details when present, otherwise the
                // last raw barcode, otherwise dash placeholders.
                if (lastIdInfo != null) {
                    // Properties read through a delegate cannot be smart-cast, so the null check
                    // above has to be re-asserted with !!.
                    val info = lastIdInfo!!

                    // Container com 2 cards lado a lado
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                    ) {
                        // CARD ESQUERDO — foto ou botão para capturá-la
                        Card(
                            modifier = Modifier
                                .weight(0.4f)
                                .fillMaxHeight()
                                .padding(end = 8.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            // The Row above has IntrinsicSize.Min height, and this card fills that
                            // height, so the photo card matches the taller details card. The 0.4
                            // and 0.6 weights split the width between the two cards.
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .padding(8.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The capture button shows only while the view model has no image
                                // for the last ID. Once an image arrives, the photo replaces the
                                // button.
                                if (lastIdImage != null) {
                                    AsyncImage(
                                        model = lastIdImage,
                                        contentDescription = "ID Person Photo",
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    // The permission is checked on every tap. If it is already
                                    // granted, the camera opens directly. Otherwise the request
                                    // goes through permissionLauncher, whose callback opens the
                                    // camera.
                                    Button(
                                        onClick = {
                                            if (ContextCompat.checkSelfPermission(
                                                    context,
                                                    Manifest.permission.CAMERA
                                                ) == PackageManager.PERMISSION_GRANTED
                                            ) {
                                                takePhotoLauncher.launch()
                                            } else {
                                                permissionLauncher.launch(Manifest.permission.CAMERA)
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Text("Take Photo")
                                    }
                                }
                            }
                        }

                        // CARD DIREITO — Identificação
                        Card(
                            modifier = Modifier.weight(0.6f),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            Column(Modifier.padding(8.dp)) {
                                // A missing field is shown as an em dash, so every row stays in
                                // place even on partial parses.
                                InfoRow("Type", info.type ?: "—")
                                InfoRow("NUID", info.nuid ?: "—")
                                InfoRow("Number", info.number ?: "—")
                                InfoRow("Issuing", info.issuing ?: "—")
                                InfoRow("Nationality", info.nationality ?: "—")
                                InfoRow("Expiration", info.expiration ?: "—")
                                InfoRow("Birth", info.birth ?: "—")
                                InfoRow("Last Name", info.lastName ?: "—")
                                InfoRow("Family Name", info.familyName ?: "—")
                                InfoRow("First Name", info.firstName ?: "—")
                                InfoRow("Middle Name", info.middleName ?: "—")
                                // Unlike the other fields, Gender is left out entirely when it is
                                // null or blank.
                                if (!info.gender.isNullOrBlank()) InfoRow("Gender", info.gender)
                                InfoRow("Time", formatTime(info.timestamp))
                            }
                        }
                    }

                } else if (lastId != null) {
                    // The !! is needed for the same delegate smart-cast limit as above.
                    val data = lastId!!
                    InfoRow("Content", data.barcode1)
                    // The numeric symbology ID is shown through NlsConstants.symbologyName instead
                    // of as a raw number.
                    InfoRow("Type", NlsConstants.symbologyName(data.symbologyId))
                    InfoRow("Time", formatTime(data.timestamp))
                } else {
                    // These placeholders show before any ID has been scanned.
                    InfoRow("Content", "—")
                    InfoRow("Type", "—")
                    InfoRow("Time", "—")
                }
            }
        }

        // --- Lista de identificações anteriores ---
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The LazyColumn's weight(1f) gives the list all the height left below the card, so a
            // long history scrolls inside it. Each entry shows only the raw barcode fields, not
            // parsed details.
            items(idHistory) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(8.dp)) {
                        InfoRow("Content", item.barcode1)
                        InfoRow("Type", NlsConstants.symbologyName(item.symbologyId))
                        InfoRow("Time", formatTime(item.timestamp))
                    }
                }
            }
        }
    }
}

/**
 * Builds one line of twelve comma-separated fields in a fixed order, with no header and no line
 * terminator. A null field becomes an empty column, so the column positions never shift; for
 * example, a null nuid produces "type,,number,...".
 */
fun idInfoToCsv(info: IdParser.IdInfo): String {
    return listOf(
        info.type,
        info.nuid,
        info.number,
        info.issuing,
        info.nationality,
        info.expiration,
        info.birth,
        info.lastName,
        info.familyName,
        info.firstName,
        info.middleName,
        info.gender
    ).joinToString(",") { escapeCsv(it) }
}

/**
 * A field is quoted when it contains a comma, quote, CR or LF, and any inner quotes are doubled.
 * For example, a,"b becomes "a,""b", while plain text and null (which becomes empty) pass through
 * unquoted.
 */
private fun escapeCsv(value: String?): String {
    val text = value ?: ""
    return if (text.contains(',') || text.contains('"') || text.contains('\n') || text.contains('\r')) {
        "\"" + text.replace("\"", "\"\"") + "\""
    } else text
}
