/*
 * Carries one scan result: two barcode texts, raw bytes, symbology id, state and timestamp.
 */
package com.newland.nlsnqdemov4

data class NLSData(
    val barcode1      : String,
    val barcode2      : String,
    val symbologyId   : Int,
    val rawBytes1     : ByteArray?,
    val rawBytes2     : ByteArray?,
    val scanState     : String,
    val timestamp     : Long
)
