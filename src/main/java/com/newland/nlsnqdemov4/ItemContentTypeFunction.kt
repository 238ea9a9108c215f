/*
 * Maps a list index to the content type of the item at that index; an index outside the list
 * throws.
 */
package com.newland.nlsnqdemov4

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
