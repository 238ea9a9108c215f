/*
 * Click callback that marks a cart item for deletion by storing its id in shared state; nothing is
 * removed here.
 */
package com.newland.nlsnqdemov4

import androidx.compose.runtime.MutableState

private class DeleteItemClick(
    private val item: CartItem,
    private val itemToDelete: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        itemToDelete.value = item.id
    }
}
