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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Customers: every customer ID saved locally with its photo.
 */
@Composable
fun TabAllCustomers() {
    val vm: NLSViewModel = viewModel()
    val lastIdImage by vm.lastIdImage.collectAsState()
    val context = LocalContext.current
    var customers by remember { mutableStateOf(emptyList<CustomerData>()) }

    // A photo saved for the current ID changes lastIdImage, so the table is read again then; the
    // tab stays composed while hidden and so shows the newest rows when opened.
    LaunchedEffect(lastIdImage) {
        customers = withContext(Dispatchers.IO) { LocalDatabaseHelper(context).getAllCustomers() }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text("Saved Customers (${customers.size})", style = MaterialTheme.typography.titleMedium)
        }
        items(customers) { customer ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Row(Modifier.padding(8.dp)) {
                    if (customer.imageBytes != null) {
                        AsyncImage(
                            model = customer.imageBytes,
                            contentDescription = "Customer Photo",
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                    Column(Modifier.padding(start = 8.dp)) {
                        InfoRow("ID Number", customer.idNumber)
                        InfoRow("Type", NlsConstants.symbologyName(customer.symbologyId))
                        InfoRow("Raw Data", customer.rawData ?: "—")
                    }
                }
            }
        }
    }
}
