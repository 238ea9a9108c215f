/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.newland.nlsnqdemov4

private object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
