package com.newland.nlsnqdemov4

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One speech engine for the whole app; speak() stays silent until the engine reports ready.
        TtsHelper.init(this)
        setContent { NLSNqDemoV4MainScreen() }
    }

    override fun onDestroy() {
        TtsHelper.shutdown()
        super.onDestroy()
    }
}

@Composable
fun NLSNqDemoV4MainScreen() {
    val context = LocalContext.current
    val model: NLSViewModel = viewModel()

    // Mute button text + actual state
    var muted by rememberSaveable { mutableStateOf(TtsHelper.isMuted()) }

    // Register the scanner result receiver
    DisposableEffect(Unit) {
        val receiver = NLSBroadcastReceiver { data ->
            model.addNLSData(data)
        }
        val filter = IntentFilter(NlsConstants.ACTION_SCANNER_RESULT)
        // From API 33 registerReceiver takes an export flag; older versions only accept the
        // two-argument form. The scanner service is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter,
            Context.RECEIVER_EXPORTED) else context.registerReceiver(receiver, filter)

        // Unregistering when the screen leaves composition stops a second receiver from being
        // added on the next composition, which would deliver each scan twice.
        onDispose { context.unregisterReceiver(receiver) }
    }

    // Default to Home tab
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }

    // -------- TTS automation + auto-tab switching based on scanned data ----------
    val lastScan by model.lastScannedNLS.collectAsState()
    val lastId by model.lastId.collectAsState()
    val lastProd by model.lastProd.collectAsState()
    val lastIdInfo by model.lastIdInfo.collectAsState()
    val surveyCustomerId by model.surveyCustomerId.collectAsState()
    // A blank customer id means the survey has no customer yet. Only then does an ID scan stay on
    // Surveys.
    val isWaitingForId = surveyCustomerId.isBlank()

    // Runs again whenever any of the four values changes, so one scan can pass through here more
    // than once as its ID, product and ID info arrive. Each is matched to the scan by timestamp,
    // so values left over from an earlier scan are ignored.
    LaunchedEffect(lastScan, lastId, lastProd, lastIdInfo) {
        val scan = lastScan ?: return@LaunchedEffect

        // Decide what was just scanned: ID vs Product vs Other
        // 1=Products, 2=Ids, 3=Scans, 7=Barcode
        val mappedTab = when {
            // Prefer ID tab when we have parsed ID content for this scan
            lastId?.timestamp == scan.timestamp -> 2

            // Product scans go to Products, unless the Scans tab is open
            lastProd?.timestamp == scan.timestamp -> if (selectedIndex == 3) 3 else 1

            else -> 7
        }

        // If the user is currently ON the Surveys tab and they scan an ID BEFORE setting a customer,
        // stay on Surveys rather than jumping to Ids.
        val shouldStayOnSurveyFirst = (selectedIndex == 6 && mappedTab == 2 && isWaitingForId)
        // Scanning an ID on Surveys before a customer is set keeps the user on Surveys. Any other
        // scan moves to the tab picked above.
        if (!shouldStayOnSurveyFirst) {
            selectedIndex = mappedTab
        }

        // Determine what to speak
        val textToSpeak = if (shouldStayOnSurveyFirst) {
            // Missing name parts are dropped before joining. For example, firstName "Ana" with
            // lastName null gives "Ana", and both null gives "", which picks the greeting without
            // a name.
            val customerName = listOfNotNull(lastIdInfo?.firstName, lastIdInfo?.lastName)
                .joinToString(" ").trim().ifBlank { "" }
            if (customerName.isNotBlank()) {
                "Hello $customerName, Thanks for taking the survey, we will be adding ten points to your loyalty account when you finish and save the survey"
            } else {
                "Hello, Thanks for taking the survey, we will be adding ten points to your loyalty account when you finish and save the survey"
            }
        } else {
            when (mappedTab) {
                // 2 = ID scan -> speak country-based identification
                2 -> {
                    // The symbology comes from the parsed ID info when it belongs to this scan,
                    // otherwise from the raw ID record. It is null if neither belongs to this
                    // scan, which gives the generic phrases below.
                    val symbId = if (lastIdInfo?.timestamp == scan.timestamp) {
                        lastIdInfo?.symbologyId
                    } else {
                        if (lastId?.timestamp == scan.timestamp) lastId?.symbologyId else null
                    }
                    
                    // Extract country code from the ID info
                    val countryCode = if (lastIdInfo?.timestamp == scan.timestamp) {
                        lastIdInfo?.issuing
                    } else {
                        // No parsed ID info for this scan
                        null
                    }
                    
                    // A failed lookup counts the same as an unknown country, so the phrase drops
                    // the adjective instead of the effect failing.
                    val countryAdj = try { NlsConstants.countryAdjectiveFor(countryCode) } catch (_: Throwable) { null }
                    
                    when (symbId) {
                        // Legacy ID (0x0100)
                        IdParser.SYM_PDF417 -> {
                            if (!countryAdj.isNullOrBlank()) "$countryAdj Legacy Identification" else "Legacy PDF Identification"
                        }
                        // Passport (0x0301)
                        IdParser.SYM_PASSPORT -> {
                            if (!countryAdj.isNullOrBlank()) "$countryAdj Passport" else "Passport Identification"
                        }
                        // ID card (0x0302)
                        IdParser.SYM_TD1 -> {
                            if (!countryAdj.isNullOrBlank()) "$countryAdj ID" else "Identification"
                        }
                        // Other ID symbologies
                        else -> {
                            if (!countryAdj.isNullOrBlank()) "$countryAdj Identification" else "Identification"
                        }
                    }
                }
                // 7 = other scan -> speak symbology name + " Barcode"
                7 -> {
                    val raw = (try { NlsConstants.symbologyName(scan.symbologyId) } catch (_: Throwable) { null })?.trim().orEmpty()
                    // "QR Code" is shortened so the phrase is "QR Barcode" rather than "QR Code
                    // Barcode". A failed lookup gives an empty name and just "Barcode".
                    val normalized = if (raw.equals("QR Code", ignoreCase = true)) "QR" else raw
                    if (normalized.isNotBlank()) "$normalized Barcode" else "Barcode"
                }
                // Product scans are not announced
                else -> ""
            }
        }
        
        // Product scans and the Products/Scans routes give an empty string, so nothing is spoken
        // for them.
        if (textToSpeak.isNotBlank()) {
            TtsHelper.speak(textToSpeak)
        }
    }

    Scaffold(
        floatingActionButton = {
            if (selectedIndex == 3) {
                // Hide FABs when on the Scans tab
            } else {
                Column {
                    // Mute / Unmute button
                    FloatingActionButton(onClick = {
                        muted = TtsHelper.toggleMute()
                    }) {
                        Text(if (muted) "Unmute TTS" else "Mute TTS")
                    }

                    Spacer(Modifier.height(12.dp))

                    // Clear button
                    FloatingActionButton(onClick = {
                        model.clear()
                        selectedIndex = 0 // go back to Home after clear
                    }) { Icon(Icons.Default.Refresh, contentDescription = "Reset App") }

                    Spacer(Modifier.height(12.dp))

                    // Reset barcode scanner settings, then exit (with fallbacks)
                    FloatingActionButton(onClick = {
                        try {
                            // A failure to restore scanner defaults is ignored so the app still
                            // exits.
                            BarcodeScannerConfig(context.applicationContext).restoreDefaults()
                        } catch (_: Throwable) {
                            // swallow; exit should still happen
                        }
                        // Exit after a short delay
                        Handler(Looper.getMainLooper()).postDelayed({
                            // If the context is not a ComponentActivity, the delayed exit does
                            // nothing.
                            val act = context as? ComponentActivity
                            if (act != null) {
                                // Any exception from leaving lock task is ignored so finishing
                                // still runs.
                                try { act.stopLockTask() } catch (_: Throwable) {}
                                // If finishing and removing the task throws, a plain finish is
                                // used instead.
                                try { act.finishAndRemoveTask() } catch (_: Throwable) { act.finish() }
                            }
                        }, 700)
                    }) { Icon(Icons.Default.Close, contentDescription = "Exit App") }
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // selectedIndex must stay within 0..8 to match one of the tabs below.
            ScrollableTabRow(
                selectedTabIndex = selectedIndex,
                modifier = Modifier.fillMaxWidth(),
                edgePadding = 0.dp
            ) {
                // 1) Home (index 0)
                Tab(
                    selected = selectedIndex == 0,
                    onClick = { selectedIndex = 0 },
                    text = { Text("Home") }
                )

                // 2) Products (index 1)
                Tab(
                    selected = selectedIndex == 1,
                    onClick = { selectedIndex = 1 },
                    text = { Text("Products") }
                )

                // 3) Ids (index 2)
                Tab(
                    selected = selectedIndex == 2,
                    onClick = { selectedIndex = 2 },
                    text = { Text("Ids") }
                )

                // 4) Scans (index 3)
                Tab(
                    selected = selectedIndex == 3,
                    onClick = { selectedIndex = 3 },
                    text = { Text("Scans") }
                )

                // 5) All Products (index 4)
                Tab(
                    selected = selectedIndex == 4,
                    onClick = { selectedIndex = 4 },
                    text = { Text("All Products") }
                )

                // 6) Customers (index 5)
                Tab(
                    selected = selectedIndex == 5,
                    onClick = { selectedIndex = 5 },
                    text = { Text("Customers") }
                )

                // 7) Surveys (index 6)
                Tab(
                    selected = selectedIndex == 6,
                    onClick = { selectedIndex = 6 },
                    text = { Text("Surveys") }
                )

                // 8) Barcode (index 7)
                Tab(
                    selected = selectedIndex == 7,
                    onClick = { selectedIndex = 7 },
                    text = { Text("Barcode") }
                )

                // 9) Device (index 8)
                Tab(
                    selected = selectedIndex == 8,
                    onClick = { selectedIndex = 8 },
                    text = { Text("Device") }
                )
            }

            // Layered tabs; all stay composed, only the active one is visible
            Box(modifier = Modifier.weight(1f)) {
                // This range must match the nine tabs in the row above and the branches below. An
                // index with no branch shows an empty layer.
                val tabs = 0..8

                tabs.forEach { i ->
                    val isActive = i == selectedIndex

                    // Hidden tabs are drawn transparent instead of being removed, so they stay
                    // composed and keep their state between switches.
                    val alpha = if (isActive) 1f else 0f

                    // Bring active tab to front so it covers the others
                    val z = if (isActive) 1f else 0f

                    // The z-index puts the active layer on top. The transparent layers underneath
                    // are still composed, which is why Scans and Surveys receive an active flag.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(alpha)
                            .zIndex(z)
                    ) {
                        when (i) {
                            0 -> HomeTab()

                            1 -> ProductTab()

                            2 -> IdsTab()

                            // Scans tab: told whether it is visible; can send the user back to Home
                            3 -> TabPos(
                                isSelected = isActive,
                                onClose = { selectedIndex = 0 }
                            )

                            4 -> TabAllProducts()

                            5 -> TabAllCustomers()

                            // Surveys tab: told whether it is visible
                            6 -> SurveysTab(isSelected = isActive)

                            7 -> BarcodeTab()

                            8 -> DeviceTab()
                        }
                    }
                }
            }
        }
    }
}
