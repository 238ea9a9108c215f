package com.newland.nlsnqdemov4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All Products: every product saved locally, by lookup or by hand.
 */
@Composable
fun TabAllProducts() {
    val vm: NLSViewModel = viewModel()
    val productState by vm.productState.collectAsState()
    val context = LocalContext.current
    var products by remember { mutableStateOf(emptyList<ProdItem>()) }

    // Every lookup and every save ends in a new product state, so the table is read again after
    // each; the tab stays composed while hidden and so shows the newest rows when opened.
    LaunchedEffect(productState) {
        products = withContext(Dispatchers.IO) { LocalDatabaseHelper(context).getAllProducts() }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text("Saved Products (${products.size})", style = MaterialTheme.typography.titleMedium)
        }
        items(products) { item ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Row(Modifier.padding(8.dp)) {
                    if (item.localImageBytes != null) {
                        AsyncImage(
                            model = item.localImageBytes,
                            contentDescription = "Product Picture",
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                    Column(Modifier.padding(start = 8.dp)) {
                        InfoRow("Code", item.ean ?: "—")
                        InfoRow("Description", item.title ?: "—")
                        InfoRow("Price", item.lowestRecordedPrice?.let { "$" + "%.2f".format(Locale.US, it) } ?: "—")
                    }
                }
            }
        }
    }
}
