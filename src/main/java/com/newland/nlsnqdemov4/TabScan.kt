/*
 * Shows a barcode tab with the latest scan and a scrolling history, both read from a shared
 * NLSViewModel, and offers to open scanned web links. A LaunchedEffect watches lastScannedNLS.
 * When a scan arrives with a timestamp it has not handled yet, it clears any open prompt or
 * browser and, if the first barcode is an http or https link, stores that link as a pending
 * prompt. Accepting the prompt moves the link into urlToOpen, which opens a full-screen WebView
 * dialog. The summary card and list read lastOther and otherHistory, which are separate flows from
 * the one that drives the prompt.
 */
package com.newland.nlsnqdemov4

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun BarcodeTab() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so other screens
    // under the same owner see the same flows.
    val model: NLSViewModel = viewModel()
    val otherHistory by model.otherHistory.collectAsState()
    val lastOther by model.lastOther.collectAsState()

    val globalLastScan by model.lastScannedNLS.collectAsState()
    var showUrlPrompt by remember { mutableStateOf<String?>(null) }
    var urlToOpen by remember { mutableStateOf<String?>(null) }
    // This holds the timestamp of the scan already handled, so the same scan is not prompted
    // twice. It lives in remember, so it resets when the tab leaves composition, and the current
    // last scan then counts as new again.
    var previousScanTimestamp by remember { mutableStateOf<Long?>(null) }

    // The effect restarts whenever globalLastScan changes by equality. The timestamp check below
    // decides whether the scan is actually new.
    LaunchedEffect(globalLastScan) {
        globalLastScan?.let { scan ->
            if (previousScanTimestamp == null || scan.timestamp != previousScanTimestamp) {
                urlToOpen = null
                showUrlPrompt = null
                if (scan.barcode1.startsWith("http://", ignoreCase = true) ||
                    scan.barcode1.startsWith("https://", ignoreCase = true)) {
                    showUrlPrompt = scan.barcode1
                }
                previousScanTimestamp = scan.timestamp
            }
        }
    }

    // Show the Dialog within the Composable's scope.
    if (showUrlPrompt != null) {
        // The confirm handler copies showUrlPrompt into urlToOpen before clearing it. In the
        // reverse order, urlToOpen would receive null and no browser would open.
        AlertDialog(
            onDismissRequest = { showUrlPrompt = null },
            confirmButton = { Button(onClick = { urlToOpen = showUrlPrompt; showUrlPrompt = null }, content = ComposableSingletonsTabScanKt.openLinkLabel) },
            dismissButton = { TextButton(onClick = { showUrlPrompt = null }, content = ComposableSingletonsTabScanKt.noLabel) },
            title = ComposableSingletonsTabScanKt.openWebsiteTitle,
            text = { Text("Do you want to open the following link in a browser?\n\n$showUrlPrompt") }
        )
    }

    // Back presses and outside taps are ignored, so only the close button sets urlToOpen to null.
    if (urlToOpen != null) {
        // Full screen WebView
        Dialog(
            onDismissRequest = { /* Can't dismiss via back/outside click */ },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
                // The factory runs once when this view enters composition, so the URL is loaded
                // only then. A new link always passes through null first, so each confirmed link
                // builds a fresh WebView.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            // The wide viewport and overview mode scale the page to fit the screen
                            // width.
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            settings.domStorageEnabled = true
                            // Pinch zoom enabled, on-screen zoom buttons hidden
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            settings.setSupportZoom(true)

                            // Setting a WebViewClient keeps link navigation inside this WebView
                            // instead of handing it to an external app.
                            webViewClient = object : WebViewClient() {}
                            webChromeClient = WebChromeClient()
                            loadUrl(urlToOpen!!)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Only way to exit the WebView via the Close Button
                FloatingActionButton(
                    onClick = { urlToOpen = null },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(32.dp),
                    content = ComposableSingletonsTabScanKt.closeLabel
                )
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Card(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Last Scan", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
                // The dash is shown for every field until lastOther has a value.
                InfoRow("Content", lastOther?.barcode1 ?: "—")
                InfoRow("Type", lastOther?.let { NlsConstants.symbologyName(it.symbologyId) } ?: "—")
                InfoRow("Time", lastOther?.let { formatTime(it.timestamp) } ?: "—")
            }
        }

        // weight(1f) gives the list the height left below the card, and each entry shows only
        // barcode1.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(otherHistory) { item ->
                Text(item.barcode1)
            }
        }
    }
}
