/*
 * Click callback that asks the owner to lower one cart item's quantity by one.
 */
package com.newland.nlsnqdemov4

private class DecreaseQuantityClick(
    private val onUpdateQuantity: (String, Int) -> Unit,
    private val item: CartItem
) : Function0<Unit> {
    override fun invoke() {
        onUpdateQuantity(item.id, -1)
    }
}
