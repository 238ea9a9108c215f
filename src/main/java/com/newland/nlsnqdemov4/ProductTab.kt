package com.newland.nlsnqdemov4

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.util.Locale

/**
 * Products: the last product scan and its lookup, with a form to add a product that was not
 * found or to edit the price and picture of one that was, and the earlier product scans.
 */
@Composable
fun ProductTab() {
    val vm: NLSViewModel = viewModel()
    val lastProd by vm.lastProd.collectAsState()
    val prodHistory by vm.prodHistory.collectAsState()
    val productState by vm.productState.collectAsState()
    val context = LocalContext.current

    // The form: null while closed, true to add a product that was not found, false to edit one.
    var adding by remember { mutableStateOf<Boolean?>(null) }
    var description by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var pictureBytes by remember { mutableStateOf<ByteArray?>(null) }

    // The camera's thumbnail, as TabIds takes it. A new product keeps the picture until Save; a
    // saved one gets it at once.
    val takePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        val barcode = lastProd?.barcode1
        if (bmp != null && barcode != null) {
            val bytes = ImageUtils.processImage(bmp)
            if (adding == true) pictureBytes = bytes else vm.updateLocalProductImage(barcode, bytes)
        }
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) takePhotoLauncher.launch(null)
        }

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Last Product", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
                    InfoRow("Code", lastProd?.barcode1 ?: "—")
                    InfoRow("Type", lastProd?.let { NlsConstants.symbologyName(it.symbologyId) } ?: "—")
                    InfoRow("Time", lastProd?.let { formatTime(it.timestamp) } ?: "—")
                }
            }
        }

        // The add/edit form, above the lookup result while it is open.
        if (adding != null) item {
            val found = (productState as? NLSViewModel.ProductUiState.Success)?.item
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (adding == true) Text("Add Product", style = MaterialTheme.typography.titleMedium)
                    else ComposableSingletonsTabProdKt.setPriceTitle()
                    if (adding == true) {
                        OutlinedTextField(
                            value = description,
                            onValueChange = { description = it },
                            label = { Text("Description") }
                        )
                    }
                    OutlinedTextField(
                        value = price,
                        onValueChange = { price = it },
                        label = ComposableSingletonsTabProdKt.priceLabel
                    )
                    OutlinedButton(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                takePhotoLauncher.launch(null)
                            } else {
                                permissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        },
                        content = ComposableSingletonsTabProdKt.pictureLabel
                    )
                    if (pictureBytes != null) Text("Picture taken")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                val barcode = lastProd?.barcode1
                                // A price that is not a number saves nothing and keeps the form open.
                                val value = price.trim().toDoubleOrNull()
                                if (barcode == null || value == null) {
                                    Toast.makeText(context, "Enter a valid price", Toast.LENGTH_SHORT).show()
                                } else {
                                    val title = if (adding == true) description.ifBlank { "No description" } else found?.title ?: "No description"
                                    val image = if (adding == true) pictureBytes else found?.localImageBytes
                                    if (vm.saveLocalProduct(barcode, title, value, image)) adding = null
                                    else Toast.makeText(context, "Failed to save", Toast.LENGTH_SHORT).show()
                                }
                            },
                            content = if (adding == true) ComposableSingletonsTabProdKt.saveLabel else ComposableSingletonsTabProdKt.setPriceLabel
                        )
                        TextButton(onClick = { adding = null }, content = ComposableSingletonsTabProdKt.cancelLabel)
                    }
                }
            }
        }

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.padding(16.dp)) {
                    when (val state = productState) {
                        NLSViewModel.ProductUiState.Idle -> Text("Scan a product barcode")
                        NLSViewModel.ProductUiState.Loading -> CircularProgressIndicator()
                        is NLSViewModel.ProductUiState.NotFound -> {
                            Text("Product not found: ${state.barcode}", color = MaterialTheme.colorScheme.error)
                            if (adding == null) Button(
                                onClick = {
                                    description = ""; price = ""; pictureBytes = null
                                    adding = true
                                },
                                content = ComposableSingletonsTabProdKt.addProductLabel
                            )
                        }
                        is NLSViewModel.ProductUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                        is NLSViewModel.ProductUiState.Success -> {
                            val item = state.item
                            // Local bytes first (a saved picture), else the first image address.
                            val image: Any? = item.localImageBytes ?: item.images?.firstOrNull()
                            if (image != null) {
                                AsyncImage(
                                    model = image,
                                    contentDescription = "Product Picture",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(160.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Fit
                                )
                            }
                            InfoRow("Title", item.title ?: "—")
                            InfoRow("Brand", item.brand ?: "—")
                            InfoRow("Description", item.description ?: "—")
                            InfoRow("Price", item.lowestRecordedPrice?.let { "$" + "%.2f".format(Locale.US, it) } ?: "—")
                            if (adding == null) Button(
                                onClick = {
                                    price = item.lowestRecordedPrice?.toString().orEmpty(); pictureBytes = null
                                    adding = false
                                },
                                content = ComposableSingletonsTabProdKt.editProductLabel
                            )
                        }
                    }
                }
            }
        }

        items(prodHistory) { item ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    InfoRow("Code", item.barcode1)
                    InfoRow("Type", NlsConstants.symbologyName(item.symbologyId))
                    InfoRow("Time", formatTime(item.timestamp))
                }
            }
        }
    }
}
