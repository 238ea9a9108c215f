/*
 * Checks what a scanned barcode's text leads to on the Barcode screen, driven through Device: http
 * and https links ask before they open in an in-app WebView, and other text is shown directly.
 */
package com.newland.nlsnqdemov4

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BarcodeTest {
    @get:Rule
    val device = Device()

    @Before
    fun start() = device.start()

    @Test
    fun scannedLinkAsksThenOpensInTheWebViewUntilClose() {
        device.scan(258, "https://example.com/")
        assertTrue(device.shows("Open Website?") && device.shows("https://example.com/"))
        // "No" only closes the question, and the link is not opened.
        device.tap("No")
        assertTrue(!device.shows("Open Website?"))

        // A scheme written in capitals still counts as a link.
        device.scan(258, "HTTPS://example.com/a")
        device.tap("Yes, open it")
        assertTrue(device.shows("Close"))
        // A depth-first search of a view tree for the first WebView. Device reads only Compose
        // semantics, so every window that WindowManagerGlobal holds is searched for the page.
        fun find(view: View): WebView? =
            view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        val webView = WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { find(it) }
        // The URL is loaded exactly as scanned, with its capitals kept.
        assertEquals("HTTPS://example.com/a", shadowOf(webView).lastLoadedUrl)
        device.tap("Close")
        assertTrue(!device.shows("Close"))
        // History holds the earlier scan.
        assertTrue(device.shows("https://example.com/"))
    }

    @Test
    fun otherTextIsShownWithoutAsking() {
        // An ftp address is not taken as a link.
        device.scan(258, "ftp://example.com/file")
        assertTrue(device.shows("ftp://example.com/file") && device.shows("QR Code"))
        assertTrue(!device.shows("Open Website?"))
    }
}
