/*
 * Holds one cart line: an id, a product and a quantity.
 */
package com.newland.nlsnqdemov4

data class CartItem(
    val id: String,
    val product: ProdItem,
    val quantity: Int
)
