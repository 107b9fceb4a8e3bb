/*
 * Maps a list index to the non-null key that the given function computes.
 */
package com.mimevex.android

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
