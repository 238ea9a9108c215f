/*
 * Collects the fixed strings and tables used to read scanner broadcasts and to send settings back
 * to the scanner service. A scan arrives under the result action, and its data sits under the
 * extra keys listed beside that action. The config and restore actions travel the other way, from
 * the app to the scanner. Numeric symbology ids become display names through CODE_TYPE_MAP and
 * symbologyName, and PRODUCT_SYMBOLOGIES picks out the retail ids. A private table turns alpha-3
 * country codes into adjectives, and countryAdjectiveFor is the only way to reach it.
 */
package com.newland.nlsnqdemov4

/**
 * Scanner broadcast action/extra strings, the symbology lookup table
 * and the country adjective lookup.
 */
object NlsConstants {

    /**
     * A receiver registered for this action finds the scan under the keys below. Each key must
     * match the scanner's string exactly, case included, because a wrong key only gives an absent
     * extra and raises no error.
     */
    const val ACTION_SCANNER_RESULT     = "nlscan.action.SCANNER_RESULT"
    const val EXTRA_BARCODE1            = "SCAN_BARCODE1"
    const val EXTRA_BARCODE2            = "SCAN_BARCODE2"
    const val EXTRA_SCAN_STATE          = "SCAN_STATE"
    const val EXTRA_SYMBOLOGY_ID        = "SCAN_BARCODE_TYPE"
    /**
     * These byte-array extras carry the two results in raw form, which NLSData keeps in the
     * nullable rawBytes1 and rawBytes2.
     */
    const val EXTRA_BYTES1              = "scan_result_one_bytes"
    const val EXTRA_BYTES2              = "scan_result_two_bytes"

    /**
     * Settings the app sends to the scanner service (BarcodeScannerConfig). The config action
     * carries the ids of the symbologies to read; every other symbology is turned off.
     */
    const val ACTION_SCANNER_CONFIG     = "nlscan.action.SCANNER_CONFIG"
    const val EXTRA_ENABLED_SYMBOLOGIES = "ENABLED_SYMBOLOGIES"
    const val ACTION_RESTORE_DEFAULTS   = "nlscan.action.SCANNER_RESTORE_DEFAULTS"

    /** EAN-8, EAN-13, UPC-E, UPC-A and UPC-E1: the scans that are looked up as products. */
    val PRODUCT_SYMBOLOGIES: Set<Int> = setOf(7, 8, 9, 10, 45)

    /**
     * Ids fall in three runs with gaps between them: 0–45, 256–270 and 769–770. An id inside a
     * gap, such as 100, has no entry and falls through to the fallback in symbologyName.
     */
    val CODE_TYPE_MAP: Map<Int, String> = mapOf(
        0    to "ZASetup",
        1    to "Setup 128",
        2    to "Code 128",
        3    to "UCC/EAN-128",
        4    to "AIM128",
        5    to "GS1-128",
        6    to "ISBT128",
        7    to "EAN-8",
        8    to "EAN-13",
        9    to "UPC-E",
        10   to "UPC-A",
        11   to "ISBN",
        12   to "ISSN",
        13   to "Code 39",
        14   to "Code 93",
        15   to "93I",
        16   to "CodaBar",
        17   to "ITF",
        18   to "ITF6",
        19   to "ITF14",
        20   to "DpleitCode",
        21   to "DpidentCode",
        22   to "ChinaPost25",
        23   to "Standard 25",
        24   to "Matrix 2 of 5",
        25   to "Industrial 25",
        26   to "COOP25",
        27   to "Code 11",
        28   to "MSI Plessey",
        29   to "Plessey",
        30   to "RSS 14",
        31   to "RSS Limited",
        32   to "RSS Expanded",
        33   to "TELEPEN",
        34   to "Channel Code",
        35   to "Code 32",
        36   to "CODEZ",
        37   to "CODABLOCKF",
        38   to "CODABLOCKA",
        39   to "Code 49",
        40   to "CODE16K",
        41   to "HIBC128",
        42   to "HIBC39",
        43   to "RSS Family",
        44   to "TriopticCODE39",
        45   to "UPC_E1",
        256  to "PDF417",
        257  to "Micro PDF",
        258  to "QR Code",
        259  to "Micro QR",
        260  to "AZTEC",
        261  to "DataMatrix",
        262  to "MAXICODE",
        263  to "CSCODE",
        264  to "GRIDMATRIX",
        265  to "EARMARK",
        266  to "VERICODE",
        267  to "CCA",
        268  to "CCB",
        269  to "CCC",
        270  to "Composite",
        769  to "Passport",
        770  to "TD1"
    )

    /**
     * Gives a printable label for every Int without throwing. For example, 8 gives "EAN-13", and
     * 999 is not in the map, so it gives "Unknown (999)".
     */
    fun symbologyName(id: Int): String =
        CODE_TYPE_MAP[id] ?: "Unknown ($id)"

    // ── Country adjective by alpha-3 country code ─────────────────
    private val COUNTRY_ADJECTIVE: Map<String, String> = mapOf(
        "AFG" to "Afghan",      "ALB" to "Albanian",     "DZA" to "Algerian",
        "AND" to "Andorran",    "ARG" to "Argentine",    "ARM" to "Armenian",
        "AUS" to "Australian",  "AUT" to "Austrian",     "AZE" to "Azerbaijani",
        "BHS" to "Bahamian",    "BHR" to "Bahraini",     "BGD" to "Bangladeshi",
        "BRB" to "Barbadian",   "BEL" to "Belgian",      "BLR" to "Belarusian",
        "BIH" to "Bosnian",     "BRA" to "Brazilian",    "BGR" to "Bulgarian",
        "KHM" to "Cambodian",   "CAN" to "Canadian",     "CHL" to "Chilean",
        "CHN" to "Chinese",     "COL" to "Colombian",    "CRI" to "Costa Rican",
        "HRV" to "Croatian",    "CUB" to "Cuban",        "CYP" to "Cypriot",
        "CZE" to "Czech",       "DNK" to "Danish",       "DOM" to "Dominican",
        "ECU" to "Ecuadorian",  "EGY" to "Egyptian",     "SLV" to "Salvadoran",
        "ERI" to "Eritrean",    "EST" to "Estonian",     "ESP" to "Spanish",
        "ETH" to "Ethiopian",   "FIN" to "Finnish",      "FRA" to "French",
        "DEU" to "German",      "GHA" to "Ghanaian",     "GRC" to "Greek",
        "GTM" to "Guatemalan",  "HND" to "Honduran",     "HKG" to "Hong Kong",
        "HUN" to "Hungarian",   "ISL" to "Icelandic",    "IND" to "Indian",
        "IDN" to "Indonesian",  "IRL" to "Irish",        "ISR" to "Israeli",
        "ITA" to "Italian",     "JAM" to "Jamaican",     "JPN" to "Japanese",
        "KOR" to "South Korean","KWT" to "Kuwaiti",      "LBN" to "Lebanese",
        "LBY" to "Libyan",      "LTU" to "Lithuanian",   "LUX" to "Luxembourgish",
        "MAC" to "Macanese",    "MYS" to "Malaysian",    "MEX" to "Mexican",
        "NLD" to "Dutch",       "NZL" to "New Zealand",  "NGA" to "Nigerian",
        "NOR" to "Norwegian",   "PAK" to "Pakistani",    "PER" to "Peruvian",
        "PHL" to "Filipino",    "POL" to "Polish",       "UTO" to "Utopia"
    )

    /**
     * Returns the country adjective for a given alpha-3 country code,
     * or null if the code is blank or unknown.
     */
    fun countryAdjectiveFor(code: String?): String? {
        // Null, empty and whitespace-only codes stop here, so trimming below never leaves an empty
        // key to look up.
        if (code.isNullOrBlank()) return null
        // The lookup ignores surrounding spaces and letter case: " deu " trims to "deu",
        // uppercases to "DEU" and returns "German". Kotlin's uppercase() uses the root locale, so
        // the result does not depend on the device language. Codes missing from the table, such as
        // "USA", return null.
        return COUNTRY_ADJECTIVE[code.trim().uppercase()]
    }
}
