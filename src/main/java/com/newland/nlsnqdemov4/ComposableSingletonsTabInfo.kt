/*
 * Shows device hardware identifiers as a card inside a lazy list item. HardwareInfoItem draws a
 * full-width card in the theme's surfaceVariant color and fills it by calling
 * HardwareInfoCardContent. That function lays out a title and then label and value rows for the
 * MAC addresses and IMEIs. Each value is read from DeviceInfoUtils while composing, without
 * remember, so the reads run again on each recomposition. A null value shows as N/A, except for
 * Ethernet, whose row is left out.
 */
package com.newland.nlsnqdemov4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.HardwareInfoItem() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        // The Card's content lambda is a ColumnScope, which is why this private ColumnScope
        // extension can be called here.
        HardwareInfoCardContent()
    }
}

@Composable
private fun ColumnScope.HardwareInfoCardContent() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Hardware Info",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        val wifiMac = DeviceInfoUtils.getWifiMacAddress()
        InfoRow("Wi-Fi MAC", wifiMac ?: "N/A")

        val btMac = DeviceInfoUtils.getBluetoothMacAddress()
        InfoRow("Bluetooth MAC", btMac ?: "N/A")

        // Ethernet row is shown only when an address is available
        val ethernetMac = DeviceInfoUtils.getEthernetMacAddress() ?: "N/A"
        // This compares against the fallback, so a null address removes the row rather than
        // showing "N/A" as the other rows do.
        if (ethernetMac != "N/A") {
            InfoRow("Ethernet MAC", ethernetMac)
        }

        val imei1 = DeviceInfoUtils.getImei1()
        InfoRow("IMEI 1", imei1 ?: "N/A")

        val imei2 = DeviceInfoUtils.getImei2()
        InfoRow("IMEI 2", imei2 ?: "N/A")
    }
}
