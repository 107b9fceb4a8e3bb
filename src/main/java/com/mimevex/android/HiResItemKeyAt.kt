/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.mimevex.android

private class HiResItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
