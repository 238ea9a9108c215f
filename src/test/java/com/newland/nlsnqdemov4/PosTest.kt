/*
 * Drives the cart and checkout of the Scans tab. Repeated scans raise a line's quantity, the - and
 * + buttons and Remove change it, and Pay leads through cash, credit and cancel back to Home. The
 * phone costs 139.99 and the soda 1.99, as the totals bear out.
 */
package com.newland.nlsnqdemov4

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosTest {
    @get:Rule
    val device = Device()

    @Before
    fun start() = device.start()

    /** Scans a product on the Scans tab and waits until the cart has spoken its line. */
    private fun scanToCart(code: String) {
        // After each scan the cart speaks once its lookup finishes on another thread, so a new
        // utterance marks the scan as done.
        val said = device.spoken().size
        device.scan(8, code)
        device.waitUntil("the cart to speak") { device.spoken().size > said }
    }

    @Test
    fun cartCountsRescansAndPaysInCashWithChange() {
        device.tap("Scans")
        scanToCart("0885909950805")
        scanToCart("0049000028911")
        scanToCart("0885909950805")
        // 2 × 139.99 + 1.99 = 281.97. The spoken line gives the scanned item's quantity and name,
        // then the cart total.
        assertEquals("2 Apple iPhone 6, 16GB, Space Gray, total \$281.97", device.spoken().last())
        assertEquals("Scans", device.tab())
        assertTrue(device.shows("Total: \$281.97"))

        // The cart's lines in order: phone (-, 2, +, Remove), soda (-, 1, +, Remove).
        device.tap("-")
        // tap() picks the first "-", which is the phone's: 139.99 + 1.99 = 141.98.
        assertEquals("1 Apple iPhone 6, 16GB, Space Gray, total \$141.98", device.spoken().last())
        device.tap("+")
        assertTrue(device.shows("Total: \$281.97"))

        // Remove asks first.
        device.tap("Remove")
        assertTrue(device.shows("Remove this item from the cart?"))
        device.tap("No")
        assertTrue(device.shows("Total: \$281.97"))
        device.tap("Remove")
        device.tap("Yes")
        // Only the soda is left.
        assertTrue(device.shows("Total: \$1.99"))

        device.tap("Pay")
        device.tap("Cash")
        device.type("Cash Received", "1")
        // 1.99 − 1 leaves 0.99 missing, and Complete stays disabled.
        assertTrue(device.shows("Missing: \$0.99"))
        assertTrue("Complete (disabled)" in device.screenText())
        device.type("Cash Received", "5")
        // 5 − 1.99 = 3.01.
        assertTrue(device.shows("Change Due: \$3.01"))
        device.tap("Complete")
        // A completed sale empties the cart and goes back to Home.
        assertEquals("Home", device.tab())
        device.tap("Scans")
        assertTrue(device.shows("Total: \$0.00"))
    }

    @Test
    fun minusAtOneRemovesTheLineExactCashPaysAndCancelEmptiesTheCart() {
        device.tap("Scans")
        scanToCart("0049000028911")
        // At quantity 1, "-" removes the line rather than leaving it at 0.
        device.tap("-")
        assertTrue(device.shows("Total: \$0.00") && !device.shows("Coca-Cola"))
        scanToCart("0049000028911")
        scanToCart("0885909950805")
        device.tap("Pay")
        // The exact amount due pays, though 1.99 + 139.99 sums to 141.98000000000002.
        device.tap("Cash")
        device.type("Cash Received", "141.98")
        // The change is 0.00 and Complete is enabled, despite the float sum.
        assertTrue(device.shows("Change Due: \$0.00") && "Complete (disabled)" !in device.screenText())
        device.tap("Back to Payment Method")
        device.tap("Credit")
        assertTrue(device.shows("Card Number"))
        device.tap("Back to Payment Method")
        device.tap("Cancel Payment")
        device.tap("Cancel")
        // Confirming the cancel returns to Home.
        assertEquals("Home", device.tab())
    }
}
