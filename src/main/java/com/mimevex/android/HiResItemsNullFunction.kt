/*
 * A function object that ignores its item and always returns null.
 */
package com.mimevex.android

private object HiResItemsNullFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
