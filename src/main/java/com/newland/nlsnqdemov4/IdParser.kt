/*
 * Turns a scanned barcode record into an IdInfo by reading fixed character positions, with one
 * layout each for TD1, passport and a PDF417 layout that has a gender letter. parse() chooses the
 * layout from the symbology id and the text, then calls the matching parse function. Each layout
 * reads its fields through extract() and, for the MRZ layouts, reads names through parseNames().
 * Both helpers cut a field at the first '<' and return null for out-of-range or blank fields, so
 * short input gives nulls rather than exceptions.
 */
package com.newland.nlsnqdemov4

import kotlin.math.min

object IdParser {

    const val SYM_TD1 = 0x0302
    const val SYM_PASSPORT = 0x0301
    const val SYM_PDF417 = 0x0100 // PDF417

    private const val CHAR_LESS_THAN = '<' // 将char类型定义为常量
    private const val CHAR_ZERO = '0'

    /**
     * Every text field is nullable because a field past the end of the input, or one made only of
     * filler, comes back as null. symbologyId, timestamp and raw are copied from the scan record
     * unchanged.
     */
    data class IdInfo(
        val type: String?,
        val nuid: String?,
        val number: String?,
        val issuing: String?,
        val nationality: String?,
        val expiration: String?,
        val birth: String?,
        val lastName: String?,
        val familyName: String?,
        val firstName: String?,
        val middleName: String?,
        val gender: String?,
        val symbologyId: Int,
        val timestamp: Long,
        val raw: String
    )

    /**
     * Returns null when barcode1 is blank, when the symbology is not one of the three constants,
     * or when a PDF417 code fails isSpecialPdfId.
     */
    fun parse(data: NLSData): IdInfo? {
        val symType = data.symbologyId
        val code = data.barcode1
        if (code.isBlank()) return null

        return when {
            symType == SYM_TD1 -> {
                parseTd1(code, data)
            }

            symType == SYM_PASSPORT -> {
                parsePassport(code, data)
            }

            // A PDF417 code of any other shape reaches the else branch and gives null.
            symType == SYM_PDF417 && isSpecialPdfId(code) -> {
                parsePdfId(code, data)
            }

            else -> null
        }
    }


    /**
     * Needs more than 151 characters so that index 151 exists, and needs 'M' or 'F' at that index.
     */
    private fun isSpecialPdfId(s: String): Boolean {
        return s.length > PdfId.GENDER_POS && (s[PdfId.GENDER_POS] == 'M' || s[PdfId.GENDER_POS] == 'F')
    }

    private object Td1 {
        const val ID_TYPE_START = 0
        const val ID_TYPE_END = 1
        const val ISSUING_COUNTRY_START = 2
        const val ISSUING_COUNTRY_END = 5
        const val DOCUMENT_NUM_START = 5
        const val DOCUMENT_NUM_END = 14
        const val PERSONAL_NUM_START = 48
        const val PERSONAL_NUM_END = 58
        const val NATIONALITY_START = 45
        const val NATIONALITY_END = 48
        const val BIRTH_DATE_START = 30
        const val BIRTH_DATE_END = 36
        const val EXPIRATION_DATE_START = 38
        const val EXPIRATION_DATE_END = 44
        const val NAME_START = 60
        const val NAME_END = 90
    }

    /**
     * Uses personal-number range 48–58 for number and range 5–14 for nuid. Gender is always null
     * on this path.
     */
    private fun parseTd1(s: String, data: NLSData): IdInfo {
        val type = extract(s, Td1.ID_TYPE_START, Td1.ID_TYPE_END)
        val nuid = extract(s, Td1.DOCUMENT_NUM_START, Td1.DOCUMENT_NUM_END)
        val personalNum = extract(s, Td1.PERSONAL_NUM_START, Td1.PERSONAL_NUM_END)
        val issuing = extract(s, Td1.ISSUING_COUNTRY_START, Td1.ISSUING_COUNTRY_END)
        val nationality = extract(s, Td1.NATIONALITY_START, Td1.NATIONALITY_END)
        val expiryDate = extract(s, Td1.EXPIRATION_DATE_START, Td1.EXPIRATION_DATE_END)
        val birthDate = extract(s, Td1.BIRTH_DATE_START, Td1.BIRTH_DATE_END)

        // Names come only from range 60–90. If the input is 60 characters or shorter, all four
        // names are null.
        val (lastName, familyName, firstName, middleName) = parseNames(s, Td1.NAME_START, Td1.NAME_END)

        return IdInfo(
            number = personalNum,
            nuid = nuid,
            type = type,
            issuing = issuing,
            nationality = nationality,
            expiration = expiryDate,
            birth = birthDate,
            lastName = lastName,
            firstName = firstName,
            familyName = familyName,
            middleName = middleName,
            gender = null,
            symbologyId = data.symbologyId,
            timestamp = data.timestamp,
            raw = data.barcode1
        )
    }

    /**
     * Names sit between the issuing country and the document number. The personal number (72–83)
     * lies after the expiration date.
     */
    private object Passport {
        const val ID_TYPE_START = 0
        const val ID_TYPE_END = 1
        const val ISSUING_COUNTRY_START = 2
        const val ISSUING_COUNTRY_END = 5
        const val NAME_START = 5
        const val NAME_END = 44
        const val DOCUMENT_NUM_START = 44
        const val DOCUMENT_NUM_END = 53
        const val PERSONAL_NUM_START = 72
        const val PERSONAL_NUM_END = 83
        const val NATIONALITY_START = 54
        const val NATIONALITY_END = 57
        const val BIRTH_DATE_START = 57
        const val BIRTH_DATE_END = 63
        const val EXPIRATION_DATE_START = 65
        const val EXPIRATION_DATE_END = 71
    }

    /**
     * Fills the same fields as parseTd1 but from the passport offsets. Gender is also null here.
     */
    private fun parsePassport(s: String, data: NLSData): IdInfo {
        val type = extract(s, Passport.ID_TYPE_START, Passport.ID_TYPE_END)
        val nuid = extract(s, Passport.DOCUMENT_NUM_START, Passport.DOCUMENT_NUM_END)
        val personalNum = extract(s, Passport.PERSONAL_NUM_START, Passport.PERSONAL_NUM_END)
        val issuing = extract(s, Passport.ISSUING_COUNTRY_START, Passport.ISSUING_COUNTRY_END)
        val nationality = extract(s, Passport.NATIONALITY_START, Passport.NATIONALITY_END)
        val expiryDate = extract(s, Passport.EXPIRATION_DATE_START, Passport.EXPIRATION_DATE_END)
        val birthDate = extract(s, Passport.BIRTH_DATE_START, Passport.BIRTH_DATE_END)

        val (lastName, familyName, firstName, middleName) = parseNames(s, Passport.NAME_START, Passport.NAME_END)

        return IdInfo(
            type = type,
            number = personalNum,
            issuing = issuing,
            nationality = nationality,
            expiration = expiryDate,
            birth = birthDate,
            lastName = lastName,
            familyName = familyName,
            firstName = firstName,
            middleName = middleName,
            nuid = nuid,
            symbologyId = data.symbologyId,
            timestamp = data.timestamp,
            gender = null,
            raw = data.barcode1
        )
    }


    /**
     * The gender index 151 is also the position that isSpecialPdfId checks.
     */
    private object PdfId {
        const val PERSONAL_NUM_START = 48
        const val PERSONAL_NUM_END = 58
        const val LAST_NAME_START = 58
        const val LAST_NAME_END = 81
        const val FAMILY_NAME_START = 81
        const val FAMILY_NAME_END = 104
        const val FIRST_NAME_START = 104
        const val FIRST_NAME_END = 127
        const val MIDDLE_NAME_START = 127
        const val MIDDLE_NAME_END = 150
        const val GENDER_POS = 151
        const val BIRTH_DATE_START = 152
        const val BIRTH_DATE_END = 160
    }

    /**
     * Type, issuing country and nationality are fixed constants, and nuid and expiration are
     * always null. Only the personal number, the names, the birth date and the gender come from
     * the text.
     */
    private fun parsePdfId(s: String, data: NLSData): IdInfo {
        // 提取数据块
        val personalNum = extract(s, PdfId.PERSONAL_NUM_START, PdfId.PERSONAL_NUM_END, true)
        // These locals are read from crossed ranges and crossed back when IdInfo is built. In the
        // end IdInfo.lastName holds 58–81, familyName holds 81–104, firstName holds 104–127 and
        // middleName holds 127–150.
        val lastName = extract(s, PdfId.FIRST_NAME_START, PdfId.FIRST_NAME_END)
        val familyName = extract(s, PdfId.MIDDLE_NAME_START, PdfId.MIDDLE_NAME_END)
        val firstName = extract(s, PdfId.LAST_NAME_START, PdfId.LAST_NAME_END)
        val middleName = extract(s, PdfId.FAMILY_NAME_START, PdfId.FAMILY_NAME_END)

        val birth = extract(s, PdfId.BIRTH_DATE_START, PdfId.BIRTH_DATE_END)
        // The letter is known to be 'M' or 'F', because parse only calls this function after
        // isSpecialPdfId has passed.
        val gender = s.getOrNull(PdfId.GENDER_POS)?.toString()

        return IdInfo(
            type = "I",
            nuid = null,
            number = personalNum,
            issuing = "COL",
            nationality = "COL",
            expiration = null,
            birth = birth,
            lastName = firstName,
            familyName = middleName,
            firstName = lastName,
            middleName = familyName,
            gender = gender,
            symbologyId = data.symbologyId,
            timestamp = data.timestamp,
            raw = data.barcode1
        )
    }

    // Reads s[start, end) up to the first '<'; returns null when the result is blank
    private fun extract(s: String, start: Int, end: Int, skipLeadingZeros: Boolean = false): String? {
        // Also gives null when start equals the length, so a field that begins exactly at the end
        // of a short input is null.
        if (start >= s.length || start >= end) {
            return null
        }

        // Clamps a field that runs past the end. For a 40-character input, the range 38–44 reads
        // only 38–40.
        val actualEnd = min(end, s.length)

        return buildString {
            // The flag starts as true when no skipping is asked for, so every character is
            // appended.
            var zerosSkipped = !skipLeadingZeros

            for (i in start until actualEnd) {
                val char = s[i]
                // The '<' check comes before the zero check, so "00<5" gives an empty result and
                // then null.
                if (char == CHAR_LESS_THAN) {
                    break
                }

                // Drops '0' only until the first other character. "00102" becomes "102", and an
                // all-zero field ends up blank and then null.
                if (skipLeadingZeros && !zerosSkipped) {
                    if (char == CHAR_ZERO) {
                    } else {
                        append(char)
                        zerosSkipped = true
                    }
                } else {
                    append(char)
                }
            }
        }.ifBlank {
            null
        }
    }


    private data class Names(
        val lastName: String?,
        val familyName: String?,
        val firstName: String?,
        val middleName: String?
    )


    /**
     * The first "<<" splits the primary names (last and family) from the secondary names (first
     * and middle). Inside each part, names are separated by single '<'.
     */
    private fun parseNames(s: String, start: Int, end: Int): Names {
        if (start >= s.length || start >= end) {
            return Names(null, null, null, null)
        }

        val fullName = s.substring(start, min(end, s.length))
        /**
         * With limit 2, any later "<<" stays in the secondary part. If there is no "<<", the
         * secondary part is empty and first and middle names are null.
         */
        val twoParts = fullName.split("<<", limit = 2)
        val primaryPart = twoParts.getOrElse(0) { "" }
        val secondaryPart = twoParts.getOrElse(1) { "" }

        /**
         * Filtering out blanks removes the empty pieces that runs of '<' leave behind.
         * "SMITH<JONES<<ANNA<MARIE<<<" gives the primary names SMITH and JONES and the secondary
         * names ANNA and MARIE.
         */
        val primaryNames = primaryPart.split(CHAR_LESS_THAN).filter { it.isNotBlank() }
        val secondaryNames = secondaryPart.split(CHAR_LESS_THAN).filter { it.isNotBlank() }

        /**
         * Only the first two names of each part are kept, so a third given name is dropped.
         */
        return Names(
            primaryNames.getOrNull(0),
            primaryNames.getOrNull(1),
            secondaryNames.getOrNull(0),
            secondaryNames.getOrNull(1)
        )
    }
}
