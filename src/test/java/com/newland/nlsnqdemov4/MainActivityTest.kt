package com.newland.nlsnqdemov4

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val PASSPORT = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10"
const val ID_CARD = "I<UTOD231458907<<<<<<<<<<<<<<<7408122F1204159UTO<<<<<<<<<<<6ERIKSSON<<ANNA<MARIA<<<<<<<<<<"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val device = Device()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun start() = device.started(rule, rule.activity)

    private fun assertTab(name: String) = rule.onNode(hasText(name) and isSelected()).assertExists()

    @Test
    fun startShowsTheNineTabsAndHome() {
        for (tab in listOf("Home", "Products", "Ids", "Scans", "All Products", "Customers", "Surveys", "Barcode", "Device")) {
            rule.onNodeWithText(tab).assertExists()
        }
        assertTab("Home")
        rule.onNodeWithContentDescription("Logo").assertIsDisplayed()
        rule.onNodeWithText("Tab Selection Guide").assertIsDisplayed()
    }

    @Test
    fun eachScanSwitchesToItsTabAndSpeaks() {
        device.scan(8, "0885909950805")
        assertTab("Products")
        device.scan(769, PASSPORT)
        assertTab("Ids")
        assertEquals("Utopia Passport", device.spoken().last())
        device.scan(770, ID_CARD)
        assertEquals("Utopia ID", device.spoken().last())
        device.scan(258, "HELLO")
        assertTab("Barcode")
        assertEquals("QR Barcode", device.spoken().last())
        device.scan(13, "ABC-123")
        assertEquals("Code 39 Barcode", device.spoken().last())
        // Only the two product scans are not announced.
        assertEquals(4, device.spoken().size)
    }

    @Test
    fun idScanOnSurveysStaysThereAndGreets() {
        device.tap("Surveys")
        device.scan(769, PASSPORT)
        assertTab("Surveys")
        assertTrue(device.spoken().last().startsWith("Hello ANNA ERIKSSON, Thanks for taking the survey"))
        // Once the survey has its customer, the next ID goes to Ids.
        device.scan(770, ID_CARD)
        assertTab("Ids")
    }

    @Test
    fun resetClearsEveryTabAndReturnsHome() {
        device.scan(258, "HELLO")
        device.scan(769, PASSPORT)
        device.tap("Reset App")
        assertTab("Home")
        assertTrue(rule.onAllNodes(hasText("HELLO")).fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodes(hasText("ERIKSSON")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun muteSilencesSpeechAndUnmuteRestoresIt() {
        device.tap("Mute TTS")
        device.scan(258, "HELLO")
        assertTrue(device.spoken().isEmpty())
        device.tap("Unmute TTS")
        device.scan(258, "AGAIN")
        assertEquals(listOf("QR Barcode"), device.spoken())
    }

    @Test
    fun exitRestoresScannerDefaultsThenFinishes() {
        device.tap("Exit App")
        assertEquals(NlsConstants.ACTION_RESTORE_DEFAULTS, shadowOf(rule.activity.application).broadcastIntents.last().action)
        assertFalse(rule.activity.isFinishing)
        device.elapse(700)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun scansTabTurnsOnOnlyProductSymbologiesWhileShown() {
        fun lastConfig() = shadowOf(rule.activity.application).broadcastIntents
            .last { it.action == NlsConstants.ACTION_SCANNER_CONFIG }
            .getIntArrayExtra(NlsConstants.EXTRA_ENABLED_SYMBOLOGIES)!!.toSet()
        device.tap("Scans")
        assertEquals(setOf(7, 8, 9, 10, 45), lastConfig())
        device.tap("Home")
        assertEquals(NlsConstants.CODE_TYPE_MAP.keys, lastConfig())
    }

    @Test
    fun deviceTabShowsTheDeviceAndHardware() {
        device.tap("Device")
        rule.onNodeWithText("Model:").assertIsDisplayed()
        rule.onNodeWithText("Serial Number:").assertIsDisplayed()
        rule.onNodeWithText("Hardware Info").assertIsDisplayed()
    }
}
