/*
 * Maps a list index to the key of the item at that index; an index outside the list throws.
 */
package com.newland.nlsnqdemov4

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
