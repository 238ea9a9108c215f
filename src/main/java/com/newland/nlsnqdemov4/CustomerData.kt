/*
 * Bundles an id number, optional image bytes and raw text, and a symbology id.
 */
package com.newland.nlsnqdemov4

data class CustomerData(
    val idNumber: String,
    val imageBytes: ByteArray?,
    val rawData: String?,
    val symbologyId: Int
)
