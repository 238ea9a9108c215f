/*
 * Checks product lookup by scan. Offline with nothing stored gives not found, and online the
 * lookup server's answer is shown and stored with its price and first image. Later offline scans
 * are answered from LocalDatabaseHelper. Also covers adding an unknown code with a photo and
 * editing a found product's price and picture.
 */
package com.newland.nlsnqdemov4

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProductsTest {
    @get:Rule
    val device = Device()

    @Before
    fun start() = device.start()

    @Test
    fun productIsLookedUpOnlineThenAnsweredFromTheLocalCache() {
        // No network and nothing cached: not found.
        device.setOnline(false)
        device.scan(8, "0885909950805")
        device.waitFor("Product not found")
        // Online: found at the lookup service, shown, and cached with its first image.
        device.setOnline(true)
        device.scan(8, "0885909950805")
        // The lookup runs off the main thread, which is why the test uses waitFor.
        device.waitFor("Apple iPhone 6, 16GB, Space Gray")
        assertTrue(device.shows("\$139.99") && device.shows("Unlocked smartphone"))
        val cached = LocalDatabaseHelper(device.app).getProduct("0885909950805")!!
        // The service's price is stored as lowestRecordedPrice.
        assertEquals(139.99, cached.lowestRecordedPrice!!, 0.001)
        // The image bytes are downloaded and kept in the table.
        assertNotNull(cached.localImageBytes)
        // Offline again: answered from the local table.
        device.setOnline(false)
        // With no network, the product still comes back from the local table.
        device.scan(8, "0885909950805")
        device.waitFor("Apple iPhone 6, 16GB, Space Gray")
    }

    @Test
    fun unknownCodeIsNotFoundAndCanBeAddedWithAPicture() {
        device.scan(8, "5901234123457")
        device.waitFor("Product not found: 5901234123457")
        device.tap("Add Product")
        device.type("Description", "Store Brand Water 1L")
        // Not a number, so Save fails with a toast.
        device.type("Price (max 99999.99)", "cheap")
        device.tap("Save")
        // Not a number: nothing saved, the form stays.
        assertEquals("Enter a valid price", ShadowToast.getTextOfLatestToast())
        // Nothing reaches the table while the price is invalid.
        assertNull(LocalDatabaseHelper(device.app).getProduct("5901234123457"))
        device.tap("Picture")
        device.photo()
        // The form keeps what was entered after the failed save.
        device.type("Price (max 99999.99)", "0.89")
        device.tap("Save")
        device.waitFor("Store Brand Water 1L")
        val saved = LocalDatabaseHelper(device.app).getProduct("5901234123457")!!
        assertEquals(0.89, saved.lowestRecordedPrice!!, 0.001)
        assertNotNull(saved.localImageBytes)
        device.tap("All Products")
        device.waitFor("Store Brand Water 1L")
        assertTrue(device.shows("\$0.89"))
    }

    @Test
    fun foundProductPriceAndPictureCanBeEdited() {
        // The product is stored under this 12-digit code as scanned.
        device.scan(10, "049000028911")
        device.waitFor("Coca-Cola Classic")
        device.tap("Edit Product")
        device.tap("Picture")
        device.photo()
        // The picture is stored as soon as it is taken, before any price is set.
        val picture = LocalDatabaseHelper(device.app).getProduct("049000028911")!!.localImageBytes
        device.type("Price (max 99999.99)", "2.25")
        device.tap("Set Price")
        device.waitFor("\$2.25")
        val saved = LocalDatabaseHelper(device.app).getProduct("049000028911")!!
        assertEquals(2.25, saved.lowestRecordedPrice!!, 0.001)
        // Setting the price keeps that picture.
        assertTrue(saved.localImageBytes!!.contentEquals(picture))
    }
}
