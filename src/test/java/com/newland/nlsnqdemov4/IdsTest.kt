/*
 * Checks ID scans from end to end. A passport scanned with a photo becomes a saved customer, and
 * that photo comes back on a later scan and on the Customers tab. Also covers IdParser's fields
 * for a passport, an ID card and a PDF417 layout, and the CSV line built from a parsed ID.
 */
package com.newland.nlsnqdemov4

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdsTest {
    @get:Rule
    val device = Device()

    @Before
    fun start() = device.start()

    /**
     * The photo appears only after it loads, which is why the checks wait for it.
     */
    private fun photoShown() = device.showsDescription("ID Person Photo")

    @Test
    fun photoTakenForAnIdIsShownAgainWhenItIsScannedAgainAndOnCustomers() {
        // After this scan, Take Photo sends the camera request that photo() answers.
        device.scan(769, PASSPORT)
        device.tap("Take Photo")
        device.photo()
        // "Number:" appears once the parsed ID is on screen.
        device.waitFor("Number:")
        device.waitUntil("the photo") { photoShown() }
        // Saved under the ID's number, with the scan it came from.
        val saved = LocalDatabaseHelper(device.app).getAllCustomers().single()
        // The customer is saved under the parser's optional number (ZE184226B), not the document
        // number L898902C3.
        assertEquals("ZE184226B", saved.idNumber)
        assertEquals(PASSPORT, saved.rawData)
        assertEquals(769, saved.symbologyId)
        // An ID that does not parse is shown as itself, not as the passport before it.
        device.scan(770, " ")
        assertTrue(!device.shows("Last Name") && device.shows("TD1"))

        // Another ID has no photo yet; the first one scanned again shows its photo.
        device.scan(770, ID_CARD)
        device.waitFor("D23145890")
        assertTrue(!photoShown() && device.shows("Take Photo"))
        // The photo is found again through the number it was saved under.
        device.scan(769, PASSPORT)
        device.waitUntil("the photo") { photoShown() }

        device.tap("Customers")
        device.waitFor("ZE184226B")
        assertTrue(device.showsDescription("Customer Photo"))
    }

    @Test
    fun parserReadsPassportIdCardAndColombianPdf417() {
        // Only the text and the symbology vary between these cases; the other NLSData arguments
        // are fixed.
        fun parse(symbology: Int, text: String) = IdParser.parse(NLSData(text, "", symbology, null, null, "ok", 1L))
        val passport = parse(769, PASSPORT)!!
        assertEquals(listOf("P", "L898902C3", "ZE184226B", "UTO", "740812", "120415", "ERIKSSON", "ANNA", "MARIA"),
            listOf(passport.type, passport.nuid, passport.number, passport.issuing, passport.birth, passport.expiration,
                passport.lastName, passport.firstName, passport.middleName))
        val card = parse(770, ID_CARD)!!
        // No optional number on this card: the document number is the ID.
        assertNull(card.number)
        assertEquals("D23145890", card.nuid)
        assertEquals("UTO", card.nationality)
        // PDF417: the special layout only, with its number's leading zeros dropped.
        val pdf = "X".repeat(48) + "0001234567" + "PEREZ".padEnd(23, '<') + "GOMEZ".padEnd(23, '<') +
            "JUAN".padEnd(23, '<') + "CARLOS".padEnd(23, '<') + "0M19900101"
        // Worked layout: 48 characters are skipped, then the 10-digit 0001234567 is read as
        // 1234567. Four 23-character names follow with their '<' padding stripped, then one
        // character, the gender M and the birth date. The issuer comes out as COL.
        val colombian = parse(256, pdf)!!
        assertEquals(listOf("1234567", "PEREZ", "GOMEZ", "JUAN", "CARLOS", "M", "19900101", "COL"),
            listOf(colombian.number, colombian.lastName, colombian.familyName, colombian.firstName,
                colombian.middleName, colombian.gender, colombian.birth, colombian.issuing))
        // Text without that layout is not an ID. Neither is a product symbology's code, nor a
        // blank passport.
        assertNull(parse(256, "PLAIN PDF417 TEXT"))
        assertNull(parse(8, "0885909950805"))
        assertNull(parse(769, "   "))
    }

    @Test
    fun idInfoToCsvQuotesOnlyWhatNeedsIt() {
        val info = IdParser.parse(NLSData(PASSPORT, "", 769, null, null, "ok", 1L))!!
        // In the column order, expiration comes before birth, and null fields become empty
        // columns.
        assertEquals("P,L898902C3,ZE184226B,UTO,UTO,120415,740812,ERIKSSON,,ANNA,MARIA,", idInfoToCsv(info))
        val odd = info.copy(lastName = "Smith, Jr", firstName = "5\"x", middleName = null)
        // A comma makes a field quoted, and a quote is doubled inside the quotes, so 5"x becomes
        // "5""x". The null middle name is left empty.
        assertEquals("P,L898902C3,ZE184226B,UTO,UTO,120415,740812,\"Smith, Jr\",,\"5\"\"x\",,", idInfoToCsv(odd))
    }
}
