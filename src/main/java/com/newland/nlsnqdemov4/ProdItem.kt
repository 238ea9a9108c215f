package com.newland.nlsnqdemov4

/**
 * Every field is nullable, so records with missing details still fit. localImageBytes may be left
 * out and then defaults to null.
 */
data class ProdItem(
    // Core identification
    val ean                  : String?,
    val title                : String?,
    val upc                  : String?,
    // Commercial info
    val brand                : String?,
    val description          : String?,
    val model                : String?,
    val category             : String?,
    // Prices
    val lowestRecordedPrice  : Double?,
    val highestRecordedPrice : Double?,
    // Image URLs
    val images               : List<String>?,
    // Raw bytes of a locally held image, null by default
    val localImageBytes      : ByteArray? = null
)
