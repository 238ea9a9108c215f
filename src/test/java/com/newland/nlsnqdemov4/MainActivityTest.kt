/*
 * Checks MainActivity as a whole through Device: the tabs at start, which tab each scan sends the
 * user to and what it speaks, and the exception on Surveys. Also covers reset, mute, exit, and the
 * scanner configuration broadcasts sent as the Scans tab comes and goes. PASSPORT and ID_CARD are
 * the ID scans the other test classes share.
 */
package com.newland.nlsnqdemov4

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * IdsTest asserts this scan's parsed fields: document L898902C3, number ZE184226B, born 740812,
 * expiring 120415.
 */
const val PASSPORT = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10"
const val ID_CARD = "I<UTOD231458907<<<<<<<<<<<<<<<7408122F1204159UTO<<<<<<<<<<<6ERIKSSON<<ANNA<MARIA<<<<<<<<<<"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val device = Device()

    @Before
    fun start() = device.start()

    @Test
    fun startShowsTheNineTabsAndHome() {
        // Each name only has to appear within some shown text.
        for (tab in listOf("Home", "Products", "Ids", "Scans", "All Products", "Customers", "Surveys", "Barcode", "Device")) {
            assertTrue(tab, device.shows(tab))
        }
        assertEquals("Home", device.tab())
        assertTrue(device.showsDescription("Logo"))
        assertTrue(device.shows("Tab Selection Guide") && device.shows("robolectric - NLSNqDemoV4 v1.0"))
    }

    @Test
    fun eachScanSwitchesToItsTabAndSpeaks() {
        // The scanner service is another app: only an exported receiver gets its broadcasts.
        val receiver = shadowOf(device.app).registeredReceivers.single { it.broadcastReceiver is NLSBroadcastReceiver }
        // The bit test holds whatever other flags are set alongside it.
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)
        device.scan(8, "0885909950805")
        assertEquals("Products", device.tab())
        device.scan(769, PASSPORT)
        assertEquals("Ids", device.tab())
        // The issuing country UTO gives the adjective Utopia.
        assertEquals("Utopia Passport", device.spoken().last())
        device.scan(770, ID_CARD)
        assertEquals("Utopia ID", device.spoken().last())
        // A country with no adjective gives the plain phrase.
        device.scan(769, PASSPORT.replace("UTO", "ZZZ"))
        assertEquals("Passport Identification", device.spoken().last())
        device.scan(258, "HELLO")
        assertEquals("Barcode", device.tab())
        // Symbology 258 is announced as QR, and 13 as Code 39.
        assertEquals("QR Barcode", device.spoken().last())
        device.scan(13, "ABC-123")
        assertEquals("Code 39 Barcode", device.spoken().last())
        // Only the product scan is not announced.
        assertEquals(5, device.spoken().size)
    }

    @Test
    fun idScanOnSurveysStaysThereAndGreets() {
        device.tap("Surveys")
        device.scan(769, PASSPORT)
        assertEquals("Surveys", device.tab())
        // The greeting gives the first name, then the last name, both taken from the passport.
        assertTrue(device.spoken().last().startsWith("Hello ANNA ERIKSSON, Thanks for taking the survey"))
        // Once the survey has its customer, the next ID goes to Ids.
        device.scan(770, ID_CARD)
        assertEquals("Ids", device.tab())
    }

    @Test
    fun resetClearsEveryTabAndReturnsHome() {
        device.scan(258, "HELLO")
        device.scan(769, PASSPORT)
        device.tap("Reset App")
        assertEquals("Home", device.tab())
        device.tap("Barcode")
        assertFalse(device.shows("HELLO"))
        device.tap("Ids")
        assertFalse(device.shows("ERIKSSON"))
    }

    @Test
    fun muteSilencesSpeechAndUnmuteRestoresIt() {
        device.tap("Mute TTS")
        device.scan(258, "HELLO")
        assertTrue(device.spoken().isEmpty())
        device.tap("Unmute TTS")
        device.scan(258, "AGAIN")
        // Exactly one utterance, so what was scanned while muted is not spoken later.
        assertEquals(listOf("QR Barcode"), device.spoken())
    }

    @Test
    fun exitRestoresScannerDefaultsThenFinishes() {
        device.tap("Exit App")
        // The restore-defaults broadcast goes out at once, but finishing waits on the main-thread
        // clock.
        assertEquals(NlsConstants.ACTION_RESTORE_DEFAULTS, shadowOf(device.app).broadcastIntents.last().action)
        assertFalse(device.activity.isFinishing)
        device.elapse(700)
        // By now 764 ms have passed on that clock (700 plus idle's 64).
        assertTrue(device.activity.isFinishing)
    }

    @Test
    fun scansTabTurnsOnOnlyProductSymbologiesWhileShown() {
        // The newest scanner configuration broadcast, as a set of enabled symbology ids.
        fun lastConfig() = shadowOf(device.app).broadcastIntents
            .last { it.action == NlsConstants.ACTION_SCANNER_CONFIG }
            .getIntArrayExtra(NlsConstants.EXTRA_ENABLED_SYMBOLOGIES)!!.toSet()
        device.tap("Scans")
        // While Scans is shown, only these five symbologies are enabled.
        assertEquals(setOf(7, 8, 9, 10, 45), lastConfig())
        device.tap("Home")
        // Leaving the tab enables every symbology in CODE_TYPE_MAP again.
        assertEquals(NlsConstants.CODE_TYPE_MAP.keys, lastConfig())
    }

    @Test
    fun deviceTabShowsTheDeviceAndHardware() {
        device.tap("Device")
        assertTrue(device.shows("Model:") && device.shows("Serial Number:") && device.shows("Hardware Info"))
    }
}
